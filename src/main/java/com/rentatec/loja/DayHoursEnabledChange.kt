/*
 * Toggle callback: sends the new enabled flag with times captured at construction, so it must be
 * rebuilt whenever those times change.
 */
package com.rentatec.loja

internal class DayHoursEnabledChange(
    private val onChange: (Boolean, String, String, String, String) -> Unit,
    private val open: String,
    private val close: String,
    private val breakStart: String,
    private val breakEnd: String
) :
    (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = onChange(enabled, open, close, breakStart, breakEnd)

}
