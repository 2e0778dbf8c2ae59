package org.cyberix.softwlc.pcrf.vertx.shaper

import io.reactivex.Single
import io.vertx.ext.sql.ResultSet
import io.vertx.core.json.JsonArray
import io.vertx.reactivex.ext.sql.SQLConnection
import java.util.stream.IntStream

// EMS object tree helpers of the tunnel and domain-update code

/** Column indexes of the object rows of DomainQuery */
object IdxSql {
    const val obj_type_id = 0
    const val par_attr_schema_id = 1
    const val attr_schema_id = 2
    const val domain = 3
    const val node_id = 4
    const val value = 5
}

/** Schema names of the wireless end points, and the schema id of an ESR device */
object SchemaId {
    const val wireless_splash_ep = "wireless_splash_ep"
    const val wdg_wireless_splash_ep = "wdg_wireless_splash_ep"
    const val wep = "wep"
    const val device_esr = 1
}

/** Schema ids carried by the path elements "name:id" of a domain path */
object ObjSchema {
    fun eval(domainArray: List<String>): IntStream =
        domainArray.stream().mapToInt { it.substringAfter(":", "0").toIntOrNull() ?: 0 }
}

object Fun {
    fun determineSchemaId(domain: String): IntStream = ObjSchema.eval(domain.split("/"))

    /**
     * The address of the schema's object at the given depth of the domain path and its node id;
     * "0.0.0.0" when the path holds no such object.
     */
    fun calculateIP(conn: SQLConnection, domain: String, schemaId: Int, domainArray: List<String>, x: Int): Pair<String, String> {
        val element = domainArray.getOrNull(domainArray.size - x) ?: return Pair("0.0.0.0", "0")
        val node = element.substringAfter(":", "0").toIntOrNull() ?: 0
        return if (node and schemaId != 0) Pair(element.substringBefore(":"), node.toString()) else Pair("0.0.0.0", "0")
    }
}

/** The service properties of a node, as rows of its network profile */
class ServiceProp(val set: ResultSet, val nodeId: String)

object ObxSql {
    /** The SSID network profile rows of a node */
    fun selRadiusSsidNetworkProfile(nodeId: String): String =
        "SELECT ename, evalue FROM CYBERIX_OBJ_PROP WHERE pid=${nodeId.toInt()} AND ename LIKE 'Ssid%'"
}

/** Rows of DomainQuery */
class DomainObjects(val set: ResultSet)

class DomainQuery {
    /** The controller objects of a domain, with their properties, in IdxSql column order */
    fun selControllerObjListForDomain(conn: SQLConnection, domain: String): Single<DomainObjects> =
        conn.rxQueryWithParams("""
            SELECT CASE WHEN t.etype='ESR' THEN 1 ELSE 10 END, t.esubtype, p.ename, d.evalue, t.id, p.evalue
              FROM CYBERIX_MAIN_TREE AS t
              JOIN CYBERIX_OBJ_PROP AS p ON p.pid=t.id
              JOIN CYBERIX_OBJ_PROP AS d ON d.pid=t.pid AND d.ename='Domain'
             WHERE d.evalue=?""", JsonArray().add(domain)).map { DomainObjects(it) }
}

/** A CCS object id "node:object" */
class CcsId(val nodeIdAsInt: Int)

val String.ccsIdByString: CcsId
    get() = CcsId(substringBefore(":").toIntOrNull() ?: 0)
