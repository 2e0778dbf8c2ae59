package org.cyberix.softwlc.pcrf.common

/** Commands carried in the "command" field of event-bus messages */
@Suppress("EnumEntryName")
enum class PcrfCommand {
    ssidChanged,
    shaperChanged,
    shaperInserted,
    shaperDeleted,
    shaperEvict,
    shaperGet,
    shaperEvictLocal,
    sendBrasCoa,
    getCoaLog,
    reloadEsrList,
    getEsrList,
    getVrf,
    getLruVrfList,
    cleanSubnetsForAp
}
