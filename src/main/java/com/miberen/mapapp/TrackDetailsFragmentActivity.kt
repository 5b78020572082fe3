/*
 * Shows one stored track in a swipeable pager: page 0 shows the whole track and each further page
 * shows one segment, each page being a TrackDetailsFragment built from the track id and an
 * optional segment index. onCreate reads the id from the intent, loads the track from
 * TrackDatabase, wires the adapter and a page listener that keeps the "n of total" header in step,
 * and may schedule a fake swipe. The hint is limited by hintShown, which survives recreation
 * through the saved bundle, and by a preference timestamp that allows at most one automatic run
 * per hour. A positive dialog answer with action code 4 deletes the track off the main thread and
 * then closes the screen.
 */
package com.miberen.mapapp

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.snackbar.Snackbar

import com.miberen.mapapp.dlg.AlertOptionsDialog
import com.miberen.mapapp.model.Poi
import com.miberen.mapapp.util.ActivityUtils
import com.miberen.mapapp.util.AppLog
import androidx.appcompat.app.AppCompatActivity

import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


/**
 * FragmentActivity to show the track's segments
 */
class TrackDetailsFragmentActivity : AppCompatActivity(), AlertOptionsDialog.OnAlertResultListener {

    private lateinit var root: View
    private lateinit var viewPager: ViewPager
    private lateinit var tvSegmentHeader: TextView
    private lateinit var adapter: SegmentPagerAdapter

    /**
     * -1 means no id was passed; onCreate stops early on it and onPositiveClick refuses to delete
     * with it.
     */
    private var trackId = -1L

