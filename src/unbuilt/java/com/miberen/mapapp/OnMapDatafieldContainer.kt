/*
 * Lays out a row or column of equally weighted info panels and keeps their contents refreshed once
 * a second through a main-looper handler. attach must run first: it creates the
 * DatafieldController, or swaps in a presenter when the navigation mode changes, hands over the
 * tracking service binder and starts the refresh loop. Tapping a panel opens a popup menu whose
 * choices are handled in onMenuItemSelected. Those choices use the activity and controller with
 * !!, so they rely on attach having run. show and hide delegate to MapInfoHelper and keep the
 * shown flag in step.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.ViewCompat
import com.miberen.mapapp.MapNavigation.NavigationMode
import com.miberen.mapapp.util.MapInfoHelper
import dialogs.SelectDialogFragment
import utils.DialogHelper
import utils.DisplayHelper

class OnMapDatafieldContainer(context: Context, attr: AttributeSet) : LinearLayout(context, attr), View.OnClickListener {

    /**
     * This is the same count createLayoutSpec gives the companion: 6 or 5 panels in landscape and
     * 4 or 3 in portrait, with the larger number on large screens.
     */
    private val columnCount = createLayoutSpec(context).count
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // This tests the lowest bit of what; the code only ever sends 1. Each tick reposts
            // itself after 1000 ms, so the loop runs until message 1 is removed.
            if ((msg.what and 0x01) == 1) {
                datafieldController?.updateDatafields()
                sendEmptyMessageDelayed(1, 1000L)
            }
        }
    }

    var datafieldController: DatafieldController? = null
        private set

    private val views = ArrayList<View>()
    private var activity: AppCompatActivity? = null
    private var selectedIndex: Int = 0

    internal var positionInfo: MapInfoHelper.PositionInfo? = null
    private var mode: NavigationMode = NavigationMode.Undefined

    var shown: Boolean = false
        private set

    init {
        val res = this.resources
        val landscape = res.getBoolean(R.bool.is_landscape)

        // In landscape the panels stack in a column, and in portrait they line up in a row.
        orientation = if (landscape) VERTICAL else HORIZONTAL
        // With weightSum equal to the count and each panel weighted 1, every panel gets the same
        // share, for example a third each with 3 panels.
        weightSum = columnCount.toFloat()

        val dist = res.getDimensionPixelOffset(R.dimen.datafield_spacing)

        for (i in 0 until columnCount) {
            val v = inflate(getContext(), R.layout.miberen_info_panel, null)
            v.id = ViewCompat.generateViewId()
            val lp = if (landscape) {
                LayoutParams(LayoutParams.MATCH_PARENT, 0).apply {
                    // The first panel has no leading margin, so dist appears only between panels
                    // plus once along the outer edge.
                    topMargin = if (i == 0) 0 else dist
                    bottomMargin = 0
                    leftMargin = 0
                    rightMargin = dist
                }
            } else {
                LayoutParams(0, LayoutParams.MATCH_PARENT).apply {
                    topMargin = 0
                    bottomMargin = dist
                    leftMargin = if (i == 0) 0 else dist
                    rightMargin = 0
                }
            }
            lp.weight = 1f
            addView(v, lp)
            views.add(v)
        }
    }

    fun attach(activity: AppCompatActivity, trkSvcBinder: TrackingService.TrackingServiceBinder, navMode: NavigationMode) {
        this.activity = activity

        val curCtrl = datafieldController
        if (curCtrl == null) {
            val presenter = createController(navMode)
            val ctx = context
            datafieldController =
                DatafieldController(ctx, activity.layoutInflater, presenter, this)
        } else {
            // mode starts as Undefined, so the first attach always builds a new controller. Later
            // calls replace the presenter only when the mode differs.
            if (mode != navMode) {
                curCtrl?.setPresenter(createController(navMode))
            }
        }
        mode = navMode

        datafieldController?.setServiceBinder(trkSvcBinder)

        // The pending tick is removed before a new one is sent, so repeated attach calls never run
        // two update loops at once.
        handler.removeMessages(1)
        handler.sendEmptyMessage(1)
    }

    override fun onClick(v: View) {
        // The listener sits on a child of a panel, so the panel is found through its parent.
        val view = v.parent as View

        selectedIndex = datafieldController!!.indexOfDatafield(view)

        // popup menu with the actions for the clicked datafield
        val popup = PopupMenu(context, v)
        popup.setOnMenuItemClickListener { item -> onMenuItemSelected(this@OnMapDatafieldContainer, popup, item) }
        val menu = popup.menu

        // Item ids are 1 select, 2 reset, 4 reset values, 3 reload and 5 hide. All have order 0,
        // so they appear in insertion order.
        menu.add(0, 1, 0, TextResolver.withSuffix(context, R.string.select_datafield, "…"))

        datafieldController?.let {
            if (it.isResetable(selectedIndex)) {
                menu.add(0, 2, 0, R.string.reset_datafield)
            }
        }

        menu.add(0, 4, 0, R.string.reset_values)
        menu.add(0, 3, 0, R.string.reload_datafields)
        menu.add(0, 5, 0, R.string.hide)

        popup.show()
    }

    override fun setVisibility(visibility: Int) {
        when (visibility) {
            // Only GONE stops the loop. Making the view visible again does not restart it;
            // startUpdates or attach must do that.
            View.GONE -> {
                handler.removeMessages(1)
            }
        }
        super.setVisibility(visibility)
    }

    /**
     * Shows the datafields and marks them as shown.
     */
    fun show() {
        val pi = positionInfo
        if (pi == null) {
            MapInfoHelper.show(context, this)
        } else {
            MapInfoHelper.showAt(context, this, pi)
        }
        shown = true
    }

    /**
     * Hides the datafields and marks them as not shown.
     */
    fun hide() {
        val pi = positionInfo
        if (pi == null) {
            MapInfoHelper.hide(context, this)
        } else {
            MapInfoHelper.hideAt(context, this, pi)
        }
        shown = false
    }

    /**
     * Tells if the view is visible and shown. Note that the view can be shown
     * but not visible; so both conditions are evaluated here.
     */
    fun isVisibleShown(): Boolean {
        return (visibility == View.VISIBLE && shown)
    }

    private fun showSelectionDialog() {
        // Only resettable indices are offered, and labels and values stay parallel. With ids [a,
        // b, c] where index 1 is not resettable, the arrays become [label(a), label(c)] and [a,
        // c].
        val unitIds = datafieldController!!.getDatafieldIds()
        val labelList = ArrayList<String>()
        val intList = mutableListOf<Int>().apply {
            unitIds.forEachIndexed { index, unitId ->
                if (datafieldController!!.isResetable(index)) {
                    this += unitId
                    labelList += DatafieldController.getLabel(context, unitId)
                }
            }
        }
        val titlesArr = labelList.toTypedArray()
        val valuesIntArr = intList.toIntArray()
        val df = SelectDialogFragment()
        df.arguments = Bundle().apply {
            putString("title", activity!!.getString(R.string.reset))
            putString("bt.pos.txt", activity!!.getString(R.string.reset))
            putStringArray("slct.arr", titlesArr)
            putIntArray("slct.retvals.arr", valuesIntArr)
            putInt("action", 4)
        }

        DialogHelper.showDialog(activity, df)
    }

    private fun createController(mode: NavigationMode): DatafieldsPresenter {
        val ctx = context
        // Undefined and any other unlisted mode fall back to DefaultPresenter. Every presenter
        // gets the same panel list.
        return when (mode) {
            NavigationMode.Goto -> DatafieldsPresenter.GotoPresenter(ctx, views)
            NavigationMode.Route -> DatafieldsPresenter.RoutePresenter(ctx, views)
            NavigationMode.LocateMe -> DatafieldsPresenter.LocatePresenter(ctx, views)
            else -> DatafieldsPresenter.DefaultPresenter(ctx, views)
        }
    }

    /**
     * Starts the periodic updates of the datafields.
     */
    fun startUpdates() {
        handler.removeMessages(1)
        handler.sendEmptyMessage(1)
    }

    fun stopUpdates() {
        handler.removeMessages(1)
        // This stops the handler loop and also any updates the controller runs on its own.
        datafieldController?.stopUpdates()
    }

    private fun onMenuItemSelected(
        container: OnMapDatafieldContainer,
        popup: PopupMenu,
        item: MenuItem
    ): Boolean {
        when (item.itemId) {
            1 -> {
                PopupActions.selectDatafieldController(activity = container.activity!!,
                    dataFieldController = container.datafieldController!!,
                    datafieldIndex = container.selectedIndex,
                    actionId = 2310)
                return true
            }
            2 -> {
                val c = container.datafieldController!!
                c.resetDatafield(container.selectedIndex)
                return true
            }
            3 -> {
                // The loop is halted while reloading and then restarted with an immediate tick, so
                // fresh values appear at once instead of up to a second later.
                popup.dismiss()
                container.handler.removeMessages(1)

                val cntrl = container.datafieldController!!
                cntrl.reloadDatafields()

                container.handler.sendEmptyMessage(1)
                return true
            }
            4 -> {
                container.showSelectionDialog()
                return true
            }
            5 -> {
                // Hiding stops the refresh loop first, and it stays stopped until startUpdates or
                // attach is called.
                container.handler.removeMessages(1)
                container.hide()
                return true
            }
        }

        // Returning false for an unknown id leaves the event unhandled by this listener.
        return false
    }

    companion object {

        fun createLayoutSpec(ctx: Context): LayoutSpec {
            val res = ctx.resources
            return LayoutSpec().apply {
                landscape = res.getBoolean(R.bool.is_landscape)
                val largeScreen = res.getBoolean(R.bool.is_large_screen)

                // The width is the display width in pixels.
                val dispX = DisplayHelper.getDisplaySize(ctx).x
                if (landscape) {
                    count = if (largeScreen) 6 else 5
                    // In landscape the size is a sixth of the width regardless of screen size and
                    // is not scaled: 1920 gives 320.
                    size = (dispX / 6f).toInt()
                } else {
                    count = if (largeScreen) 4 else 3
                    size = (dispX / if (largeScreen) 6f else 4f).toInt()
                    // In portrait the width is divided by 4, or by 6 on large screens, then scaled
                    // by 0.75. For example, 1080 gives 270 and then 202, or 180 and then 135 on a
                    // large screen.
                    size = (size * 0.75f).toInt()
                }
            }
        }
    }

    /**
     * Result of createLayoutSpec. The container reads only count from it.
     */
    class LayoutSpec {
        var size: Int = 0
        var count: Int = 0
        var landscape: Boolean = false
    }
}
