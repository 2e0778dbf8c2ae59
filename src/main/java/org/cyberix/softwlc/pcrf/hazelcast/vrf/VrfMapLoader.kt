package org.cyberix.softwlc.pcrf.hazelcast.vrf

import io.vertx.core.json.JsonObject
import org.cyberix.softwlc.pcrf.common.utils.JdbcMapLoader
import java.sql.ResultSet

/** Reads the vrf map (VRF name -> VrfValue) through from the vrf table */
class VrfMapLoader(db: JsonObject) : JdbcMapLoader<String, VrfValue>(
    db, "SELECT secret, port FROM vrf WHERE name=?", "SELECT name FROM vrf") {

    override fun params(key: String) = listOf(key)

    override fun value(key: String, rs: ResultSet) = VrfValue(rs.getString(1), rs.getInt(2))

    override fun key(rs: ResultSet): String = rs.getString(1)
}
