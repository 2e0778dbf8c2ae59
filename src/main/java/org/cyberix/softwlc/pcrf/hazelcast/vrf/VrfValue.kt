package org.cyberix.softwlc.pcrf.hazelcast.vrf

import java.io.Serializable

/** CoA secret and port of a VRF, as stored in the vrf map */
data class VrfValue(val secret: String, val port: Int) : Serializable
