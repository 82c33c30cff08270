package com.tellebex.pdfys.Bean

/** The function check: status 2 means the function needs a membership. */
data class FunctionBean(val code: Int, val status: Int)
