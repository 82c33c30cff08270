/*
 * A list of function entries; each has a name and an optional icon, which HomeFunctionAdapter
 * draws as a tile.
 */
package com.tellebex.pdfys.Bean

data class HomeIndexBean(val index: List<IndexBean>) {
    data class IndexBean(val name: String, val icon: String?)
}
