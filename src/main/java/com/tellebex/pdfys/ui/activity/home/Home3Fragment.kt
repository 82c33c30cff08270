/*
 * The all-functions tab. It fills a four-column grid with labels from the function_labels string
 * array, each with a null icon. A tap from a signed-in user is routed through
 * Home1Fragment.initClick with the label. Without a token, the tap opens LoginActivity instead.
 */
package com.tellebex.pdfys.ui.activity.home

import android.content.Intent
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tellebex.pdfys.Bean.HomeIndexBean
import com.tellebex.pdfys.R
import com.tellebex.pdfys.base.BaseFragment
import com.tellebex.pdfys.ui.activity.login.LoginActivity
import com.tellebex.pdfys.ui.adapter.HomeFunctionAdapter
import com.tellebex.pdfys.utils.SaveUtil
import com.tellebex.pdfys.utils.isNotNull

/** Every function label in one grid; a tap goes through the home page's routing. */
class Home3Fragment : BaseFragment() {
    /**
     * Created with the fragment and filled in initView, so recreating the view refills the same
     * adapter.
     */
    private val adapter = HomeFunctionAdapter()

    override fun layoutId() = R.layout.fragment_home_3

    override fun initView() {
        // Four columns; the number of rows follows from the number of labels.
        requireView().findViewById<RecyclerView>(R.id.rvAll).layoutManager = GridLayoutManager(activity, 4)
        requireView().findViewById<RecyclerView>(R.id.rvAll).adapter = adapter
        // Icons are null, so each tile shows only what HomeFunctionAdapter draws without an icon,
        // next to its label.
        adapter.setList(resources.getStringArray(R.array.function_labels).map { HomeIndexBean.IndexBean(it, null) })
        adapter.setOnItemClickListener(object : HomeFunctionAdapter.OnItemClickListener {
            override fun onItemClick(pos: Int, item: HomeIndexBean.IndexBean, data: String) {
                // Only checks that a token is stored; its validity is left to the screens further
                // down the route.
                if (SaveUtil.token.isNotNull) {
                    // Requires a Home1Fragment in the same parent FragmentManager; first() throws
                    // NoSuchElementException if none is present. data is the tile's label, so
                    // routing there works by label.
                    parentFragmentManager.fragments.filterIsInstance<Home1Fragment>().first().initClick(data)
                } else {
                    // After signing in, the user taps again; the original tap is not replayed.
                    startActivity(Intent(activity, LoginActivity::class.java))
                }
            }
        })
    }

    override fun initData() {
    }

    override fun start() {
    }

    companion object {
        fun newInstance() = Home3Fragment()
    }
}
