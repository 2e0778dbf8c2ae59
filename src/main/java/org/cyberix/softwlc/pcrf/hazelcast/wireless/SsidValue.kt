package org.cyberix.softwlc.pcrf.hazelcast.wireless

import java.io.Serializable

/** Value of the mysqlSsid map: comma-separated VLANs, the portal name and the VRF of an SSID */
data class SsidValue(val vlans: String?, val portalName: String?, val vrf: String?) : Serializable
