/*
 * Holds one product status event as display strings: product and event ids, severity, status, run
 * dates, the history entry's fields, regions and a color.
 */
package com.adobe.ultimatesuccess.model

import java.io.Serializable

/**
 * Implements java.io.Serializable so an instance can go through Java object serialization; every
 * property is a String, which is serializable too, so no field blocks it.
 */
data class ProductStatusDispalyItemModel (val eventId: String,
                                          val produtId: String,
                                          val severity: String,
                                          val status: String,
                                          val productName: String,
                                          val productStartedOn: String,
                                          val productEndOn: String,
                                          val historyStatus: String,
                                          val historyMessage: String,
                                          val historyTitle: String,
                                          val historyMessageTime: String,
                                          val historySeverity: String,
                                          val historyCustomerImpact: String,
                                          val regions: String,
                                          val color: String): Serializable {
}
