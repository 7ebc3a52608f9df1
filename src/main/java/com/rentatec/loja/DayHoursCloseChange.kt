/*
 * Close-time field callback: repeats the captured day values and puts the formatTimeInput result
 * in the third, closing-time argument.
 */
package com.rentatec.loja

internal class DayHoursCloseChange(
    private val onChange: (Boolean, String, String, String, String) -> Unit,
    private val enabled: Boolean,
    private val open: String,
    private val breakStart: String,
    private val breakEnd: String
) :
    (String) -> Unit {
    override fun invoke(value: String) = onChange(enabled, open, formatTimeInput(value), breakStart, breakEnd)

}
