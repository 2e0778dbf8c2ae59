package org.cyberix.softwlc.pcrf.common.cisco

/** Prefixes of Cisco-AVPair values; getMsg gives the prefix followed by the value */
@Suppress("EnumEntryName")
enum class CiscoAvPairPrefix(private val prefix: String) {
    id("id="),
    greLocation("gre-location=");

    fun getMsg(vararg args: Any?): String = prefix + args.joinToString(",")
}
