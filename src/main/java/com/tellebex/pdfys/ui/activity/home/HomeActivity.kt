/*
 * Runs the app's four-page home screen: a ViewPager of fragments driven by a RadioGroup tab bar,
 * plus a toolbar whose visibility changes per tab. initView builds the page list and wires the
 * page and tab listeners, and initData sets up login-gated buttons and fetches an SDK token over
 * HTTP. Tab buttons and pages don't share indexes: radio children 0, 1, 3 and 4 map to pages 0 to
 * 3. The page-selected listener and the checked-change listener each translate between the two,
 * and each can set off the other. Activity results go on to the first page's fragment.
 */
package com.tellebex.pdfys.ui.activity.home

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toolbar
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.tellebex.pdfys.R
import com.tellebex.pdfys.Bean.SdkLoginBean
import com.tellebex.pdfys.base.BaseActivity
import com.tellebex.pdfys.constant.SdkApiConfig
import com.tellebex.pdfys.ui.activity.VipActivity
import com.tellebex.pdfys.ui.activity.login.LoginActivity
import com.tellebex.pdfys.ui.view.NoScrollViewPager
import com.tellebex.pdfys.utils.Logger
import com.tellebex.pdfys.utils.OkHttpUtils
import com.tellebex.pdfys.utils.SaveUtil
import com.tellebex.pdfys.utils.click
import com.tellebex.pdfys.utils.isNotNull
import org.json.JSONObject

class HomeActivity : BaseActivity() {
    private lateinit var mTabRadioGroup: RadioGroup            // 导航按钮组
    private lateinit var viewPager: ViewPager
    /**
     * Page order is home1, home3, home2, home4; its size sets both the adapter count and the
     * off-screen page limit.
     */
    private lateinit var fragments: ArrayList<Fragment>
    /**
     * These exact instances are what getItem hands to the adapter, so the pager shows the same
     * objects held here.
     */
    private var home1Fragment = Home1Fragment.newInstance()
    private var home3Fragment = Home3Fragment.newInstance()
    private var home2Fragment = Home2Fragment.newInstance()
    private var home4Fragment = Home4Fragment.newInstance()


    private var PERMISSION_STATUS = 0                       // 请求权限码
    /**
     * Index of the last page reported by onPageSelected.
     */
    private var pos = 0
    /**
     * Toolbar titles indexed by page position; onPageSelected reads it, so initView must fill it
     * before any page change.
     */
    private lateinit var titleList: List<String>
    private var permissionFlag = true

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun layoutId(): Int {
        return R.layout.activity_home
    }

    override fun initData() {
        Channel()
        findViewById<TextView>(R.id.toolbar_title).text = "首页"
        requestMember()
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(
            ContextCompat.getColor(
                this,
                R.color.white
            )
        );
        // The toolbar and its vip, settings and back buttons start hidden, matching tab 0, whose
        // tab branch also hides the toolbar.
        findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
        findViewById<ImageView>(R.id.go_vip).visibility=View.GONE
        findViewById<ImageView>(R.id.set_up).visibility=View.GONE
        findViewById<ImageButton>(R.id.toolbar_left_image_back).visibility = View.GONE

        // This handler and the two below check SaveUtil.token at click time, so a later login
        // takes effect at once; with no token the user goes to LoginActivity instead.
        findViewById<ImageView>(R.id.go_vip).click {
            if (SaveUtil.token.isNotNull)
                startActivity(Intent(this, VipActivity::class.java))
            else
                startActivity(Intent(this, LoginActivity::class.java))
        }
        findViewById<ImageView>(R.id.set_up).click {
            if (SaveUtil.token.isNotNull)
                startActivity(Intent(this, InformationActivity::class.java))
            else
                startActivity(Intent(this, LoginActivity::class.java))
        }
        findViewById<ImageView>(R.id.tab5_img).click {
            if (SaveUtil.token.isNotNull)
                startActivity(Intent(this, VipActivity::class.java))
            else
                startActivity(Intent(this, LoginActivity::class.java))
        }
        getSdkToken()
    }

    /**
     * Posts email and password as a JSON body to the SDK login endpoint, parses the reply into
     * SdkLoginBean and saves data.token through SaveUtil; onError does nothing, so any token saved
     * earlier stays in place.
     */
    private fun getSdkToken() {
        val params = JSONObject()
        params.put("email", "sdk-user@mail.example")
        params.put("password", "YOUR_SDK_PASSWORD")
        OkHttpUtils.getInstance().postJson(
            SdkApiConfig.getLoginToken(),
            params.toString(), object : OkHttpUtils.HttpCallBack {
                override fun onSuccess(data: JSONObject) {
                    Logger.d("test", "getSdkToken success")
                    var loginBean = Gson().fromJson(data.toString(), SdkLoginBean::class.java)
                    SaveUtil.setSdkToken(loginBean.data.token)
                }

                override fun onError(meg: String?) {
                }
            })
    }

    override fun start() {
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        //获取scheme，host，port，path等等
        val uri: Uri? = intent!!.data
        if (uri != null) {
            val host: String? = uri.host
            val path: String? = uri.path
            Log.d("HomeActivity", "initView:host ++++++++++${host}")
            Log.d("HomeActivity", "initView:path ++++++++++${path}")
        }
    }

