/*
 * Names the two kinds of origin a print job can have.
 */
package com.rentatec.loja.printagent.model

enum class JobSource {
    KITCHEN_ORDER,
    CASHIER_SUMMARY
}
