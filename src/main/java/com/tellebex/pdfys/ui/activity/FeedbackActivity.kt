/*
 * Screen for feedback text, a phone number and up to four pictures. initView takes its wording
 * from SaveUtil.examine: true gives a feedback screen, and false gives a refund appeal screen with
 * an extra service-time notice. Picture paths are kept in the picture list, which is shared with
 * FeedbackAdapter and grows through its addData. Tapping the slot just past the last picture asks
 * for storage and camera permissions and then opens a picker for the remaining slots. The submit
 * button checks both text fields, shows a toast for the mode and finishes the activity.
 */
package com.tellebex.pdfys.ui.activity

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.rain.crow.controller.PhotoPickConfig
import com.tellebex.pdfys.R
import com.tellebex.pdfys.base.BaseActivity
import com.tellebex.pdfys.ui.activity.carw.GlideImageLoader
import com.tellebex.pdfys.ui.activity.carw.myPhotoPickConfig
import com.tellebex.pdfys.ui.adapter.FeedbackAdapter
import com.tellebex.pdfys.utils.MyLayoutManager
import com.tellebex.pdfys.utils.SaveUtil
import com.tellebex.pdfys.utils.click
import com.tellebex.pdfys.utils.toast

class FeedbackActivity : BaseActivity() {
    private var type: String = ""
    /**
     * Shared with FeedbackAdapter; its size decides which tap opens the picker and how many more
     * pictures may be chosen.
     */
    val picture = arrayListOf<String>()
    var feedbackAdapter: FeedbackAdapter? = null
    override fun layoutId(): Int {
        return R.layout.activity_feedback
    }

    override fun initData() {

    }

    override fun start() {
    }

    override fun initView() {

        // The same flag chooses the submit toast below, so both places must agree on what true and
        // false mean.
        if (SaveUtil.examine) {
            setTop("意见反馈")
            findViewById<TextView>(R.id.imgTV).text = "添加图片更方便我们处理您的问题哦(选填)"
            findViewById<EditText>(R.id.editText).hint = "请输入您的反馈意见(字数500以内)！"

            findViewById<TextView>(R.id.serviceTV).visibility = View.GONE
        } else {
            setTop("申诉退款")
            findViewById<TextView>(R.id.imgTV).text = "申请退款上传支付截图或订单截图更方便我们处理您的问题哦(选填)"
            findViewById<EditText>(R.id.editText).hint = "请输入您的申诉问题(字数500以内)！"
            findViewById<TextView>(R.id.serviceTV).text = "客服会在3-7个工作日,处理您的问题"
            findViewById<TextView>(R.id.serviceTV).visibility = View.VISIBLE
        }
        val layoutManager = MyLayoutManager()
        layoutManager.isAutoMeasureEnabled = true
        findViewById<RecyclerView>(R.id.pictureList).layoutManager = layoutManager
        // The adapter gets the shared list and the number 4; the picker below also limits the
        // total to 4 with maxPickSize(4 - picture.size).
        feedbackAdapter = FeedbackAdapter(this, picture, 4)
        feedbackAdapter?.setOnItemClickListener(object : FeedbackAdapter.OnItemClickListener {
            override fun onClick(view: View?, position: Int) {
                // Permissions are asked for on every tap, before the position is checked, so
                // tapping an existing picture also leads to a permission request.
                XXPermissions.with(this@FeedbackActivity)
                    .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                    .permission(Permission.CAMERA)
                    .request(object : OnPermissionCallback {
                        override fun onGranted(permissions: List<String?>, all: Boolean) {
                            // Nothing happens unless every requested permission is granted; a
                            // partial grant is ignored.
                            if (all == true) {
                                // Only the slot at index picture.size opens the picker. For
                                // example, with 2 pictures, a tap at position 2 opens it and
                                // allows 4 - 2 = 2 more, while taps at 0 or 1 do nothing here.
                                if (picture.size == position) {
                                    //打开图库
                                    val builder = myPhotoPickConfig.Builder(this@FeedbackActivity)
                                        .imageLoader(GlideImageLoader()) //配置Glide.with加载
                                        .spanCount(PhotoPickConfig.GRID_SPAN_COUNT) //配置每列显示的图片数量
                                        .pickMode(PhotoPickConfig.MODE_PICK_MORE) //选择模式：单选 多选
                                        .maxPickSize(4 - picture.size) //选择图片最大数量
                                        .setMimeType(
                                            PhotoPickConfig.MIME_TYPE_IMAGE
                                        ) //图片选择类型 视频，图片，全部
                                        .showCamera(false) //是否显示拍照入口
                                        .clipCircle(false) //是否使用圆形剪切
                                        .showOriginal(false) //图片库是否显示原图按钮
                                        .startCompression(true) //启用压缩
                                    // Each chosen item's compressed path is added through addData
                                    // rather than picture.add, so the adapter handles the list
                                    // update itself.
                                    builder.setCallback { result ->
                                        for (i in 0 until result.size) {
                                            feedbackAdapter!!.addData(result[i].compressionPath)
                                        }
                                    }.build()
                                }
                            }
                        }

                        override fun onDenied(permissions: List<String?>, never: Boolean) {
                            // When never is true, the toast is followed by XXPermissions opening
                            // the permission settings page for the denied permissions; otherwise
                            // only the toast is shown.
                            if (never) {
                                toast(this@FeedbackActivity, "请打开存储和相机权限")
                                XXPermissions.startPermissionActivity(
                                    this@FeedbackActivity,
                                    permissions
                                )
                            } else {
                                toast(this@FeedbackActivity, "请打开存储和相机权限")
                            }
                        }
                    })

            }

        })
        findViewById<RecyclerView>(R.id.pictureList).adapter = feedbackAdapter
        findViewById<Button>(R.id.download).click {
            // The checks run in order and stop at the first empty field, so only one toast
            // appears.
            if (findViewById<EditText>(R.id.editText).getEditableText().isEmpty()) {
                toast(this, "请输入邮箱")
                return@click
            }
            if (findViewById<EditText>(R.id.phone_edit).getEditableText().isEmpty()) {
                toast(this, "请输入手机号")
                return@click
            }
            if (SaveUtil.examine) {
                toast(this, "谢谢你的反馈")
            } else {
                toast(this, "申诉成功")
            }

            // Closes the screen after the toast; nothing is kept once it finishes.
            finish()
        }

    }
}
