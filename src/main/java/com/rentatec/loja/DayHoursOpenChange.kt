/*
 * Open-time field callback: forwards the captured values and puts the formatTimeInput result in
 * the second argument, where the opening time goes.
 */
package com.rentatec.loja

internal class DayHoursOpenChange(
    private val onChange: (Boolean, String, String, String, String) -> Unit,
    private val enabled: Boolean,
    private val close: String,
    private val breakStart: String,
    private val breakEnd: String
) :
    (String) -> Unit {
    override fun invoke(value: String) = onChange(enabled, formatTimeInput(value), close, breakStart, breakEnd)

}
