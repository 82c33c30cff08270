/*
 * Document picker for a conversion function. The "file" extra chooses the extensions, and
 * subclasses can override extensions(). initData walks external storage up to five levels deep and
 * skips hidden folders and any folder named "Android". It then fills a FileAdapter and shows the
 * empty label when nothing matches. A tap picks the target screen from SaveUtil.sdkType and passes
 * the file as FileInfo JSON, its extension and isPhoto=false.
 */
package com.tellebex.pdfys.ui.activity.file

import android.content.Intent
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.tellebex.pdfys.R
import com.tellebex.pdfys.base.BaseActivity
import com.tellebex.pdfys.utils.FileUtil
import com.tellebex.pdfys.utils.SaveUtil
import java.io.File

/**
 * Lists the documents on the device's storage whose extension fits the "file" extra; a tap opens
 * the conversion screen of the current function with the file.
 */
open class FileActivity : BaseActivity() {
    /**
     * Built when the screen is constructed; the lambda only runs on a tap, once the activity is
     * fully created.
     */
    private val adapter = FileAdapter { open(it) }

    override fun layoutId() = R.layout.activity_file

    /** The extensions to list. */
    open fun extensions(): List<String> = when (intent.getStringExtra("file")) {
        "pdf" -> listOf("pdf")
        "word" -> listOf("doc", "docx")
        "cad" -> listOf("dwg", "dxf", "dwf")
        "book1", "book2", "book3" -> listOf("epub", "mobi", "azw3")
        "wps" -> listOf("wps")
        "xps" -> listOf("xps")
        "ppt" -> listOf("ppt", "pptx")
        "xls" -> listOf("xls", "xlsx")
        "zip" -> listOf("zip")
        "txt" -> listOf("txt")
        else -> emptyList()
    }

    override fun initView() {
        // The title is the current function name from SaveUtil.sdkType, the same value that open()
        // uses to route.
        setTop(SaveUtil.sdkType.toString())
        findViewById<RecyclerView>(R.id.file_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.file_list).adapter = adapter
    }

    /**
     * With an unknown or missing "file" extra, kinds is empty, so the filter keeps nothing and the
     * empty label is shown.
     */
    override fun initData() {
        val kinds = extensions()
        // onEnter stops descent into a directory, so nothing below ".thumbnails" or "Android" is
        // visited. maxDepth(5) counts the storage root as 0. The match is case-insensitive on the
        // last extension: "Plan.DWG" matches "dwg", and "a.tar.zip" matches "zip".
        val files = Environment.getExternalStorageDirectory().walkTopDown().maxDepth(5)
            .onEnter { !it.name.startsWith(".") && it.name != "Android" }
            .filter { it.isFile && it.extension.lowercase() in kinds }.toList()
        // The walk runs in initData, and the list is set once; files added later appear only when
        // the screen opens again.
        adapter.setList(files)
        // Empty label and list are toggled from the same result, so exactly one of them carries
        // the content.
        findViewById<TextView>(R.id.file_empty).visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Opens the screen of the current function (SaveUtil.sdkType) with the file. */
    private fun open(file: File) {
        // Each sdkType label maps to one screen. Several labels share a screen, for example all
        // three compress functions, and any label not listed goes to FileUploadActivity.
        val screen = when (SaveUtil.sdkType) {
            "PDF拆分" -> PDFActivity::class.java
            "PDF压缩", "Word压缩", "PPT压缩" -> PDFCompressActivity::class.java
            "PDF旋转" -> PDFRotateActivity::class.java
            "PDF转图片", "Word转图片", "Excel转图片" -> PDFImgActivity::class.java
            "PDF转CAD" -> PDF2CADActivity::class.java
            "CAD版本转换" -> CadActivity::class.java
            "CAD转图片" -> Cad2ImgActivity::class.java
            "文件解压", "文档阅读" -> FileZipActivity::class.java
            else -> FileUploadActivity::class.java
        }
        startActivity(Intent(this, screen).apply {
            // The target screen reads this with Gson as FileInfo; FileZipActivity, for example,
            // parses it in initView.
            putExtra("file", Gson().toJson(FileUtil.getFileInfoFromFile(file)))
            // File.extension is the text after the last dot, without the dot ("a.b.pdf" gives
            // "pdf"). It differs from Home2Fragment, which uses the text after the first dot.
            putExtra("type", file.extension)
            putExtra("isPhoto", false)
        })
    }

    override fun start() {
    }

    /** A list of files: kind icon, name and size. */
    class FileAdapter(private val onClick: (File) -> Unit) : RecyclerView.Adapter<FileAdapter.Holder>() {
        /**
         * Holds no view references; onBindViewHolder looks the child views up on each bind.
         */
        class Holder(view: View) : RecyclerView.ViewHolder(view)

        /**
         * Replaced, not copied, by setList, so the caller should not change the list it passes in
         * afterwards.
         */
        private var list: List<File> = emptyList()

        /**
         * notifyDataSetChanged redraws every row, because the old and new lists are not compared.
         */
        fun setList(files: List<File>) {
            list = files
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_file, parent, false))

        /**
         * Size comes from File.length() at bind time, so a file removed since the scan shows 0
         * bytes.
         */
        override fun onBindViewHolder(holder: Holder, position: Int) {
            val file = list[position]
            val view = holder.itemView
            view.findViewById<ImageView>(R.id.item_icon).setImageResource(FileUtil.getFileTypeImageId(view.context, file.path))
            view.findViewById<TextView>(R.id.item_name).text = file.name
            view.findViewById<TextView>(R.id.item_size).text = FileUtil.FormetFileSize(file.length())
            // The listener is set again on each bind, so a recycled row always reports the file at
            // its current position.
            view.setOnClickListener { onClick(file) }
        }

        override fun getItemCount() = list.size
    }
}
