package org.cyberix.softwlc.pcrf.common.database

/** Hazelcast maps read through from the cyberix_pcrf database */
@Suppress("EnumEntryName")
enum class PcrfDatabase {
    vrf
}
