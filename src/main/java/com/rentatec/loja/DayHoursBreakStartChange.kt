/*
 * Break-start field callback: repeats all five onChange values, replacing only break start with
 * the formatTimeInput result.
 */
package com.rentatec.loja

internal class DayHoursBreakStartChange(
    private val onChange: (Boolean, String, String, String, String) -> Unit,
    private val enabled: Boolean,
    private val open: String,
    private val close: String,
    private val breakEnd: String
) :
    (String) -> Unit {
    override fun invoke(value: String) = onChange(enabled, open, close, formatTimeInput(value), breakEnd)

}
