/*
 * Shows the home screen: one JSON POST fills the banner, the scrolling notice lines and a function
 * grid, and every tool tap is turned into navigation. getHomePdf fills bannerList, textList and
 * rectAdapter1 from the reply. On a null body or an error it falls back to a local drawable, then
 * binds the banner; setNotice starts the notice only after textList is filled. initView wires the
 * fixed buttons and the grid, and each of them checks SaveUtil.token first, sending users without
 * one to LoginActivity. initClick maps a tool label to a file-picking screen, asking for storage
 * permission (and camera, for images) before the photo and video tools.
 */
package com.tellebex.pdfys.ui.activity.home

import android.content.Intent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.rain.crow.PhotoPick
import com.umeng.analytics.MobclickAgent
import com.youth.banner.indicator.CircleIndicator
import com.tellebex.pdfys.R
import com.tellebex.pdfys.Bean.HomeIndexBean
import com.tellebex.pdfys.Bean.HomePdfBean
import com.tellebex.pdfys.base.AppGlobals
import com.tellebex.pdfys.base.BaseActivity
import com.tellebex.pdfys.base.BaseFragment
import com.tellebex.pdfys.constant.ApiConfig
import com.tellebex.pdfys.ui.activity.VipActivity
import com.tellebex.pdfys.ui.activity.carw.GlideImageLoader
import com.tellebex.pdfys.ui.activity.carw.myPhotoPickConfig
import com.tellebex.pdfys.ui.activity.file.FileActivity
import com.tellebex.pdfys.ui.activity.file.FileMoreActivity
import com.tellebex.pdfys.ui.activity.file.IMGCompressActivity
import com.tellebex.pdfys.ui.activity.file.Img2PdfActivity
import com.tellebex.pdfys.ui.activity.file.ImgShowActivity
import com.tellebex.pdfys.ui.activity.file.VideoCompressActivity
import com.tellebex.pdfys.ui.activity.login.LoginActivity
import com.tellebex.pdfys.ui.adapter.HomeFunctionAdapter
import com.tellebex.pdfys.ui.adapter.ImageBannerAdapter
import com.tellebex.pdfys.ui.view.AnimImageViewLoader
import com.tellebex.pdfys.utils.APKVersionCodeUtils
import com.tellebex.pdfys.utils.FileUtil
import com.tellebex.pdfys.utils.Logger
import com.tellebex.pdfys.utils.OkHttpUtils
import com.tellebex.pdfys.utils.SaveUtil
import com.tellebex.pdfys.utils.click
import com.tellebex.pdfys.utils.isNotNull
import java.io.File
import org.json.JSONObject

class Home1Fragment : BaseFragment() {

