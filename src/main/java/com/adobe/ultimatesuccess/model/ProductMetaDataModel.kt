/*
 * Describes one product by id, guid and family, plus lists of environments, components, builds,
 * projects and versions.
 */
package com.adobe.ultimatesuccess.model

/**
 * The generated equals compares each list by content and order, so equal lists in a different
 * order make two models unequal.
 */
data class ProductMetaDataModel (val id: String, val guid: String,
                                 val instanceUrl: Boolean,
                                 val family: String,
                                 val familyId: String,
                                 val environment: List<Environments>,
                                 val component: List<Components>,
                                 val consoleBuild: List<ConsoleBuild>,
                                 val serverBuild: List<ServerBuild>,
                                 val project: List<Project>,
                                 val version: List<Version>
                                 ){
}
