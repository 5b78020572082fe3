/*
 * Provides the drawer content: a two-tab ViewPager with one layer list per map slot, plus a hint
 * banner. The activity calls selectPage to jump to a tab, which hides the hint, or showHint to
 * show it. A page change made by the user fades the hint out, but only between onResume and
 * onPause, since the page listener is attached only in that span. Every method that uses the views
 * assumes onViewCreated has already set the lateinit fields.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

class CompareMapsSelectMapsTabsFragment : Fragment(), ViewPager.OnPageChangeListener {
    private lateinit var pagerAdapter: MapTabsPagerAdapter
    private lateinit var viewPager: ViewPager
    private lateinit var hintView: TextView

    /**
     * A null or blank hint hides the banner, and the text is only replaced when it will be shown.
     */
    fun showHint(hint: String?) {
        val vis: Int
        if (hint.isNullOrBlank()) {
            vis = View.GONE
        } else {
            vis = View.VISIBLE
            hintView.text = hint
        }
        hintView.visibility = vis
    }

    fun selectPage(pageIdx: Int) {
        // If the page actually changes while the listener is attached, this also fires
        // onPageSelected and starts the fade.
        viewPager.currentItem = pageIdx
        hintView.visibility = View.GONE
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.compare_maps_select_maps_tabs_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The child fragment manager makes the tab fragments belong to this fragment rather than
        // to the activity.
        pagerAdapter = MapTabsPagerAdapter(childFragmentManager)

        viewPager = view.findViewById(R.id.pager)
        viewPager.adapter = pagerAdapter

        hintView = view.findViewById(R.id.tv_hint)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    override fun onPageSelected(position: Int) {
        // Any selected page fades the hint, whether the change came from a swipe or from code.
        ViewAnimations.fadeOut(requireContext(), hintView)
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPause() {
        super.onPause()
        // The listener is removed while paused, so page changes then leave the hint as it is.
        viewPager.removeOnPageChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        viewPager.addOnPageChangeListener(this)
    }

    /**
     * Only the visible tab is resumed, while the others stay at most started.
     */
    @SuppressLint("WrongConstant")
    inner class MapTabsPagerAdapter(
        fm: FragmentManager
    ) : FragmentStatePagerAdapter(
        fm,
        FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
    ) {

        override fun getCount(): Int {
            // Fixed at two tabs, one for the base map and one for the compare map.
            return 2
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Titles count from 1, so position 0 shows "Map #1".
            return "Map #${position + 1}"
        }

        override fun getItem(position: Int): Fragment {
            val fragment = GroupsTabFragment()
            val hostActivity = activity
            // Arguments are set only when hosted by CompareMapsActivity; otherwise the list
            // fragment gets none. Map view id 0 is the base map and 1 the compare map.
            if (hostActivity is CompareMapsActivity) {
                val mapView = hostActivity.mapView
                val baseLayerId = mapView.tileCache?.id
                val overlayLayerId = mapView.tiledOverlayTileCache?.id
                val args = Bundle()
                when (position) {
                    0 -> {
                        args.putInt("mapview_id", 0)
                    }
                    1 -> {
                        args.putInt("mapview_id", 1)
                    }
                }
                // Any position other than 0 or 1 would get an empty bundle.
                fragment.arguments = args
            }
            return fragment
        }
    }
}
