package org.cyberix.softwlc.pcrf.common.ems

/** One VLAN of an SSID, with the SSID's portal and VRF */
data class SsidObj(val ssid: String, val domain: String, val vlan: Int, val portal: String?, val vrf: String)
