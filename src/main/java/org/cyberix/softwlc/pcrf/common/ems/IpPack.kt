package org.cyberix.softwlc.pcrf.common.ems

/** A tunnel address and the domain it serves */
data class IpPack(val ip: String, val domain: String)

/** A tunnel address and the ESRs of its domain */
data class TunnelPack(val ip: String, val esrs: List<EsrObj>)
