package com.tellebex.pdfys.Bean

/** A conversion's state: 1 or 4 working, 3 done, anything else failed. */
data class PollingsBean(val code: Int, val data: List<Data>) {
    data class Data(val file_key: String, val state: Int)
}
