package org.cyberix.softwlc.pcrf.common.ems

/** Value of an ESR's EsrMode property; an ESR without one works alone, as a Master does */
enum class EsrMode {
    Master,
    Client
}
