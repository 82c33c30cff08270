/*
 * A result code and an optional list of entries, each carrying one email.
 */
package com.tellebex.pdfys.Bean

data class ServiceBean(val code: Int, val data: List<Data>?) {
    data class Data(val email: String)
}
