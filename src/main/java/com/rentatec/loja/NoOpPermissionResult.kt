/*
 * Permission-result callback that ignores whether the permission was granted.
 */
package com.rentatec.loja

internal object NoOpPermissionResult : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) = Unit
}
