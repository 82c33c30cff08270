/*
 * Random digit text: getNum(3) may give 047, and an n below 1 gives empty text.
 */
package com.tellebex.pdfys.utils

import kotlin.random.Random

object StringUtil {
    /** n random digits. */
    fun getNum(n: Int) = (1..n).joinToString("") { Random.nextInt(10).toString() }
}
