package org.cyberix.softwlc.pcrf.common.cisco

/** CoA subcommands; cmd is the Cisco-AVPair that names the command to the NAS */
@Suppress("EnumEntryName")
enum class CoaCmd {
    servicesReauth,
    filtersReauth,
    appsReauth,
    dataTunnelCreate,
    dataTunnelUpLocation,
    domainUpdate,
    disconnect,
    activateService,
    deactivateService,
    sessionQuery,
    accountLoggon;

    val cmd: String
        get() = "subscriber:command=$name"

    companion object {
        /** Av-pair names per command, in the order of their values */
        @JvmField
        val AVPAIR_LIST_MAP: Map<CoaCmd, List<String>> = mapOf(
            dataTunnelUpLocation to listOf("esr-ip-1", "esr-ip-2", "esr-ip-3", "esr-ip-4",
                "ap-ip-1", "ap-ip-2", "ap-ip-3", "ap-ip-4")
        )
    }
}
