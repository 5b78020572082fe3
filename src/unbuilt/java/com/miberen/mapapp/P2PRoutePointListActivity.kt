/*
 * Shows the points of one stored route as a reorderable list and lets the user rename, delete,
 * append, move and reverse them, each through an undo/redo history. The route and its points are
 * loaded in onCreate from the "route_id" extra and numbered 1-based in the "rp.pos" extra. User
 * actions from the context menu, the options menu, list drag-and-drop and the waypoint picker
 * result are each wrapped in an operation object and pushed onto the UndoContext. Each operation
 * changes the point list through the adapter or directly, then refreshes the list and usually
 * starts a background task that recomputes and shows the route length.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.miberen.mapapp.ui.TouchInterceptor
import utils.CollectionUtils
import common.DialogHelper
import common.DistanceUnits
import common.Operation
import common.ProgressHelper
import common.TileMath
import common.UndoContext
import dialog.InputDialogFragment
import manager.RouteManager
import manager.WaypointManager
import model.GeoPoint
import model.Route

/**
 * Activity for editing a single route's point list; it listens for undo-state changes to refresh
 * points and the menu, and for text entered in the rename dialog.
 */
@SuppressLint("NewApi")
class P2PRoutePointListActivity : BaseLayerActivity(), UndoContext.Listener,
    InputDialogFragment.Listener {
    /**
     * The route of this activity.
     */
    private var route: Route? = null

    /**
     * Hold a reference to the list view.
     */
    private lateinit var listView: ListView

    /**
     * A TextView component to display the current route length.
     */
    private lateinit var routeLengthView: TextView

    /**
     * Points of the loaded route; stays null when no "route_id" was passed, in which case no
     * adapter is created either.
     */
    private var routePoints: ArrayList<GeoPoint>? = null

    /**
     * List adapter built over routePoints; operations change the list through it so that add,
     * remove and insert reach the view.
     */
    private var adapter: RoutePointListAdapter? = null

    /**
     * Compute the routes' length in a background task.
     */
    private var routeLengthTask: RouteLengthTask? = null

    /**
     * Records the user's actions performed on the route point list.
     */
    private lateinit var undoContext: UndoContext

    /**
     * Point chosen for renaming from the context menu, kept until the dialog result comes back in
     * onInputEntered.
     */
    private var selectedPoint: GeoPoint? = null

    /**
     * Dragging a row to a new index records an undoable move.
     */
    private val dropListener =
        TouchInterceptor.DropListener { start, stop -> recordMove(start, stop) }

    /**
     * Removing a row by gesture only shows a toast; it does not change the route.
     */
    private val removeListener =
        TouchInterceptor.RemoveListener { which -> showRemoveToast(which) }

    /**
     * Refresh the length of the current/edit route.
     */
    private fun refreshRouteLength() {
        // Only a task that has already set isRunning in doInBackground gets cancelled; the new
        // task is started whether or not an older one was cancelled.
        with(routeLengthTask) {
            if (this != null && isRunning) cancel(true)
        }
        routeLengthTask = RouteLengthTask().apply { execute() }
    }

    /**
     * Record a renaming of the given point.
     *
     * @param point The point to rename.
     * @param newName The new point name.
     */
    private fun recordRename(point: GeoPoint, newName: String) {
        undoContext.push(RenamePointOperation(point, newName))
    }

    /**
     * @param point The point to return the display name for.
     * @return The display name (label or position)
     */
    private fun getDisplayName(point: GeoPoint): String =
        point.getExtra("label") ?: getPositionText(point)

    /**
     * @param point The point to return the position text for.
     * @return The position text.
     */
    private fun getPositionText(point: GeoPoint): String = point.getExtra("rp.pos") ?: "--"

    /**
     * Record a moving action of a point of the current route.
     *
     * @param start The start position.
     * @param stop The stop position.
     */
    private fun recordMove(start: Int, stop: Int) {
        // Dropping a row back on its own index is not recorded, so no empty move enters the undo
        // history.
        if (start == stop) {
            return
        }

        undoContext.push(MovePointOperation(start, stop))
    }

    /**
     * Show a toast for the removal of the element at the given index.
     *
     * @param which The index of the element.
     */
    private fun showRemoveToast(which: Int) {
        Toast.makeText(this, "Remove element $which", Toast.LENGTH_SHORT).show()
    }

    /**
     * Reloads the list from the undo context's points and rebuilds the options menu, so undo/redo
     * enabling and titles follow the history.
     */
    override fun onUndoStateChanged() {
        setRoutePoints(undoContext.points)
        invalidateOptionsMenu()
    }

    override fun onInputEntered(action: Int, input: String, ids: LongArray?, flags: Bundle?) {
        // 169 is the action code put into the rename dialog's arguments in onContextItemSelected;
        // any other action is ignored.
        when (action) {
            /* rename point */
            169 -> selectedPoint?.let {
                recordRename(it, input)
            }
        }
    }

    /**
     * Writes the route and its current point order through RouteManager, then closes the activity;
     * it needs both route and routePoints loaded.
     */
    override fun onSaveRoute() {
        val routeManager = RouteManager.get(this)
        routeManager.saveRoute(route!!, routePoints!!)
        Toast.makeText(this, StringRes.route_saved, Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            REQ_CODE_WPT_LIST -> {
                // New points are numbered after the existing ones, for example with 3 points and 2
                // picked waypoints they get positions 4 and 5.
                var pos = (routePoints?.size ?: 0) + 1
                val wpm = WaypointManager.get(this)

                val ids: LongArray? = data?.getLongArrayExtra("wps_ids")
                if (ids != null && ids.isNotEmpty()) {
                    // All picked waypoints go into one composite so a single undo removes the
                    // whole batch.
                    val compOp = CompositeOperation()
                    wpm.getWaypoints(ids)!!.forEach {
                        val p: GeoPoint = it.toGeoPoint()
                        p.setExtra("label", it.name)
                        p.setExtra("rp.pos", pos.toString())
                        compOp.add(AddPointOperation(p))
                        pos++
                    }
                    // Pushes the composite only when it holds at least one point.
                    if (!compOp.isEmpty()) {
                        undoContext.push(compOp)
                    }
                }
            }
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        // The menu info gives the long-pressed row, whose point is read from the adapter.
        val acmi = item.menuInfo as AdapterView.AdapterContextMenuInfo
        val routePoint = adapter?.getItem(acmi.position)

        when (item.itemId) {
            /* rename point */
            1 -> {
                selectedPoint = routePoint
                val inputDlg = InputDialogFragment()
                inputDlg.arguments = Bundle().apply {
                    // The dialog is prefilled with the current label, or the position text when
                    // the point has no label.
                    putString("name.sug", getDisplayName(selectedPoint!!))
                    putString("title", getString(StringRes.rename))
                    putInt("action", 169)
                }
                DialogHelper.show(this, inputDlg)
                return true
            }
            /* delete point */
            0 -> {
                // Only offered when the list has more than two points, see onCreateContextMenu.
                undoContext.push(DeletePointOperation(routePoint!!))
                return true
            }
            else -> return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ProgressHelper.setActive(this, true)

        setContentView(LayoutRes.route_point_list_activity)

        listView = findViewById(android.R.id.list)

        val tvRouteName = findViewById<TextView>(IdRes.route_name)
        routeLengthView = findViewById(IdRes.route_length)

        // -1 means no route id was passed; then the list, name and length stay empty.
        val routeId = intent.getLongExtra("route_id", -1L)
        if (routeId != -1L) {
            val routeManager = RouteManager.get(this)

            route = routeManager.getRoute(routeId)
            route?.name?.let {
                tvRouteName.text = it
            }

            routePoints = routeManager.getRoutePoints(routeId)

            // Each point gets its 1-based index as position text, so the first point shows "1".
            with(routePoints!!) {
                for (idx in 0 until this.size) {
                    this[idx].setExtra("rp.pos", "${idx + 1}")
                }
                adapter = RoutePointListAdapter(
                    this@P2PRoutePointListActivity,
                    LayoutRes.route_point_list_item,
                    this
                )
                listView.adapter = adapter
            }

            refreshRouteLength()
        }

        // The list view must be a TouchInterceptor for the drop and remove listeners to attach; a
        // tap on a row opens the same context menu as a long press.
        listView.apply {
            emptyView = findViewById(IdRes.empty)
            cacheColorHint = 0
            (this as TouchInterceptor).setDropListener(dropListener)
            (this as TouchInterceptor).setRemoveListener(removeListener)
            divider = null
            setSelector(android.R.drawable.list_selector_background)
            registerForContextMenu(listView)
            onItemClickListener = AdapterView.OnItemClickListener { _, view, _, _ ->
                openContextMenu(view)
            }
        }

        // Created after the list is set up; operations pushed later rely on adapter and
        // routePoints from above.
        undoContext = UndoContext(
            getString(StringRes.undo),
            getString(StringRes.redo)
        )
        undoContext.addListener(this)
    }

    override fun onCreateContextMenu(
        menu: ContextMenu,
        v: View,
        menuInfo: ContextMenu.ContextMenuInfo
    ) {
        super.onCreateContextMenu(menu, v, menuInfo)
        menu.add(0, 1, 0, StringRes.rename)
        // Delete is shown only with three or more points, so the route cannot drop below two; with
        // 3 points one deletion leaves 2 and the option disappears.
        if (adapter!!.count > 2) menu.add(0, 0, 0, StringRes.delete)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Undo and redo use ids 2 and 3, which onPrepareOptionsMenu looks up to enable them and
        // set their titles.
        menu.add(1, 2, 0, StringRes.undo).apply {
            setIcon(DrawableRes.ic_undo)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        menu.add(1, 3, 0, StringRes.redo).apply {
            setIcon(DrawableRes.ic_redo)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        menu.add(0, 0, 0, StringRes.append_waypoint).apply {
            setIcon(DrawableRes.ic_add)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        }
        menu.add(0, 4, 0, StringRes.reverse_route).apply {
            setIcon(DrawableRes.ic_reverse)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            /* add */
            0 -> {
                // Opens the map activity with "req_code" 2 to pick waypoints; the chosen ids come
                // back to onActivityResult under REQ_CODE_WPT_LIST.
                Intent(
                    this,
                    MapAppComponentProvider.get(this).mapActivityClass
                ).apply {
                    putExtra("req_code", 2)
                    startActivityForResult(this, REQ_CODE_WPT_LIST)
                }
                return true
            }
            /* undo */
            2 -> {
                undoContext.undo()
                return true
            }
            /* redo */
            3 -> {
                undoContext.redo()
                return true
            }
            /* reverse */
            4 -> {
                // Reversing is pushed like any other edit, so it can be undone.
                undoContext.push(ReverseRouteOperation())
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        ProgressHelper.setActive(this, false)
        super.onPause()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Item 1609 is not added here; when present its enabled state follows isSaveEnabled().
        menu.findItem(1609)?.apply {
            isEnabled = isSaveEnabled()
        }

        menu.findItem(2)?.apply {
            isEnabled = undoContext.canUndo()
            title = undoContext.undoTitle
        }

        menu.findItem(3)?.apply {
            isEnabled = undoContext.canRedo()
            title = undoContext.redoTitle
        }

        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Adapter over the route points; it passes -1 as the layout to ArrayAdapter and inflates
     * resourceId itself in getView.
     */
    private inner class RoutePointListAdapter(
        ctx: Context,
        private val resourceId: Int,
        routePoints: List<GeoPoint>
    ) : ArrayAdapter<GeoPoint>(ctx, -1, routePoints) {

        private val inflater: LayoutInflater = LayoutInflater.from(ctx)
        private val formatter: CoordinateProvider =
            CoordinateProviderFactory.getCoordFormatter(ctx)

        /**
         * Recycles row views and keeps their TextViews in a ViewHolder stored in the view tag, so
         * findViewById runs only when a row is first inflated.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var v: View
            val holder: ViewHolder
            if (convertView == null) {
                v = inflater.inflate(resourceId, parent, false)

                holder = ViewHolder().apply {
                    pos = v.findViewById(IdRes.pos)
                    label = v.findViewById(IdRes.label)
                    latLon = v.findViewById(IdRes.latLon)
                }
                v.tag = holder
            } else {
                v = convertView
                holder = v.tag as ViewHolder
            }

            // Each row shows position text, display name and coordinates formatted by the
            // coordinate formatter.
            val rp = getItem(position)!!

            holder.pos.text = getPositionText(rp)
            holder.label.text = getDisplayName(rp)
            holder.latLon.text = formatter.format(rp)

            return v
        }

        inner class ViewHolder {
            lateinit var pos: TextView
            lateinit var label: TextView
            lateinit var latLon: TextView
        }
    }

    /**
     * Updates the route length in the user interface.
     */
    private inner class RouteLengthTask : AsyncTask<Void?, Void?, Double>() {

        /**
         * Set in doInBackground and cleared in onPostExecute; refreshRouteLength reads it to
         * decide whether to cancel.
         */
        var isRunning = false
            private set

        /**
         * @param params No parameters to pass.
         * @return The route length.
         */
        override fun doInBackground(vararg params: Void?): Double {
            // Runs on a background thread and measures the whole current point list.
            isRunning = true
            return TileMath.routeLength(routePoints)
        }

        /**
         * Update the route length in the user interface.
         *
         * @param result The route length.
         * @see android.os.AsyncTask.onPostExecute
         */
        override fun onPostExecute(result: Double?) {
            // A cancelled task does not write its result, so an older length cannot overwrite a
            // newer one.
            if (!isCancelled) {
                with(DistanceUnits.toValue(result!!, null).format(applicationContext)) {
                    routeLengthView.text = getString(StringRes.route_length_format, this)
                }
            }
            isRunning = false
        }
    }

    /**
     * Base for the undoable edits; point is null for operations that act on positions or the whole
     * list.
     */
    private abstract inner class RoutePointOperation(protected val point: GeoPoint?) : Operation() {

        /**
         * Redraws the list only; renames use this because they do not change the length.
         */
        protected fun notifyAdapterChanged() {
            adapter?.notifyDataSetChanged()
        }

        /**
         * Notify the adapter of a change and refresh the route length.
         */
        protected fun refreshAfterChange() {
            notifyAdapterChanged()
            refreshRouteLength()
        }
    }

    /**
     * Holds a list of [Operation]s and executes them at once.
     *
     * This is necessary when there are multiple operations that need to be
     * associated with a single action the user performs.
     */
    private inner class CompositeOperation : RoutePointOperation(null) {

        /**
         * Sub-operations in the order they were added.
         */
        private val ops = ArrayList<Operation>()

        /**
         * Undoes in reverse order, for example ops A then B are undone as B then A.
         */
        override fun undo() {
            with(ops) {
                for (idx in this.indices.reversed()) {
                    this[idx].undo()
                }
            }
            refreshAfterChange()
        }

        /**
         * Each sub-operation refreshes itself, then the composite refreshes once more.
         */
        override fun execute() {
            ops.forEach {
                it.execute()
            }
            refreshAfterChange()
        }

        fun add(op: Operation) {
            ops.add(op)
        }

        /**
         * True when no operation was added, as checked before pushing.
         */
        fun isEmpty(): Boolean = ops.size == 0
    }

    /**
     * [RoutePointOperation] that adds a point to the current route.
     */
    private inner class AddPointOperation(p: GeoPoint) : RoutePointOperation(p) {

        /**
         * Removes the appended point again by equality, matching the add at the list end in
         * execute.
         */
        override fun undo() {
            adapter?.remove(point)
            refreshAfterChange()
        }

        override fun execute() {
            adapter?.add(point)
            refreshAfterChange()
        }

        override fun getDescription(): String {
            return getString(StringRes.append_waypoint)
        }
    }

    /**
     * [RoutePointOperation] that removes a point from the current route.
     */
    private inner class DeletePointOperation(p: GeoPoint) : RoutePointOperation(p) {

        /**
         * Index where the point was before deletion; -1 until execute finds it.
         */
        private var index = -1

        /**
         * Reinserts at the recorded index only when execute actually removed the point.
         */
        override fun undo() {
            if (index != -1) {
                adapter?.insert(point, index)
                refreshAfterChange()
            }
        }

        override fun execute() {
            // The index is taken at execution time, so a redo after other edits finds the point's
            // current place.
            index = if (adapter != null) adapter!!.getPosition(point) else -1
            if (index != -1) {
                adapter?.remove(point)
                refreshAfterChange()
            }
        }

        override fun getDescription(): String {
            return getString(StringRes.delete)
        }
    }

    /**
     * [RoutePointOperation] that moves a route point to a new position.
     */
    private inner class MovePointOperation(private val start: Int, private val end: Int) :
        RoutePointOperation(null) {

        /**
         * Reverses execute, for example [A,B,C,D] moved from 0 to 2 gives [B,C,A,D], and undo
         * takes A from index 2 and puts it back at 0.
         */
        override fun undo() {
            val rp = routePoints!!
            val elem = rp.removeAt(end)
            rp.add(start, elem)
            refreshAfterChange()
        }

        /**
         * Changes routePoints directly rather than through the adapter, then notifies the adapter.
         */
        override fun execute() {
            val rp = routePoints!!
            val elem = rp.removeAt(start)
            rp.add(end, elem)
            refreshAfterChange()
        }

        override fun getDescription(): String {
            return getString(StringRes.move)
        }

    }

    /**
     * [RoutePointOperation] that renames a point of the current route.
     */
    private inner class RenamePointOperation(p: GeoPoint, private val newName: String) :
        RoutePointOperation(p) {

        /**
         * Label captured when the operation is created, before execute changes it.
         */
        private val oldName: String? = p.getExtra("label")

        override fun undo() {
            // A point that had no label gets an empty label on undo.
            point?.setExtra("label", oldName ?: "")
            notifyAdapterChanged()
        }

        override fun execute() {
            point?.setExtra("label", newName)
            notifyAdapterChanged()
        }

        override fun getDescription(): String {
            return getString(StringRes.rename)
        }
    }

    /**
     * [RoutePointOperation] that reverses the route order.
     */
    private inner class ReverseRouteOperation : RoutePointOperation(null) {

        /**
         * Reversing twice restores the original order, so undo runs execute again.
         */
        override fun undo() {
            execute()
        }

        /**
         * Copies the adapter items, clears the adapter, then inserts them reversed, for example
         * [A,B,C] becomes [C,B,A].
         */
        override fun execute() {
            val list = ArrayList<GeoPoint>()

            if (adapter != null) {
                for (idx in 0 until adapter!!.count) {
                    val item = adapter!!.getItem(idx)
                    item?.apply {
                        list.add(this)
                    }
                }
            }

            adapter?.clear()

            CollectionUtils.reverse(list)
            (0 until list.size).forEach {
                adapter?.insert(list[it], it)
            }
            // Only redraws the list; unlike the other structural operations it does not start a
            // new length computation.
            notifyAdapterChanged()
        }

        override fun getDescription(): String {
            return getString(StringRes.reverse_route)
        }
    }

    /**
     * Holds the request code that onOptionsItemSelected uses to launch the waypoint picker and
     * onActivityResult checks for the reply.
     */
    companion object Companion {

        /**
         * Request code for picking waypoints to append to the route.
         */
        const val REQ_CODE_WPT_LIST = 0
    }
}
