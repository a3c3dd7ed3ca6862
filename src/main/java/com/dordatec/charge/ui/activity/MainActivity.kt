/*
 * Hosts the app's three main tabs, which are a bottom navigation RecyclerView and a ViewPager
 * holding the map, scan and "my" fragments. initView builds the navigation items, and initData
 * then builds the pager, so a tapped navigation position is used directly as the pager index.
 * initData also passes the launch intent to onNewIntent, so the MMKV "is_just_login" flag is
 * checked at creation as well as on later intents.
 */
package com.dordatec.charge.ui.activity

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.dordatec.charge.R
import com.dordatec.charge.app.AppActivity
import com.dordatec.charge.app.AppConfig
import com.dordatec.charge.app.AppFragment
import com.dordatec.charge.base.BaseFragmentPagerAdapter
import com.dordatec.charge.ui.adapter.NavigationAdapter
import com.dordatec.charge.ui.fragment.MyFragment
import com.dordatec.charge.ui.fragment.ScanChargeFragment
import com.dordatec.charge.ui.fragment.StationMapFragment
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mmkv.MMKV

class MainActivity : AppActivity(), NavigationAdapter.OnNavigationListener {

    private var navigationAdapter: NavigationAdapter? = null
    private var pagerAdapter: BaseFragmentPagerAdapter<AppFragment<*>>? = null

    private val viewPager by lazy { findViewById<ViewPager>(R.id.vp_main_pager) }

    private val navigationView by lazy { findViewById<RecyclerView>(R.id.rv_main_navigation) }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun initView() {

        val context: Context = this

        // The order of these three items must match the order in which initData adds the
        // fragments, because onNavigationItemSelected passes the position straight to the pager.
        val navigationAdapter = NavigationAdapter(context)
        navigationAdapter.addItem(NavigationAdapter.MenuItem("找桩", ContextCompat.getDrawable(context, R.drawable.selector_main_pile)))
        navigationAdapter.addItem(NavigationAdapter.MenuItem("扫码充电", ContextCompat.getDrawable(context, R.drawable.selector_main_scan)))
        navigationAdapter.addItem(NavigationAdapter.MenuItem("我的", ContextCompat.getDrawable(context, R.drawable.selector_main_my)))
        navigationAdapter.setOnNavigationListener(this)

        navigationView?.adapter = navigationAdapter
        // The adapter is kept in a field so onNewIntent can update the selected item later.
        this.navigationAdapter = navigationAdapter
    }

    override fun initData() {

        // Crash reporting is started with the Bugly app id from AppConfig, and the third argument
        // is the library's debug flag.
        CrashReport.initCrashReport(this, AppConfig.getBuglyId(), true)

        val pagerAdapter = BaseFragmentPagerAdapter<AppFragment<*>>(this)
        pagerAdapter.addFragment(StationMapFragment.newInstance())
        pagerAdapter.addFragment(ScanChargeFragment.newInstance())
        pagerAdapter.addFragment(MyFragment.newInstance())

        viewPager?.adapter = pagerAdapter
        this.pagerAdapter = pagerAdapter

        // Passing the launch intent to onNewIntent means the just-logged-in check also runs when
        // the activity is first created.
        onNewIntent(intent)
    }

    /**
     * Positions 0 to 2 switch the pager and return true, and any other position returns false and
     * leaves the page unchanged.
     */
    override fun onNavigationItemSelected(position: Int): Boolean {
        when (position) {
            0, 1, 2 -> {
                viewPager?.apply {
                    currentItem = position
                }
                return true
            }
            else -> {
                return false
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {

        val kv = MMKV.defaultMMKV()

        // Right after login, jump to the "my" tab
        val justLogin = kv.decodeBool("is_just_login")
        // This method reads the flag without clearing it, so while it stays true every call jumps
        // to index 2.
        if (justLogin) {
            // The pager page and the navigation selection are set separately here so that both
            // show the third tab.
            viewPager?.currentItem = 2
            navigationAdapter?.setSelectedPosition(2)
        }

        super.onNewIntent(intent)
    }
}
