package org.cyberix.softwlc.pcrf.hazelcast.wireless

import io.vertx.core.json.JsonObject
import org.cyberix.softwlc.pcrf.common.utils.JdbcMapLoader
import java.sql.ResultSet

/** Reads the mysqlSsid map (SsidKey -> SsidValue) through from the ssids table */
class SsidMapLoader(db: JsonObject) : JdbcMapLoader<SsidKey, SsidValue>(
    db, "SELECT vlans, portal_name, vrf FROM ssids WHERE ssid_name=? AND ssid_domain=?") {

    override fun params(key: SsidKey) = listOf(key.ssid, key.domain)

    override fun value(key: SsidKey, rs: ResultSet) = SsidValue(rs.getString(1), rs.getString(2), rs.getString(3))
}
