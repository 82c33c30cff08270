/*
 * A login answer that carries a result code and a token inside data.
 */
package com.tellebex.pdfys.Bean

data class SdkLoginBean(val code: Int, val data: Data) {
    data class Data(val token: String)
}
