package com.tellebex.pdfys.Bean

/** The home content: banner image address, the grid's functions (list1) and the notices. */
data class HomePdfBean(val code: Int, val data: Data?) {
    data class Data(val bnanner: String, val list1: Any?, val carmasg: List<String>)
}
