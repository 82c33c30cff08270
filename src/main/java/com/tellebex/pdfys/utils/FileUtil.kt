/*
 * Helpers for the file lists: a readable size text, a FileInfo built from a file, and an icon
 * chosen by the file's extension.
 */
package com.tellebex.pdfys.utils

import android.content.Context
import com.tellebex.pdfys.Bean.FileInfo
import com.tellebex.pdfys.R
import java.io.File
import java.text.DecimalFormat

object FileUtil {
    /** A size in bytes as B, KB, MB or GB text. */
    fun FormetFileSize(size: Long): String {
        // Always prints two decimals, so 1536 bytes gives 1536 / 1024.0 = 1.5, shown as 1.50KB. A
        // size under 1024 keeps its whole byte count.
        val df = DecimalFormat("#.00")
        return when {
            size < 1024 -> "${size}B"
            size < 1024 * 1024 -> df.format(size / 1024.0) + "KB"
            size < 1024 * 1024 * 1024 -> df.format(size / 1048576.0) + "MB"
            else -> df.format(size / 1073741824.0) + "GB"
        }
    }

    /**
     * Name, length in bytes and path are read when this is called, and a missing file gives length
     * 0.
     */
    fun getFileInfoFromFile(file: File) = FileInfo(file.name, file.length(), file.path)

    /** The icon of a file's kind, by its extension. */
    fun getFileTypeImageId(context: Context, path: String?): Int =
        when (path.orEmpty().substringAfterLast('.', "").lowercase()) {
            "pdf" -> R.drawable.file_pdf
            "doc", "docx", "wps" -> R.drawable.file_word
            "xls", "xlsx" -> R.drawable.file_excel
            "ppt", "pptx" -> R.drawable.file_ppt
            "jpg", "jpeg", "png", "bmp", "gif", "ico", "webp" -> R.drawable.file_image
            "mp4", "avi", "mov", "mkv", "3gp" -> R.drawable.file_video
            "dwg", "dxf", "dwf" -> R.drawable.file_cad
            "zip", "rar", "7z" -> R.drawable.file_zip
            "txt" -> R.drawable.file_txt
            else -> R.drawable.file_other
        }
}
