package org.cyberix.softwlc.pcrf.common

import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.json.JsonObject
import java.util.regex.Pattern

object PcrfConst {
    const val COA_SECRET_DEFAULT = "testing123"

    /** 14 days */
    const val LOG_STORE_PERIOD_M_DEFAULT = 20160

    @JvmField
    val BRAS_COA_DEFAULT = JsonObject()

    @JvmField
    val LOG_STORE_PERIOD_DEFAULT = JsonObject()

    const val AP_DOMAIN_TAG = "ap_domain"

    const val SUBCOMMAND_UPDATE_RELATED_SHAPERS = "updateRelatedShapers"

    /** Comma-separated VLAN ids, e.g. "10,20,30" */
    @JvmField
    val VLAN_REG: Pattern = Pattern.compile("^\\d+(,\\d+)*$")

    // Addresses on which the shaper commands publish their outcome
    const val SHAPER_CHANGED_SUCCESS = "SHAPER_CHANGED_SUCCESS"
    const val SHAPER_INSERTED_SUCCESS = "SHAPER_INSERTED_SUCCESS"
    const val SHAPER_DELETED_SUCCESS = "SHAPER_DELETED_SUCCESS"
    const val SSID_CHANGED_SUCCESS = "SSID_CHANGED_SUCCESS"

    /**
     * Delivery options for CoA requests: the send waits for every attempt of the CoA timeout set
     * in "bras.coa".
     */
    fun coaDeliveryOptions(config: JsonObject): DeliveryOptions {
        val coa = config.getJsonObject("bras.coa", BRAS_COA_DEFAULT)
        val timeoutS = coa.getInteger("coa.timeout", 60)
        val attempts = coa.getInteger("coa.attempts", 3)
        return DeliveryOptions().setSendTimeout(timeoutS * attempts * 1000L + 1000L)
    }
}
