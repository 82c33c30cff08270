/*
 * File library tab. Each onResume lists the regular files directly inside tellebex/down/, newest
 * first, and toggles the empty label. Folders made by FileZipActivity's unpacking are not listed,
 * because only isFile entries pass. A tap opens FileZipActivity with the file's FileInfo JSON, its
 * type and isPhoto=false.
 */
package com.tellebex.pdfys.ui.activity.home

import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.tellebex.pdfys.R
import com.tellebex.pdfys.base.BaseFragment
import com.tellebex.pdfys.ui.activity.file.FileActivity
import com.tellebex.pdfys.ui.activity.file.FileZipActivity
import com.tellebex.pdfys.utils.FileUtil
import java.io.File

/** The file library: the converted files under tellebex/down/; a tap opens the result screen. */
class Home2Fragment : BaseFragment() {
    /**
     * Uses activity as the Intent context; the tap can only happen while the fragment is attached.
     */
    private val adapter = FileActivity.FileAdapter { file ->
        startActivity(Intent(activity, FileZipActivity::class.java).apply {
            putExtra("file", Gson().toJson(FileUtil.getFileInfoFromFile(file)))
            // Type is everything after the first dot: "a.tar.zip" gives "tar.zip", while
            // FileActivity would pass "zip".
            putExtra("type", file.name.substringAfter("."))
            putExtra("isPhoto", false)
        })
    }

    override fun layoutId() = R.layout.fragment_home_2

    override fun initView() {
        requireView().findViewById<RecyclerView>(R.id.file_list).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.file_list).adapter = adapter
    }

    /**
     * The list is rebuilt on every resume, so files written while another screen was open appear
     * on return.
     */
    override fun onResume() {
        super.onResume()
        // listFiles returns null when the folder is missing or unreadable; orEmpty() turns that
        // into an empty list, and the empty label is shown.
        val files = File(Environment.getExternalStorageDirectory().path + "/tellebex/down/")
            .listFiles { f -> f.isFile }.orEmpty().sortedByDescending { it.lastModified() }
        // Sorted by lastModified descending, so two files with equal times keep the order that
        // listFiles gave.
        adapter.setList(files)
        requireView().findViewById<TextView>(R.id.file_empty).visibility = if (files.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun initData() {
    }

    override fun start() {
    }

    companion object {
        fun newInstance() = Home2Fragment()
    }
}
