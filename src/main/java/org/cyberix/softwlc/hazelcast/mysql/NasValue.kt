package org.cyberix.softwlc.hazelcast.mysql

import java.io.Serializable

/**
 * A network access server (BRAS/ESR) as stored in the mysqlNas map: its CoA secret and whether
 * its CoA secret and port come from the request's VRF instead.
 */
data class NasValue(val secret: String, val isUseVrf: Boolean) : Serializable
