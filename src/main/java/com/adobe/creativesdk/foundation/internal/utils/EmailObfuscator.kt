/*
 * Masks the part of an email address before the '@' with asterisks and keeps the domain as it is;
 * a string that does not match the address pattern is returned unchanged.
 */
package com.adobe.creativesdk.foundation.internal.utils

import kotlin.text.Regex

object EmailObfuscator {

    fun obfuscateEmail(email: String): String {
        val emailRegex = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Z|a-z]{2,}$")
        if (!emailRegex.matches(email)) {
            return email
        }

        val atIndex = email.indexOf("@")
        val usernamePart = email.substring(0, atIndex)
        val domainPart = email.substring(atIndex)

        // Names longer than five characters keep two characters at each end, with at most four
        // stars between, so 'abcdefghi' (9) becomes 'ab****hi' and 'abcdef' becomes 'ab**ef'.
        val obfuscatedUsername = when (usernamePart.length) {
            1 -> "*"
            2 -> "**"
            3 -> "**${usernamePart.last()}"
            4 -> "${usernamePart.first()}**${usernamePart.last()}"
            5 -> "${usernamePart.first()}**${usernamePart.takeLast(2)}"
            else -> {
                "${usernamePart.substring(0, 2)}${"*".repeat(Math.min(usernamePart.length - 4, 4))}${usernamePart.substring(usernamePart.length - 2)}"
            }
        }

        return obfuscatedUsername + domainPart
    }
}
