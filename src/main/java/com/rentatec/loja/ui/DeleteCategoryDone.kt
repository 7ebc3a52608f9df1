package com.rentatec.loja.ui

/**
 * Empty () -> Unit, usable as onDone when deleting a category needs no follow-up.
 */
private val deleteCategoryDone = {}
