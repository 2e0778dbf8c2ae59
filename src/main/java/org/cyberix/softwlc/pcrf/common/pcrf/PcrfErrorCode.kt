package org.cyberix.softwlc.pcrf.common.pcrf

/**
 * Status of a reply: its code and the message template, whose {0}, {1}, ... take the arguments.
 */
@Suppress("EnumEntryName")
enum class PcrfErrorCode(val code: Int, val original: String) {
    success(0, "Success"),
    coaProcessed(1, "CoA processed: {0} of {1} NAS answered {2}"),
    unexpectedCommand(100, "Unexpected command ''{0}'' at ''{1}''"),
    incompletePacket(101, "Incomplete packet: no {0} at ''{1}''"),
    mandatoryParamNotFound(102, "Mandatory parameter not found: {0} {1} {2} {3}"),
    shaperResultError(110, "Shaper ''{0}'' processing error"),
    shaperNotFound(111, "Shaper ''{0}'' not found"),
    errorWhileGetShaper(112, "Error while get shaper ''{0}''"),
    brasIpNotFound(120, "NAS IP not found in ''{0}'' request"),
    nasSecretNotFound(121, "NAS ''{0}'' not found"),
    unknownCoaCommand(122, "Unknown CoA command ''{0}''"),
    coaRequestFailed(123, "CoA request failed: {0} {1}"),
    vrfNotFound(124, "VRF ''{0}'' not found"),
    errorWhileGetVrf(125, "Error while get VRF ''{0}''"),
    errorWhileGetLruVrfList(126, "Error while get VRF list"),
    mysqlStorageError(130, "Storage ''{0}'' error: {1}"),
    esrStorageReloadError(131, "ESR list reload error: {0}"),
    invalidVlanValue(140, "Invalid VLAN value ''{0}'' of SSID ''{1}'' in ''{2}''"),
    dataTunnelBackupStatus(141, "Data tunnel is in backup status"),
    dataTunnelRadiusNotConfigured(142, "Data tunnel RADIUS is not configured"),
    domainRadiusNotConfigured(143, "Domain RADIUS is not configured");

    /**
     * The template filled with the arguments: {i} takes args[i], '' stands for a quote and a
     * placeholder without an argument is dropped. The first parameter is the language of the
     * text; only the one text exists, so null is passed.
     */
    fun getMsg(lang: String?, vararg args: Any?): String {
        var msg = original
        for (i in 0..9) {
            msg = msg.replace("{$i}", if (i < args.size) args[i].toString() else "")
        }
        return msg.replace("''", "'").trim()
    }
}
