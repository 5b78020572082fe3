/*
 * Base for route detail screens: inflates the shared details layout, binds the distribution view
 * and a grid list, then lets the subclass attach its adapter. The RouteViewModel is scoped to the
 * activity, so sibling fragments of the same activity share one instance.
 */
package com.miberen.mapapp.route

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.R
import com.miberen.mapapp.viewmodel.RouteViewModel
import com.miberen.mapapp.views.TypeDistributionPathView

/**
 * Base class for fragments that show details for a route.
 */
abstract class AbstractRouteDetailsFragment : Fragment() {
    val viewModel: RouteViewModel by activityViewModels()
    protected lateinit var typeDistView: TypeDistributionPathView
    protected lateinit var recyclerView: RecyclerView

    /**
     * Subclasses can update their adapter usage during this call.
     */
    abstract fun setupAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_route_details, container, false)

        typeDistView = view.findViewById(R.id.typeDistView)

        recyclerView = view.findViewById(R.id.recyclerview)
        // column count depends on the available screen configuration
        recyclerView.layoutManager = object : GridLayoutManager(context, if (resources.getBoolean(R.bool.two_columns)) 2 else 1) {
            // Vertical scrolling is turned off for the grid, so scrolling is left to whatever
            // contains it.
            override fun canScrollVertically(): Boolean = false
        }
        // Runs after typeDistView and recyclerView are assigned, so subclasses may use both here;
        // calling it earlier would hit uninitialized lateinit properties.
        setupAdapter()

        return view
    }
}
