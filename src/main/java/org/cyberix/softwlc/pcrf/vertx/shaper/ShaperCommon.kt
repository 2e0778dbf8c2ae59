package org.cyberix.softwlc.pcrf.vertx.shaper

import io.vertx.core.Future
import io.vertx.core.json.JsonArray
import io.vertx.core.json.JsonObject
import io.vertx.reactivex.core.Vertx
import org.cyberix.softwlc.pcrf.common.ems.EsrObj
import java.util.TreeSet

/** The shaper storage over cyberix_pcrf. PLACEHOLDER: not written yet, every call fails. */
class ShaperCommon(private val vertx: Vertx, private val config: JsonObject) : IShaperCommon {
    override var shaperLogLevel: String? = null
    override var shaperSwitchName: String? = null

    override fun loadShaper(name: String): Future<JsonObject> = Future.failedFuture("not implemented")
    override fun evictShaper(apDomain: String): Future<Long> = Future.failedFuture("not implemented")
    override fun updateEncodedXml(domains: TreeSet<String>, ssidChanged: Boolean) {}
    override fun fillAttributes(shaper: JsonObject, x: Int): Future<JsonArray> = Future.failedFuture("not implemented")
    override fun autoCreateGreLocation(ssidName: String, ssidDomain: String, greLocation: String, apDomain: String,
                                       portal: String?, vrf: String, bras: EsrObj): Future<String> =
        Future.failedFuture("not implemented")
}
