package org.cyberix.softwlc.pcrf.hazelcast.wireless

import java.io.Serializable

/** Key of the mysqlSsid map: an SSID of a domain, seen from the AP domain that uses it */
data class SsidKey(val ssid: String, val domain: String, val apDomain: String?) : Serializable
