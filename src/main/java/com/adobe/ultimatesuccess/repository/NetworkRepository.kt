/*
 * Declares a class with no members, separate from the networking interface of the same name.
 */
package com.adobe.ultimatesuccess.repository

class NetworkRepository {
}
