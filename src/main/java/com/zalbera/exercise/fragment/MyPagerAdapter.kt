/*
 * Serves a fixed list of fragments and their titles by index, and with
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page on screen is resumed.
 */
package com.zalbera.exercise.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import java.util.ArrayList

/**
 * vp画面卡片适配器类
 */
class MyPagerAdapter(
    fm: FragmentManager,
    private val fragments: ArrayList<Fragment>,
    private val titles: Array<String>
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        // titles needs an entry for every fragment index, or this throws.
        return titles[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
