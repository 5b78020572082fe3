package com.miberen.mapapp.route

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.BoolRes
import com.miberen.mapapp.IdRes
import com.miberen.mapapp.LayoutRes
import com.miberen.mapapp.views.TypeDistributionPathView
import viewmodel.RouteViewModel

/**
 * Base class for fragments that show details for a route.
 */
abstract class AbstractRouteDetailsFragment : Fragment() {
    /**
     * Scoped to the host activity, so fragments in the same activity share one RouteViewModel.
     */
    val viewModel: RouteViewModel by activityViewModels()
    protected lateinit var typeDistView: TypeDistributionPathView
    protected lateinit var recyclerView: RecyclerView

    /**
     * Subclasses can update their adapter usage during this call.
     */
    abstract fun setupAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(LayoutRes.fragment_route_details, container, false)

        typeDistView = view.findViewById(IdRes.typeDistView)

        recyclerView = view.findViewById(IdRes.recyclerview)
        // column count depends on the available screen configuration
        recyclerView.layoutManager = object : GridLayoutManager(context, if (resources.getBoolean(BoolRes.two_columns)) 2 else 1) {
            // Vertical drags are never consumed by the grid, so it does not scroll on its own.
            override fun canScrollVertically(): Boolean = false
        }
        // Called only after both lateinit views are assigned, so subclasses may use them here.
        setupAdapter()

        return view
    }
}
