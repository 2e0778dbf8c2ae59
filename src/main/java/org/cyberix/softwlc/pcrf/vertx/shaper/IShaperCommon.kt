package org.cyberix.softwlc.pcrf.vertx.shaper

import io.vertx.core.Future
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import org.cyberix.softwlc.pcrf.common.ems.EsrObj
import java.util.TreeSet

/** Shaper storage shared by the shaper commands: loading, cache eviction and encoded_xml */
interface IShaperCommon {
    var shaperLogLevel: String?
    var shaperSwitchName: String?

    /** The shaper of the domain with its SSIDs, or an empty object when there is none */
    fun loadShaper(name: String): Future<JsonObject>

    /** Drops the cached shaper of the domain and of every domain under it; gives how many */
    fun evictShaper(apDomain: String): Future<Long>

    /** Rebuilds encoded_xml of the shapers of the domains; ssidChanged also evicts them */
    fun updateEncodedXml(domains: TreeSet<String>, ssidChanged: Boolean)

    fun fillAttributes(shaper: JsonObject, x: Int): Future<JsonArray>

    fun autoCreateGreLocation(ssidName: String, ssidDomain: String, greLocation: String, apDomain: String,
                              portal: String?, vrf: String, bras: EsrObj): Future<String>
}
