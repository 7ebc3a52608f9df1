package com.rentatec.loja.ui

/**
 * Empty () -> Unit, usable as onDone when saving a product needs no follow-up.
 */
private val saveProductDone = {}
