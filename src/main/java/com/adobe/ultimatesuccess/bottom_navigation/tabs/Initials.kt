package com.adobe.ultimatesuccess.bottom_navigation.tabs

/**
 * The upper-case initials of a name: the first letters of its first and last words, e.g.
 * "Alex Morgan" gives "AM" and "Alex" gives "A".
 */
fun getInitials(name: String): String {
    val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return ""
    val first = words.first().first().toString()
    return (if (words.size > 1) first + words.last().first() else first).uppercase()
}