    /**
     * Set once the hint animation has ended; onSaveInstanceState stores it so a recreated activity
     * does not run the automatic hint again.
     */
    private var hintShown: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.track_details_view_pager)

        root = findViewById(R.id.root)
        viewPager = findViewById(R.id.pager)
        tvSegmentHeader = findViewById(R.id.tv_segment_header)

        // A missing bundle or a missing key both give false, so a fresh start may still show the
        // hint.
        hintShown = savedInstanceState?.let {
            if (it.containsKey(KEY_HINT_SHOWN)) {
                savedInstanceState.getBoolean((KEY_HINT_SHOWN))
            } else {
                false
            }
        } ?: false

        // Without an id the header shows a message and onCreate returns before the adapter is
        // created, so adapter stays uninitialised.
        trackId = intent?.getLongExtra("trackId", -1L) ?: -1L
        if (trackId == -1L) {
            tvSegmentHeader.text = "no id given"
            return
        }

        // If the database has no such track, setup stops quietly and the pager is left without an
        // adapter.
        val trackInfo = TrackDatabase.getInstance(this).getTrack(trackId) ?: return

        adapter = SegmentPagerAdapter(supportFragmentManager, trackInfo)
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            // Page 0 is the whole track, so the header is hidden; on page n it shows n and the
            // total from trackInfo.iconId, e.g. page 2 of a track with 3 shows 2 and 3.
            override fun onPageSelected(position: Int) {
                if (position == 0) {
                    tvSegmentHeader.visibility = View.GONE
                } else {
                    tvSegmentHeader.text = getString(R.string.of_d_total, position, trackInfo.iconId)
                    tvSegmentHeader.visibility = View.VISIBLE
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })

        if (shouldShowHint(trackInfo)) {
            // Posted with a delay so the pager has been laid out and has a width before the
            // gesture is faked.
            viewPager.postDelayed({ animateSwipeHint() }, 1250L)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Replays the hint on request without checking shouldShowHint.
        return if (item.itemId == MENU_ID_SWIPE_HINT) {
            animateSwipeHint()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (hintShown) {
            outState.putBoolean(KEY_HINT_SHOWN, true)
        }
    }

    override fun onNegativeClick(actionCode: Int, returnData: Intent?) {
        // Not used
    }

    override fun onNeutralClick(actionCode: Int) {
        // Not used
    }

    override fun onDismissed(actionCode: Int) {
        // Not used
    }

    /**
     * Only action code 4 is handled; the other dialog callbacks do nothing.
     */
    override fun onPositiveClick(actionCode: Int, returnData: Intent?) {
        if (actionCode == 4) {
            if (trackId == -1L) {
                return
            }
            val trackMgr = TrackDatabase.getInstance(this)
            // The delete runs on the IO dispatcher (the store tells its listeners), then the screen closes.
            CoroutineScope(Dispatchers.Main).launch {
                withContext(Dispatchers.IO) {
                    trackMgr.deleteTracks(longArrayOf(trackId))
                }
                finish()
            }
        }
    }

    /**
     * Adapter for the ViewPager.
     *
     * The first page contains the whole track.
     * The following pages represent the track's segments.
     *
     * If no segments present the pager will contain one page.
     * The first page contains the whole track.
     */
    private class SegmentPagerAdapter(fm: FragmentManager, private val trackInfo: Poi) :
        FragmentStatePagerAdapter(fm) {

        /**
         * Position 0 carries only the track id; position p > 0 also carries segment index p - 1,
         * so page 1 shows segment 0.
         */
        override fun getItem(position: Int): Fragment {

            val b = Bundle()
            b.putLong("trackId", trackInfo.key)
            if (position > 0) {
                b.putInt("track.segment", position - 1)
            }
            val result = TrackDetailsFragment()
            result.arguments = b
            return result
        }

        /**
         * A count of 0 or 1 gives a single page with the whole track; n > 1 gives n + 1 pages,
         * e.g. 3 segments give 4 pages.
         */
        override fun getCount(): Int {
            val sc = max(trackInfo.iconId, 1)
            return if (sc > 1) sc + 1 else sc
        }
    }

    /**
     * True only if the hint has not run in this activity, the count from iconId is above 1, and
     * the stored last run is more than an hour old (1000 * 60 * 60 ms); a missing timestamp reads
     * as 0, so the first check passes.
     */
    private fun shouldShowHint(track: Poi): Boolean {
        if (!hintShown) {
            val segmentCount = track.iconId
            if (max(1, segmentCount) > 1) {
                val lastTsHintShowed = getPreferences(Context.MODE_PRIVATE).getLong(KEY_LAST_HINT_SHOW_TS, 0L)
                if (System.currentTimeMillis() - lastTsHintShowed > 1000L * 60 * 60) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Fakes a swipe gesture on the pager to hint that further pages exist.
     */
    private fun animateSwipeHint() {
        val screenWidth = viewPager.width
        val screenHeight = viewPager.height

        // With a 1080 px pager and hint_start_x of 100 px, the start is x 980 and finalX is 620;
        // the MOVE events then run x from 980 down to 980 - 620 = 360, one third of the width, at
        // half height.
        val finalXstart: Float = screenWidth.toFloat() - resources.getDimension(R.dimen.hint_start_x)
        val finalY = screenHeight / 2f
        val finalX: Float = finalXstart - screenWidth.toFloat() / 3

        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.repeatCount = 0
        animator.duration = 650L
        animator.interpolator = DecelerateInterpolator()
        // Start sends DOWN and end or cancel sends UP, bracketing the per-frame MOVE events so the
        // pager sees a complete drag; the UP is given the start x.
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {

                viewPager.dispatchTouchEvent(obtainMotionEvent(MotionEvent.ACTION_UP, finalXstart, finalY))
                // The snackbar's OK jumps to page 1, the first segment.
                Snackbar.make(root, R.string.tap_ok_to_view_next_segment, Snackbar.LENGTH_LONG)
                    .setAction(android.R.string.ok) {
                        viewPager.currentItem = 1
                    }
                    .show()

                hintShown = true
            }

            override fun onAnimationCancel(animation: Animator?) {
                viewPager.dispatchTouchEvent(obtainMotionEvent(MotionEvent.ACTION_UP, finalXstart, finalY))
            }

            override fun onAnimationStart(animation: Animator?) {
                viewPager.dispatchTouchEvent(obtainMotionEvent(MotionEvent.ACTION_DOWN, finalXstart, finalY))
            }
        })
        animator.addUpdateListener { valueAnimator ->
            if (!ActivityUtils.isActivityDestroyed(this@TrackDetailsFragmentActivity)) {
                try {
                    val progress = valueAnimator.animatedValue as Float
                    val x = finalXstart - finalX * progress
                    viewPager.dispatchTouchEvent(obtainMotionEvent(MotionEvent.ACTION_MOVE, x, finalY))
                } catch (ex: Exception) {
                    AppLog.logException(ex)
                }
            }
        }
        animator.start()

        // Stored as soon as the animation starts, also for replays from the menu, so the one-hour
        // gap in shouldShowHint counts from here.
        getPreferences(Context.MODE_PRIVATE).edit().putLong(KEY_LAST_HINT_SHOW_TS, System.currentTimeMillis()).apply()
    }

    private fun obtainMotionEvent(action: Int, x: Float, y: Float): MotionEvent {
        val now = System.currentTimeMillis()
        // Each event gets its own down time of now and an event time 100 ms later, with no meta
        // state.
        return MotionEvent.obtain(now, now + 100, action, x, y, 0)
    }

    companion object {
        private const val KEY_HINT_SHOWN = "segments_hint_shown"
        private const val KEY_LAST_HINT_SHOW_TS = "last_hint_show_ts"

        // menu item id that replays the swipe hint
        private const val MENU_ID_SWIPE_HINT = 1234
    }
}
