/*
 * Push-token callback that passes only non-null, non-blank tokens to the app view model's
 * registerPushToken.
 */
package com.rentatec.loja

import com.rentatec.loja.ui.AppViewModel

internal class RegisterPushToken(private val app: AppViewModel) : (String?) -> Unit {
    override fun invoke(token: String?) {
        token?.takeIf { it.isNotBlank() }?.let(app::registerPushToken)
    }
}
