package org.cyberix.softwlc.pcrf.vertx.radius.coa

/** getCoaLog filters on queued_date: from (inclusive) and to (exclusive) */
@Suppress("EnumEntryName")
enum class CoaFilter {
    queued_start,
    queued_finish
}
