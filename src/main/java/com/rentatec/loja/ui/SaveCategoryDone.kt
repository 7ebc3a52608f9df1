package com.rentatec.loja.ui

/**
 * Empty () -> Unit, usable as onDone when saving a category needs no follow-up.
 */
private val saveCategoryDone = {}
