/*
 * One output format label, which FormatAdapter draws as a single text row.
 */
package com.tellebex.pdfys.Bean

data class FormatBean(val name: String)
