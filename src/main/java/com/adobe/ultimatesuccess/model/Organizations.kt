/*
 * Carries an organization's identifiers, country code, type, migration status and tag array as
 * strings.
 */
package com.adobe.ultimatesuccess.model

data class Organizations(val id:String, val name:String, val countryCode:String, val originatingEntityId:String, val tags:Array<String>,
    val type:String,  val delegationGroupMigrationStatus:String)
