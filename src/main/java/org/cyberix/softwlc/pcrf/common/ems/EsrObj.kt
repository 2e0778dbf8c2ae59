package org.cyberix.softwlc.pcrf.common.ems

import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject

/**
 * An ESR (or WLC) of the EMS tree with its properties (see cyberix_ems.sql) and the domain it
 * serves. CoAs go to its IpAddress.
 */
class EsrObj(
    nodeId: Int,
    val ip: String,
    val radius: String? = null,
    val name: String? = null,
    val type: String? = null,
    private val props: Map<String, String?> = emptyMap()
) {
    val id = nodeId

    var domain: String? = null
        private set

    fun setDomain(domain: String?) {
        this.domain = domain
    }

    fun hasIp() = ip.isNotBlank()

    fun hasStation() = !props["Station"].isNullOrBlank()

    fun noneOrMaster() = props["EsrMode"].let { it == null || it == EsrMode.Master.name }

    fun isBras() = props["IsBras"].toBoolean()

    /** Shapers go to every ESR by CoA */
    fun isShaperUpdatable() = hasIp()

    /** Data tunnels and their locations end at a BRAS */
    fun isDataTunnelCreatable() = isBras()

    fun isLocationUpdatable() = isBras()

    fun toJson(): JsonObject = JsonObject().put("id", id).put("name", name).put("type", type).put("ip", ip)
        .put("station", props["Station"]).put("mode", props["EsrMode"]).put("bras", isBras()).put("domain", domain)

    companion object {
        /** One ESR from its rows (tree id, ename, etype, esubtype, property ename, evalue) */
        @JvmStatic
        fun fromSql(rows: List<JsonArray>): EsrObj {
            val props = rows.associate { it.getString(4) to it.getString(5) }
            return EsrObj(rows[0].getInteger(0), props["IpAddress"] ?: "", name = rows[0].getString(1),
                type = rows[0].getString(2), props = props)
        }
    }
}