    private var rectAdapter1 = HomeFunctionAdapter()
    private var rectAdapter2 = HomeFunctionAdapter()
    private var rectAdapter3 = HomeFunctionAdapter()
    private val list1 = arrayListOf<HomeIndexBean>().apply {}
    private val list2 = arrayListOf<HomeIndexBean>().apply {}
    private val list3 = arrayListOf<HomeIndexBean>().apply {}
    /**
     * Notice lines for the vertical scroller; getHomePdf appends to it and only then calls
     * setNotice, which hands the list to the view.
     */
    var textList = arrayListOf<String>()
    /**
     * Assigned inside the picker callbacks just before each launch; being lateinit, it is read
     * only after one of those branches has set it.
     */
    private lateinit var intent: Intent
    private var num = 0
    /**
     * Path of the last picked file, overwritten for each item in both picker callbacks.
     */
    private var path = ""
    /**
     * Holds mixed types: the server's bnanner value on success, or the Int drawable id
     * R.drawable.home_top1 on a null body or an error; ImageBannerAdapter receives this list as it
     * is.
     */
    private var bannerList = mutableListOf<Any>()
    /**
     * Posts a JSON body with app_id and the build flavor as channel to ApiConfig.getHomePdf. The
     * reply lands in one of the two callbacks below, and each of them ends by binding the banner,
     * so both paths give it an adapter unless the view is already gone.
     */
    private fun getHomePdf() {
        val jsonObject = JSONObject()
        jsonObject.put("app_id", 353)
        jsonObject.put("channel", APKVersionCodeUtils.getFlavor())

        Logger.d("test", "getHomePdf++++++++++++++ json:${jsonObject}")

        OkHttpUtils.getInstance().postJson(
            ApiConfig.getHomePdf, jsonObject.toString(),
            object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "getHomePdf+++++++++++++++++ data:${data}")
                    // The page may have been left before the answer came; its view is gone then.
                    if (view == null) return
                    val fromJson = Gson().fromJson(data.toString(), HomePdfBean::class.java)

                    // A null parse or a missing data block takes the fallback: one local image, no
                    // grid items and no notice scroll.
                    if (fromJson != null && fromJson.data != null) {
                        bannerList.add(fromJson.data.bnanner)
                        // Serialises list1 back to JSON and reads it again as a HomeIndexBean, so
                        // Gson matches it by field names; only its index list reaches the grid
                        // adapter.
                        val json = Gson().toJson(fromJson.data.list1)
                        val fromJson2 = Gson().fromJson(json, HomeIndexBean::class.java)
                        rectAdapter1.setList(fromJson2.index)

                        // Runs from 0 to size-1; with an empty carmasg the range 0..-1 is empty,
                        // so textList gains nothing, yet setNotice still runs with whatever
                        // textList holds.
                        for (index in 0..fromJson.data.carmasg.size - 1) {
                            textList.add(fromJson.data.carmasg.get(index))
                        }
                        setNotice()
                    } else {
                        bannerList.add(R.drawable.home_top1)

                    }
                    // Ties the banner to the host activity's lifecycle and builds the adapter from
                    // bannerList as it stands at this moment.
                    requireView().findViewById<com.youth.banner.Banner<Any, ImageBannerAdapter>>(R.id.banner)
                        .addBannerLifecycleObserver(activity) //添加生命周期观察者
                        .setAdapter(ImageBannerAdapter(bannerList))
                        .setIndicator(CircleIndicator(activity))
                    // A banner tap ignores data and position: a stored token opens VipActivity,
                    // otherwise LoginActivity, the same rule the VIP buttons in initView use.
                    requireView().findViewById<com.youth.banner.Banner<Any, ImageBannerAdapter>>(R.id.banner)
                        ?.setOnBannerListener { data, position ->
                            if (SaveUtil.token.isNotNull) {
                                startActivity(Intent(activity, VipActivity::class.java))
                            } else {
                                startActivity(Intent(activity, LoginActivity::class.java))
                            }
                        }


                }

