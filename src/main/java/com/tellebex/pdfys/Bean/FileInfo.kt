/*
 * A file's name, size in bytes and path; screens pass it to FileZipActivity as Gson JSON in the
 * "file" extra.
 */
package com.tellebex.pdfys.Bean

data class FileInfo(val fileName: String, val fileSize: Long, val filePath: String)
