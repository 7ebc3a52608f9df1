/*
 * Pairs a printer's display name with its address as a plain value holder.
 */
package com.rentatec.loja.printagent.model

data class BluetoothPrinter(
    val name: String,
    val address: String,
)
