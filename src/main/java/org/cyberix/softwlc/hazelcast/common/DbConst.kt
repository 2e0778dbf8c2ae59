package org.cyberix.softwlc.hazelcast.common

import io.vertx.core.json.JsonObject

object DbConst {
    /** Hazelcast map of the NAS secrets, keyed by the NAS IP address */
    const val MYSQL_NAS = "mysqlNas"

    const val DEF_LIMIT = 100
    const val DEF_OFFSET = 0

    @JvmField
    val PCRF_DB_DEFAULT: JsonObject = JsonObject()
        .put("url", "jdbc:mariadb://localhost:3306/cyberix_pcrf")
        .put("driver_class", "org.mariadb.jdbc.Driver")
        .put("user", "pcrf")
        .put("password", "pcrf")

    @JvmField
    val EMS_DB_DEFAULT: JsonObject = PCRF_DB_DEFAULT.copy()
        .put("url", "jdbc:mariadb://localhost:3306/cyberix_ems")
}
