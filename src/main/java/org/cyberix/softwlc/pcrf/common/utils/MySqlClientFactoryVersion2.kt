package org.cyberix.softwlc.pcrf.common.utils

import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.Vertx
import io.vertx.reactivex.ext.jdbc.JDBCClient

/**
 * JDBC clients over MariaDB: config holds url, user, password and the pool settings; the driver is
 * MariaDB's unless driver_class says otherwise. Clients of one data source name share a pool.
 */
object MySqlClientFactoryVersion2 {
    fun createShared(vertx: Vertx, config: JsonObject, dataSourceName: String): JDBCClient {
        val conf = JsonObject().put("driver_class", "org.mariadb.jdbc.Driver").mergeIn(config)
        return JDBCClient.createShared(vertx, conf, dataSourceName)
    }
}
