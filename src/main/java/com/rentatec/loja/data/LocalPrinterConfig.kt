/*
 * Holds one local printer's settings and checks that its target, paper size, agent type and
 * validated token are all set before the config counts as usable.
 */
package com.rentatec.loja.data

data class LocalPrinterConfig(
    val mode: String = "",
    val bluetoothName: String = "",
    val bluetoothAddress: String = "",
    val tcpHost: String = "",
    val tcpPort: Int = 9100,
    val paperSize: String = "80mm",
    val agentType: String = "KITCHEN",
    val agentToken: String = "",
    val agentTokenValidated: Boolean = false,
    val testPassed: Boolean = false
) {
    fun hasValidPrinterTarget(): Boolean =
        when (mode) {
            "BLUETOOTH" -> bluetoothAddress.isNotBlank()
            "TCP" -> tcpHost.isNotBlank() && tcpPort in 1..65535
            else -> false
        }

    /**
     * For example, TCP mode with tcpHost set, port 9100, "58mm", "BOTH", a token and
     * agentTokenValidated true is valid; testPassed is not checked.
     */
    val isValid: Boolean get() =
        hasValidPrinterTarget() &&
            paperSize in setOf("80mm", "58mm") &&
            agentType in setOf("KITCHEN", "BOTH") &&
            agentToken.isNotBlank() &&
            agentTokenValidated
}
