/*
 * Makes radio buttons placed inside nested layouts act as one group: once inflation ends, each
 * such button is found, and checking it goes through check, which lets RadioGroup uncheck the
 * others.
 */
package com.tellebex.pdfys.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup

/** A RadioGroup whose buttons may sit in rows (nested layouts): checking one unchecks the others. */
class MyRadioGroup(context: Context, attrs: AttributeSet? = null) : RadioGroup(context, attrs) {
    override fun onFinishInflate() {
        super.onFinishInflate()
        nested(this).forEach { button ->
            if (button.isChecked) check(button.id)
            button.setOnCheckedChangeListener { b, isChecked -> if (isChecked) check(b.id) }
        }
    }

    /**
     * Searches depth-first. Direct RadioButton children are skipped because RadioGroup already
     * tracks those itself.
     */
    private fun nested(group: ViewGroup): List<RadioButton> = (0 until group.childCount).flatMap {
        when (val child = group.getChildAt(it)) {
            is RadioButton -> if (group === this) emptyList() else listOf(child)
            is ViewGroup -> nested(child)
            else -> emptyList()
        }
    }
}
