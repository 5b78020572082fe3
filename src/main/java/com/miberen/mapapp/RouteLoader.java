package com.miberen.mapapp;

import android.content.Context;
import android.os.Bundle;
import androidx.loader.content.AsyncTaskLoader;

import com.miberen.mapapp.model.WayPoint;

import java.util.ArrayList;

/**
 * Simple loader for the routes database.
 */
class RouteLoader extends AsyncTaskLoader {

    private String whereClause;
    private String[] whereArgs;
    private String orderBy;
    private final RouteStore store;
    private ArrayList<WayPoint> routes;

    /**
     * The keys "wc", "wa" and "ob" match those written in startLoader and queryItems. A missing
     * key, or null args, leaves the field null for the store query.
     */
    RouteLoader(Context context, Bundle args) {
        super(context);
        store = RouteStore.getInstance(context);

        if (args != null) {
            if (args.containsKey("wc")) {
                whereClause = args.getString("wc");
            }

            if (args.containsKey("wa")) {
                whereArgs = args.getStringArray("wa");
            }

            if (args.containsKey("ob")) {
                orderBy = args.getString("ob");
            }
        }
    }

    public ArrayList<WayPoint> queryRoutes() {
        routes = store.queryRoutes(whereClause, whereArgs, orderBy, null);
        return routes;
    }

    @Override
    public Object loadInBackground() {
        return queryRoutes();
    }

    /**
     * A cached result is delivered at once. A fresh query is forced only when the content changed
     * since the last load or nothing has been loaded yet.
     */
    @Override
    protected void onStartLoading() {
        if (routes != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(routes);
        }

        if (takeContentChanged() || routes == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }
}
