/*
 * Mutable message record; defaults are zero ids, type "to_driver", both read flags false, creation
 * time now.
 */
package kg.onlinetaxi.db

import java.util.Date

class ClientMessage(
    var id: Long? = 0,
    var siteId: Long? = 0,
    var message: String? = null,
    var mtype: String? = "to_driver",
    var driverRead: Boolean = false,
    var clientRead: Boolean = false,
    var createdAt: Date = Date()
)
