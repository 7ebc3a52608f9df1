package com.rentatec.loja

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal class OpenBotScreen(
    private val onScreenChange: Function1<String, Unit>,
) : Lambda<Unit>(0), Function0<Unit> {
    /**
     * Sends the fixed id "bot"; the receiver of onScreenChange must handle that exact string.
     */
    override fun invoke() { onScreenChange("bot") } 
}
