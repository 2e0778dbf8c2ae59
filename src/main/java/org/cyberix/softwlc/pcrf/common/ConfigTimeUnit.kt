package org.cyberix.softwlc.pcrf.common

/** Time unit of a period in the settings, with its length in minutes */
enum class ConfigTimeUnit(val min: Int) {
    M(1),
    H(60),
    D(1440),
    W(10080)
}
