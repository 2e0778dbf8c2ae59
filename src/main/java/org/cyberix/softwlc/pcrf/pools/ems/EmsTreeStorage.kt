package org.cyberix.softwlc.pcrf.pools.ems

import io.vertx.core.json.JsonArray
import org.cyberix.softwlc.pcrf.common.ems.EsrObj

/** The ESRs loaded from the EMS database, one list per JVM, replaced whole on each load */
class EmsTreeStorage private constructor() {
    @Volatile
    private var esrs: List<EsrObj> = emptyList()

    fun replaceEsr(esrs: List<EsrObj>) {
        this.esrs = esrs.toList()
    }

    fun getEsrsValues(): Iterable<EsrObj> = esrs

    fun toJson(): JsonArray = JsonArray(esrs.map { it.toJson() })

    companion object {
        private val instance = EmsTreeStorage()

        @JvmStatic
        fun getInstance() = instance
    }
}
