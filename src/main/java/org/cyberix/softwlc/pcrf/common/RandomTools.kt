/*
 * Random alphanumeric text of a given length, drawn from a secure generator.
 */
package org.cyberix.softwlc.pcrf.common

import org.apache.commons.lang3.RandomStringUtils

object RandomTools {
    fun createRandomText(length: Int): String = RandomStringUtils.secure().nextAlphanumeric(length)
}
