/*
 * Result screen for one file. initView parses the FileInfo from the "file" extra, shows the name,
 * size and an icon, and wires the open button. initData unpacks the file and lists its contents
 * only when the name ends in ".zip", ignoring case. Listed files and the main file both open
 * through view(), which shares them by FileProvider with read permission.
 */
package com.tellebex.pdfys.ui.activity.file

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Environment
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.tellebex.pdfys.Bean.FileInfo
import com.tellebex.pdfys.R
import com.tellebex.pdfys.base.BaseActivity
import com.tellebex.pdfys.utils.FileUtil
import com.tellebex.pdfys.utils.click
import com.tellebex.pdfys.utils.toast
import java.io.File
import java.util.zip.ZipInputStream

/**
 * The result screen: shows a file and hands it to the device's viewer. A zip is unpacked into
 * tellebex/down/<name before the first dot>/ and its files are listed.
 */
class FileZipActivity : BaseActivity() {
    /**
     * Set in initView, before initData reads it; this relies on the order that
     * BaseActivity.onCreate fixes.
     */
    private lateinit var fileInfo: FileInfo
    /**
     * Shares FileActivity's row layout, but a tap opens the file in a viewer instead of starting a
     * conversion.
     */
    private val adapter = FileActivity.FileAdapter { view(it) }

    override fun layoutId() = R.layout.activity_file_zip

    override fun initView() {
        setTop("文件详情")
        // An absent "file" extra makes fromJson return null, and the lateinit field then fails on
        // first read; every caller shown sets it.
        fileInfo = Gson().fromJson(intent.getStringExtra("file"), FileInfo::class.java)
        findViewById<TextView>(R.id.file_name).text = fileInfo.fileName
        findViewById<TextView>(R.id.file_size).text = FileUtil.FormetFileSize(fileInfo.fileSize)
        // A photo loads its own path; any other file loads the drawable id for its kind. error()
        // falls back to that drawable when the photo cannot be decoded.
        Glide.with(this).load(if (intent.getBooleanExtra("isPhoto", false)) fileInfo.filePath
            else FileUtil.getFileTypeImageId(this, fileInfo.filePath))
            .error(FileUtil.getFileTypeImageId(this, fileInfo.filePath))
            .into(findViewById<ImageView>(R.id.file_icon))
        // Opens the main file itself, even when it is a zip whose contents are listed below.
        findViewById<Button>(R.id.open).click { view(File(fileInfo.filePath)) }
        findViewById<RecyclerView>(R.id.zip_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.zip_list).adapter = adapter
    }

    override fun initData() {
        // Runs synchronously while the screen is created, so a large archive delays the first
        // frame until unpacking ends.
        if (fileInfo.fileName.endsWith(".zip", true)) adapter.setList(unzip(File(fileInfo.filePath)))
    }

    /** Unpacks the zip into tellebex/down/<name before the first dot>/, and gives its files. */
    private fun unzip(zip: File): List<File> {
        // Folder name is the text before the first dot: "report.v2.zip" unpacks into
        // tellebex/down/report. Archives whose names share that prefix write into the same folder.
        // canonicalFile resolves ".." and symlinks, so the prefix check below compares real paths.
        val dir = File(Environment.getExternalStorageDirectory().path + "/tellebex/down/" +
            zip.name.substringBefore(".")).canonicalFile
        // Only regular files are collected, in archive order; directories are created but not
        // listed.
        val files = arrayListOf<File>()
        try {
            ZipInputStream(zip.inputStream()).use { input ->
                generateSequence { input.nextEntry }.forEach { entry ->
                    val target = File(dir, entry.name).canonicalFile
                    // Keeps only entries that land strictly inside dir. An entry named "../x.txt"
                    // resolves to tellebex/down/x.txt, which fails the prefix check and is
                    // skipped. Comparing with a trailing separator also rejects a sibling such as
                    // "report2".
                    if (!target.path.startsWith(dir.path + File.separator)) return@forEach
                    // A directory entry only creates folders, and the folder for its own name may
                    // not appear until a file inside it arrives.
                    if (entry.isDirectory) {
                        target.mkdirs()
                    } else {
                        // Creates missing parents for each file, because archives may omit
                        // directory entries. The base folder dir is made this way too.
                        target.parentFile?.mkdirs()
                        // copyTo reads only to the end of the current entry, because
                        // ZipInputStream ends each entry's data there. An existing file with the
                        // same path is overwritten.
                        target.outputStream().use { input.copyTo(it) }
                        files.add(target)
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, such as an unreadable or corrupt archive, shows one toast. Files
            // written before the failure stay on disk and are still returned.
            toast(this, "解压失败")
        }
        // An archive with no regular files returns an empty list, and the list area then stays
        // blank.
        return files
    }

    /** Hands a file to the device's viewer. */
    private fun view(file: File) {
        // The authority must match a FileProvider declared in the manifest, and the file must lie
        // under one of its configured paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        try {
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content URI without
            // its own storage permission. With no matching app, the toast is shown instead of a
            // crash.
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: ActivityNotFoundException) {
            toast(this, "没有可以打开该文件的应用")
        }
    }

    override fun start() {
    }
}
