package org.cyberix.softwlc.pcrf.common.cisco

/** PERSONAL: the one NAS of the request; ESR: every loaded ESR; BRAS: the ESRs that are BRAS */
enum class CoaType {
    PERSONAL,
    ESR,
    BRAS
}
