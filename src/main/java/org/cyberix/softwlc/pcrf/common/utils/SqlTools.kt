/*
 * Closes a reactive SQL connection, logging any failure to close and then passing the result on to
 * the caller's handler.
 */
package org.cyberix.softwlc.pcrf.common.utils

import io.vertx.core.AsyncResult
import io.vertx.core.Handler
import io.vertx.reactivex.ext.sql.SQLConnection
import org.apache.logging.log4j.Logger

object SqlTools {
    /** Closes the connection; a failure to close is only logged */
    fun closeRx(conn: SQLConnection, logger: Logger) {
        closeRx(conn, logger) { }
    }

    fun closeRx(conn: SQLConnection, logger: Logger, handler: Handler<AsyncResult<Void>>) {
        conn.close { res ->
            if (res.failed()) logger.error("Error while close SQL connection", res.cause())
            // The handler also gets failed results, so a caller can still react to a close error.
            handler.handle(res)
        }
    }
}
