/*
 * Wraps a single jump string in a one-field data class.
 */
package com.adobe.ultimatesuccess.model

data class JumpToken(val jump:String)
