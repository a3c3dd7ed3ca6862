/*
 * Pager adapter whose pages are the fragments in the order addFragment received them; each
 * addition tells the pager that the count changed.
 */
package com.dordatec.charge.base

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter

/**
 *    desc   : ViewPager 的 Fragment 适配器; only the page in view is resumed.
 */
class BaseFragmentPagerAdapter<F : Fragment>(activity: FragmentActivity) :
    FragmentPagerAdapter(activity.supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    private val fragments = ArrayList<F>()

    fun addFragment(fragment: F) {
        fragments.add(fragment)
        notifyDataSetChanged()
    }

    /**
     * Position 0 is the first fragment added.
     */
    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size
}
