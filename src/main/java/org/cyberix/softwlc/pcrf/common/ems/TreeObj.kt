package org.cyberix.softwlc.pcrf.common.ems

/** An object of the EMS tree found under a shaping domain: an AP, an ESR address or an ESR */
data class TreeObj(
    val ip: String? = null,
    val node: Int = 0,
    val shapingDomain: String? = null,
    val treeObjDomain: String = "",
    val domain: String? = null,
    val type: Int? = null,
    val schema: String? = null,
    val objId: String? = null,
    val esr: EsrObj? = null
)
