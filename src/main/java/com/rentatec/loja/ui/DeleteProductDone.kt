package com.rentatec.loja.ui

/**
 * Empty () -> Unit, usable as onDone when deleting a product needs no follow-up.
 */
private val deleteProductDone = {}