                override fun onError(meg: String?) {
                    Logger.d("test", "getHomePdf+++++++++++++ meg:${meg}")
                    if (view == null) return
                    // Mirrors the success fallback, so the banner still gets one local image after
                    // a failed request.
                    bannerList.add(R.drawable.home_top1)

                    requireView().findViewById<com.youth.banner.Banner<Any, ImageBannerAdapter>>(R.id.banner)
                        .addBannerLifecycleObserver(activity) //添加生命周期观察者
                        .setAdapter(ImageBannerAdapter(bannerList))
                        .setIndicator(CircleIndicator(activity))
                    requireView().findViewById<com.youth.banner.Banner<Any, ImageBannerAdapter>>(R.id.banner)
                        ?.setOnBannerListener { data, position ->
                            if (SaveUtil.token.isNotNull) {
                                startActivity(Intent(activity, VipActivity::class.java))
                            } else {
                                startActivity(Intent(activity, LoginActivity::class.java))
                            }
                        }
                }
            })

    }

    override fun initData() {

        // The network load is this fragment's only data step; grid items, banner and notice all
        // wait on its callbacks.
        getHomePdf()
    }

    /**
     * Looks up noticeTV five times and configures it. setTextList comes first so that
     * startAutoScroll, called last, has lines to cycle. 5000 and 300 are passed as the still time
     * and the animation time. The colour is resolved with the host cast to BaseActivity, so the
     * fragment must sit in a BaseActivity subclass.
     */
    private fun setNotice() {
        requireView().findViewById<com.paradoxie.autoscrolltextview.VerticalTextview>(R.id.noticeTV)
            .setTextList(textList)
        requireView().findViewById<com.paradoxie.autoscrolltextview.VerticalTextview>(R.id.noticeTV)
            .setText(13f, 2, ContextCompat.getColor(activity as BaseActivity, R.color.black))
        requireView().findViewById<com.paradoxie.autoscrolltextview.VerticalTextview>(R.id.noticeTV)
            .setTextStillTime(5000)
        requireView().findViewById<com.paradoxie.autoscrolltextview.VerticalTextview>(R.id.noticeTV)
            .setAnimTime(300)

        requireView().findViewById<com.paradoxie.autoscrolltextview.VerticalTextview>(R.id.noticeTV)
            .startAutoScroll()
    }


    /**
     * Each entry point here gates on SaveUtil.token passing isNotNull. Without a token a tap opens
     * LoginActivity and the label never reaches initClick, so no analytics event or sdkType is
     * recorded.
     */
    override fun initView() {

        requireView().findViewById<AnimImageViewLoader>(R.id.animation)
            .setBackgroundResource(R.drawable.home_animation)
        // Closing hides the whole animationLin block and also stops the frame animation, so it
        // does not keep running while hidden.
        requireView().findViewById<ImageView>(R.id.animationClose)
            .click {
                requireView().findViewById<LinearLayoutCompat>(R.id.animationLin)
                    .visibility = View.GONE
                requireView().findViewById<AnimImageViewLoader>(R.id.animation)
                    .stopAnimation()
            }
        requireView().findViewById<AnimImageViewLoader>(R.id.animation)
            .click {
                if (SaveUtil.token.isNotNull) {
                    startActivity(Intent(activity, VipActivity::class.java))
                } else {
                    startActivity(Intent(activity, LoginActivity::class.java))
                }
            }
        requireView().findViewById<ImageView>(R.id.go_vip)
            .click {
                if (SaveUtil.token.isNotNull) {
                    startActivity(Intent(activity, VipActivity::class.java))
                } else {
                    startActivity(Intent(activity, LoginActivity::class.java))
                }
            }
        // home_top3 to home_top6 send fixed labels that must match a branch in initClick exactly:
        // "PDF转Word" and "Word转PDF" land in FileMoreActivity, "图片转PDF" in the image picker, and
        // "Word转图片" in FileActivity with type word.
        requireView().findViewById<ImageView>(R.id.home_top3)
            .click {
                if (SaveUtil.token.isNotNull) {
                    initClick("PDF转Word")
                } else {
                    startActivity(Intent(activity, LoginActivity::class.java))
                }
            }
        requireView().findViewById<ImageView>(R.id.home_top4)
            .click {
                if (SaveUtil.token.isNotNull) {
                    initClick("Word转PDF")
                } else {
                    startActivity(Intent(activity, LoginActivity::class.java))
                }
            }
        requireView().findViewById<ImageView>(R.id.home_top5)
            .click {
                if (SaveUtil.token.isNotNull) {
                    initClick("图片转PDF")
                } else {
                    startActivity(Intent(activity, LoginActivity::class.java))
                }
            }
        requireView().findViewById<ImageView>(R.id.home_top6)
            .click {
                if (SaveUtil.token.isNotNull) {
                    initClick("Word转图片")
                } else {
                    startActivity(Intent(activity, LoginActivity::class.java))
                }
            }


        // A four-column grid bound to rectAdapter1, which stays empty until getHomePdf sets its
        // list.
        requireView().findViewById<RecyclerView>(R.id.rvList1).layoutManager =
            GridLayoutManager(activity, 4)
        requireView().findViewById<RecyclerView>(R.id.rvList1).adapter = rectAdapter1
        rectAdapter1.setOnItemClickListener(object :
            HomeFunctionAdapter.OnItemClickListener {
            // Only the data string is passed on; pos and item are unused, so the adapter's string
            // must equal one of initClick's labels for the tap to navigate anywhere.
            override fun onItemClick(pos: Int, item: HomeIndexBean.IndexBean, data: String) {
                if (SaveUtil.token.isNotNull) {
                    initClick(data)
                } else {
                    startActivity(Intent(activity, LoginActivity::class.java))
                }
            }

        })

    }

    /**
     * Records the label twice, as an analytics event named home_click and through
     * AppGlobals.setStatistics with the key img, then routes by exact label match. A label that
     * matches no branch opens nothing, but it still reaches the sdkType write at the end.
     */
    fun initClick(data: String) {
        val map = HashMap<String, String>()
        map["name"] = data
        MobclickAgent.onEvent(activity, "home_click", map)
        AppGlobals.setStatistics("img", data)
        when (data) {
            "PDF转图片", "PDF压缩", "PDF拆分", "PDF旋转", "PDF图片获取", "文档阅读", "PDF转CAD", "PDF转PPT", "PDF转TXT" -> {
                var intent1 = Intent(activity, FileActivity::class.java);
                intent1.putExtra("file", "pdf");
                startActivity(intent1)
            }

            "PPT转图片","PDF转Html","PDF转Word","PDF转Excel","Word转PDF","PPT转PDF" -> {

                // These six labels open FileMoreActivity with no extras.
                startActivity( Intent(activity, FileMoreActivity::class.java))
            }
            "视频压缩" -> {
                // The video tool asks only for all-files storage access. request returns at once,
                // so initClick goes on and sets sdkType before the user answers.
                XXPermissions.with(activity)
                        .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                        .request(object : OnPermissionCallback {
                            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                                // When allGranted is false, nothing happens here; the denial
                                // message comes from onDenied.
                                if (allGranted) {
                                    // Picker for videos only, with at most one item and no camera
                                    // tile.
                                    val photoPickConfig = myPhotoPickConfig.Builder(activity)
                                            .imageLoader(GlideImageLoader())
                                            .spanCount(myPhotoPickConfig.GRID_SPAN_COUNT)
                                            .pickMode(myPhotoPickConfig.MODE_PICK_MORE)
                                            .maxPickSize(1)
                                            .setMimeType(myPhotoPickConfig.MIME_TYPE_VIDEO)
                                            .showCamera(false)
                                            .clipCircle(false)
                                            .showOriginal(false)     // 是否显示原图
                                            .startCompression(false)  // 使用高质量图片加载

                                    // Each returned item starts VideoCompressActivity, with the
                                    // file's info serialised as JSON under file and isPhoto set to
                                    // true.
                                    photoPickConfig.setCallback {
                                        for (element in it.indices) {
                                            // Prefers cameraImagePath and falls back to
                                            // originalPath when it is null.
                                            path = it[element].cameraImagePath ?: it[element].originalPath

                                            intent = Intent(activity, VideoCompressActivity::class.java)
                                            intent.putExtra("file",Gson().toJson(FileUtil.getFileInfoFromFile(File(path))))
                                            intent.putExtra("isPhoto",true)
                                            startActivity(intent)


                                        }
                                    }.build()
                                }
                            }

                            override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                                // When the user chose not to be asked again, the system prompt can
                                // no longer appear, so after the toast the settings page for these
                                // permissions opens; otherwise only the toast shows.
                                if (doNotAskAgain) {
                                    PhotoPick.toast("请打开存储权限")
                                    // 如果是被拒绝的，就跳转到系统设置权限页面
                                    XXPermissions.startPermissionActivity(activity, permissions)
                                } else {
                                    PhotoPick.toast("请打开存储权限")
                                }
                            }
                        })

            }
            "图片转PDF", "图片压缩", "图片格式转换" -> {
                // Image tools also ask for CAMERA, because this picker shows a camera tile
                // (showCamera(true)).
                XXPermissions.with(activity)
                        .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                        .permission(Permission.CAMERA)
                        .request(object : OnPermissionCallback {
                            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                                if (allGranted) {
                                    val photoPickConfig = myPhotoPickConfig.Builder(activity)
                                            .imageLoader(GlideImageLoader())
                                            .spanCount(myPhotoPickConfig.GRID_SPAN_COUNT)
                                            .pickMode(myPhotoPickConfig.MODE_PICK_MORE)
                                            .maxPickSize(1)
                                            .setMimeType(myPhotoPickConfig.MIME_TYPE_IMAGE)
                                            .showCamera(true)
                                            .clipCircle(false)
                                            .showOriginal(false)     // 是否显示原图
                                            .startCompression(false)  // 使用高质量图片加载

                                    photoPickConfig.setCallback {
                                        for (element in it.indices) {
                                            path = it[element].cameraImagePath ?: it[element].originalPath

                                            // The outer branch admits only these three labels, so
                                            // one of them always assigns intent before it is read
                                            // below.
                                            when (data) {

                                                "图片格式转换" -> {
                                                    intent = Intent(activity, ImgShowActivity::class.java)
                                                }
                                                "图片转PDF" -> {
                                                    intent = Intent(activity, Img2PdfActivity::class.java)
                                                }
                                                "图片压缩" -> {
                                                    intent = Intent(activity, IMGCompressActivity::class.java)
                                                }
                                            }
                                            // Same extras as on the video path: the file info as
                                            // JSON and isPhoto set to true.
                                            intent.putExtra("file",Gson().toJson(FileUtil.getFileInfoFromFile(File(path))))
                                            intent.putExtra("isPhoto",true)
                                            startActivity(intent)

                                        }

                                    }.build()
                                }
                            }

                            override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                                if (doNotAskAgain) {
                                    PhotoPick.toast("请打开存储权限")
                                    // 如果是被拒绝的，就跳转到系统设置权限页面
                                    XXPermissions.startPermissionActivity(activity, permissions)
                                } else {
                                    PhotoPick.toast("请打开存储权限")
                                }
                            }
                        })

            }
            "Word压缩","Word转图片"->{
                // Both Word labels share type word; the exact label reaches later screens only
                // through SaveUtil.sdkType.
                var intent1 = Intent(activity, FileActivity::class.java);
                intent1.putExtra("file", "word");
                startActivity(intent1)
            }
            "CAD版本转换", "CAD转DWF", "CAD转图片", "CAD转PDF" -> {
                var intent1 = Intent(activity, FileActivity::class.java);
                intent1.putExtra("file", "cad");
                startActivity(intent1)
            }

            "电子书转TXT" -> {
                var intent1 = Intent(activity, FileActivity::class.java);
                intent1.putExtra("file", "book1");
                startActivity(intent1)
            }
            "电子书转Word" -> {
                var intent1 = Intent(activity, FileActivity::class.java);
                intent1.putExtra("file", "book2");
                startActivity(intent1)
            }
            "电子书转PDF" -> {
                var intent1 = Intent(activity, FileActivity::class.java);
                intent1.putExtra("file", "book3");
                startActivity(intent1)
            }
            "WPS转PDF" -> {
                var intent1 = Intent(activity, FileActivity::class.java);
                intent1.putExtra("file", "wps");
                startActivity(intent1)
            }
            "XPS转PDF" -> {
                var intent1 = Intent(activity, FileActivity::class.java);
                intent1.putExtra("file", "xps");
                startActivity(intent1)
            }
            "PPT压缩" -> {
                var intent1 = Intent(activity, FileActivity::class.java);
                intent1.putExtra("file", "ppt");
                startActivity(intent1)
            }
            "Excel转图片", "Excel转PDF" -> {
                var intent1 = Intent(activity, FileActivity::class.java);
                intent1.putExtra("file", "xls");
                startActivity(intent1)
            }
            "文件解压" -> {
                var intent1 = Intent(activity, FileActivity::class.java);
                intent1.putExtra("file", "zip");
                startActivity(intent1)
            }
            "TXT转PDF" -> {
                var intent1 = Intent(activity, FileActivity::class.java);
                intent1.putExtra("file", "txt");
                startActivity(intent1)
            }

        }

        // Written once the switch returns, for every label, matched or not.
        SaveUtil.sdkType = data
    }


    /**
     * Empty; initView and initData do this fragment's setup.
     */
    override fun start() {

    }

    /**
     * The layout must hold every id looked up here: banner, noticeTV, animation, animationLin,
     * animationClose, go_vip, home_top3 to home_top6 and rvList1. A missing one makes findViewById
     * return null, and the call on it then fails.
     */
    override fun layoutId(): Int {
        return R.layout.layout_home_1
    }


    companion object {
        /**
         * Plain factory with no arguments and no bundle.
         */
        fun newInstance(): Home1Fragment {
            return Home1Fragment()
        }
    }

}
