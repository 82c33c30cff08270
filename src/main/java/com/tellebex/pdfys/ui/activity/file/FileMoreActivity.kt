package com.tellebex.pdfys.ui.activity.file

import com.tellebex.pdfys.utils.SaveUtil

/** The document list for the functions that pass no "file" extra: the kind follows SaveUtil.sdkType. */
class FileMoreActivity : FileActivity() {
    override fun extensions() = when (SaveUtil.sdkType) {
        "PPT转图片", "PPT转PDF" -> listOf("ppt", "pptx")
        "Word转PDF" -> listOf("doc", "docx")
        else -> listOf("pdf")
    }
}
