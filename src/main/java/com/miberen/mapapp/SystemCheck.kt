/*
 * Models one entry of the system check screen: SystemCheck is what the grid reads, and
 * BaseSystemCheck holds the state behind it. check runs performCheck synchronously, marks the run
 * as pending while it runs and stores the status. label, isOk, iconRes and resultText then derive
 * what the cell shows from that status, the running flag and the detail the subclass set. The
 * fields are volatile so another thread can read this state while a check runs.
 */
package com.miberen.mapapp

import android.content.Context
import androidx.fragment.app.FragmentActivity
import java.io.File

/**
 * One check of the system check screen: it runs against the device and its grid cell shows the
 * label, the result text and an ok/failed icon.
 */
abstract class SystemCheck {

    enum class Status { Ok, Warn, Error }

    /** Runs the check on the calling thread and keeps its status. */
    abstract fun check(activity: FragmentActivity): Status

    abstract fun label(ctx: Context): CharSequence

    /** True while the result is pending: before the first run and while a run is in progress. */
    abstract fun isPending(): Boolean

    abstract fun isOk(): Boolean

    abstract fun iconRes(ok: Boolean): Int

    abstract fun resultText(ctx: Context): CharSequence
}

/**
 * A text of a check (its title or its result detail), with an optional English form.
 */
class Detail(val text: String, val englishText: String? = null)

/**
 * Base of the checks: keeps the title, the running text shown while the check runs, the last
 * status and the detail the check sets.
 */
abstract class BaseSystemCheck(
    ctx: Context,
    private val titleDetail: Detail,
    private val runningText: String? = null
) : SystemCheck() {

    @Volatile
    private var status: SystemCheck.Status? = null

    /**
     * Starts as true, so a check that has never run is shown as pending with its running text.
     */
    @Volatile
    private var running = true

    @Volatile
    private var resultDetail: Detail? = null

    protected abstract fun performCheck(activity: FragmentActivity): SystemCheck.Status

    /** Opens the screen (or dialog) where a failed check can be fixed; none by default. */
    open fun openFixScreen(ctx: FragmentActivity, cacheRootDir: File) {
    }

    fun title(): Detail = titleDetail

    fun detail(): Detail? = resultDetail

    protected fun setDetail(detail: Detail) {
        resultDetail = detail
    }

    override fun check(activity: FragmentActivity): SystemCheck.Status {
        // If performCheck throws, running stays true and the previous status is kept, so the cell
        // keeps showing the check as pending.
        running = true
        val res = performCheck(activity)
        status = res
        running = false
        return res
    }

    override fun label(ctx: Context): CharSequence =
        if (running && runningText != null) runningText else titleDetail.text

    override fun isPending(): Boolean = running

    /**
     * A warning still counts as ok, while a null status (never run) and Error do not.
     */
    override fun isOk(): Boolean = status == SystemCheck.Status.Ok || status == SystemCheck.Status.Warn

    override fun iconRes(ok: Boolean): Int =
        if (ok) R.drawable.ic_listitem_check_on else R.drawable.ic_warning_orange_16dp

    override fun resultText(ctx: Context): CharSequence =
        resultDetail?.text ?: ctx.getString(if (isOk()) R.string.successful else R.string.error_occurred)
}
