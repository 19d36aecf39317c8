/*
 * Holds six identifier strings for a product's console build, environment, component, version,
 * server build and project.
 */
package com.adobe.ultimatesuccess.model

data class ProductMetaData(val consoleBuildId: String,
                           val environmentId: String,
                           val componentId: String,
                           val versionId: String,
                           val serverBuildId: String,
                           val projectId: String) {
}
