/*
 * A single-method callback interface, usable as a Kotlin lambda.
 */
package com.adobe.ultimatesuccess.networking

fun interface Events {
    fun onTrigger()
}