    @SuppressLint("RestrictedApi")
    override fun initView() {
        titleList = mutableListOf<String>().also {
            it.add("首页")
            it.add("全部功能")
            it.add("文件库")
            it.add("我的")
        }
        // Same order as getItem, so index i here is the fragment shown on page i.
        fragments = arrayListOf<Fragment>().also {
            it.add(home1Fragment)
            it.add(home3Fragment)
            it.add(home2Fragment)
            it.add(home4Fragment)
        }

        // viewPager and the NoScrollViewPager lookup below use the same id, so both calls act on
        // one view.
        mTabRadioGroup = findViewById(R.id.tabs_rg)
        viewPager = findViewById(R.id.vp2_fragment)
        mTabRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener)
        findViewById<NoScrollViewPager>(R.id.vp2_fragment).setNoScroll(true)
        viewPager.adapter = MainPagerAdapter()
        // A limit equal to the page count keeps all four pages' fragments attached; together with
        // the empty destroyItem, no page is torn down on switching.
        viewPager.offscreenPageLimit = fragments.size
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            @SuppressLint("RestrictedApi")
            override fun onPageSelected(position: Int) {
                Log.d(TAG, "onPageSelected: ++++++++++$position")
                pos = position
                findViewById<TextView>(R.id.toolbar_title).text = titleList[position]
                // Skips radio child 2: page 2 checks child 3 and page 3 checks child 4, while
                // pages 0 and 1 check their own index. Checking a different button fires
                // mOnCheckedChangeListener, which sets the same page again and updates the
                // toolbar.
                when (position) {
                    2 -> (mTabRadioGroup.getChildAt(3) as RadioButton).isChecked = true
                    3 -> (mTabRadioGroup.getChildAt(4) as RadioButton).isChecked = true
                    else -> (mTabRadioGroup.getChildAt(position) as RadioButton).isChecked = true
                }
            }
        })
    }

    private val mPageChangeListener = object : ViewPager.OnPageChangeListener {

        override fun onPageScrollStateChanged(state: Int) {

        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        @SuppressLint("RestrictedApi")
        override fun onPageSelected(position: Int) {
            pos = position
            findViewById<TextView>(R.id.toolbar_title).text = titleList[position]
            when (position) {
                2 -> (mTabRadioGroup.getChildAt(3) as RadioButton).isChecked = true
                3 -> (mTabRadioGroup.getChildAt(4) as RadioButton).isChecked = true
                else -> (mTabRadioGroup.getChildAt(position) as RadioButton).isChecked = true
            }
        }
    }
    override fun onDestroy() {
        super.onDestroy()
       viewPager.removeOnPageChangeListener(mPageChangeListener)
    }
    /**
     * Example: setTab(3) shows page 3 and checks child 4; the group listener then sets page 3
     * again and hides the toolbar.
     */
    fun setTab(position: Int) {
        // Pages 2 and 3 sit at children 3 and 4, past the hidden child 2, as in onPageSelected.
        viewPager.setCurrentItem(position);
        (mTabRadioGroup.getChildAt(if (position >= 2) position + 1 else position) as RadioButton).isChecked = true
    }
    @SuppressLint("RestrictedApi")
    private val mOnCheckedChangeListener =
        RadioGroup.OnCheckedChangeListener { group, checkedId ->
            if (group.childCount > 0) {
                var n = 0
                while (n < group.childCount) {
                    if (group.getChildAt(n).id == checkedId) {
                        Log.d(TAG, "+++++++++++++++:+ $n")
                        when (n) {
                            0 -> {
                                viewPager.currentItem = n
                                findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
                            }
                            1 -> {
                                viewPager.currentItem = n
                                // Only tab 1 shows the toolbar, white and without the vip and
                                // settings buttons; every other branch hides it.
                                findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
                                findViewById<ImageView>(R.id.go_vip).visibility = View.GONE
                                findViewById<ImageView>(R.id.set_up).visibility = View.GONE
                                findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(
                                    ContextCompat.getColor(
                                        this,
                                        R.color.white
                                    )
                                );
                            }
                            /**隐藏2**/
                            3 ->{
                                viewPager.currentItem = 2
                                findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
                            }
                            4 -> {
                                viewPager.currentItem = 3
                                findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
                            }
                        }
                        // Stops the scan at the first child with the matching id.
                        break
                    }
                    n++
                }
            }
        }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, for example after coming back from VipActivity,
        // LoginActivity or InformationActivity.
        requestMember()
        Channel()
    }


    /**
     * Uses the activity's supportFragmentManager and reads the fragment fields directly, so it
     * must be created after those fields exist.
     */
    inner class MainPagerAdapter : FragmentPagerAdapter(supportFragmentManager) {
        override fun getCount(): Int {
            return fragments.size
        }

        /**
         * Positions 0 to 3 follow the fragments list; any other position falls back to
         * home1Fragment.
         */
        override fun getItem(position: Int): Fragment {
            Log.d(TAG, "position+++++++++++++++:+ $position")
            return when (position) {
                0 -> home1Fragment
                1 -> home3Fragment
                2 -> home2Fragment
                3 -> home4Fragment
                else -> {
                    home1Fragment
                }
            }
        }

        /**
         * Leaving out the super call keeps each fragment attached even when the pager would drop
         * it.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // 保留页面，不调用父类销毁
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only home1Fragment gets the forwarded result; the other three pages receive nothing from
        // here.
        home1Fragment.onActivityResult(requestCode, resultCode, data);
    }

}
