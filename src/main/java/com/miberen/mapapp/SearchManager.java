/*
 * Runs a fixed, ordered set of search providers in parallel for one query and merges what they
 * find. The constructor builds the provider list once, including a coordinate search for each
 * ready marker overlay plugin, and sizes the thread pool to it. search makes a fresh executor for
 * each call, submits each provider that can run with the current connectivity, and collects
 * results into one shared list under a lock while dropping duplicates. It then waits a bounded
 * time and returns a sorted copy, ordered by distance from the user when a location is given and
 * by text relevance to the query otherwise.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.miberen.mapapp.provider.ProviderPlugin;
import com.miberen.mapapp.provider.ui.MarkerOverlayProvider;
import com.miberen.mapapp.provider.ui.OverlayCriteria;
import com.miberen.mapapp.search.CoordinateSearch;
import com.miberen.mapapp.search.GazetteerSearchProvider;
import com.miberen.mapapp.search.GeocoderSearch;
import com.miberen.mapapp.search.GoogleSearch;
import com.miberen.mapapp.search.NominatimSearch;
import com.miberen.mapapp.search.SearchProvider;
import com.miberen.mapapp.search.SearchResult;
import com.miberen.mapapp.search.UtmSearch;
import com.miberen.mapapp.util.AppLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manage the different search providers.
 */
class SearchManager {
    private final ArrayList<SearchProvider> searchProviders;
    private final ArrayList<SearchProvider> locationProviders;
    private final int maxPoolSize;
    private final int corePoolSize;
    /**
     * Used with two units: as the pool threads' idle keep-alive in seconds, and as the wait in
     * search in milliseconds.
     */
    private final int timeoutMs = 5000;
    private final ConnectivityManager connectivityManager;

    /**
     * With withCitySearch, the city search is added first. Coordinate searches are added only for
     * marker overlay plugins that report ready.
     */
    SearchManager(Context ctx, boolean withCitySearch) {
        searchProviders = new ArrayList<>();

        if (withCitySearch) {
            searchProviders.add(new CitySearchProvider(ctx));
        }

        searchProviders.add(new GazetteerSearchProvider());
        searchProviders.add(new UtmSearch());
        // findPlugins may give null, which the check treats like an empty list.
        List<ProviderPlugin> plugins = AppHelper.getMapApp(ctx).getMapContext(ctx).findPlugins(new OverlayCriteria());
        if (plugins != null && !plugins.isEmpty()) {
            for (ProviderPlugin pp : plugins) {
                if (pp instanceof MarkerOverlayProvider) {
                    MarkerOverlayProvider mop = (MarkerOverlayProvider) pp;
                    if (mop.isReady()) {
                        searchProviders.add(new CoordinateSearch(mop));
                    }
                }
            }

        }
        searchProviders.add(new GeocoderSearch(ctx));
        searchProviders.add(new GoogleSearch());
        searchProviders.add(new NominatimSearch());
        searchProviders.add(new WayPointSearchProvider());

        locationProviders = new ArrayList<>();

        // Core and maximum size equal the provider count, so each entry of searchProviders can get
        // its own thread instead of waiting in the queue.
        maxPoolSize = searchProviders.size();
        corePoolSize = maxPoolSize;

        connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static void clearCache() {
        CitiesDatabase.releaseInstance();
    }

    /**
     * Orders the results based upon `userLoc`, if supplied, or `searchString` otherwise
     *
     * @param results      The results to order
     * @param userLoc      The location to measure the distance from
     * @param searchString The query to measure the relevance against
     */
    private void sortResults(ArrayList<SearchResult> results, Location userLoc, String searchString) {
        // With a location, each result stores its distance to the user through setDistance, and
        // results are sorted nearest first. Otherwise they are ranked against the query.
        if (results == null) return;

        if (userLoc != null) {
            for (SearchResult sr : results) {
                // distanceTo gives meters, which setDistance stores on each result for
                // DistanceComparator to read.
                sr.setDistance(sr.getLocation().distanceTo(userLoc));
            }
            Collections.sort(results, new DistanceComparator());
        } else {
            Collections.sort(results, new QueryRelevanceComparator(searchString));
        }
    }

    /**
     * Ranks results in tiers, comparing lower-cased address and query: exact matches first, then
     * addresses starting with the query, then those containing it, then the rest, alphabetical
     * inside a tier; the large constants only carry the sign. For query ber, Berlin and Bern both
     * start with it and Berlin comes first since l sorts before n, while Oberhausen, which only
     * contains it, follows both.
     */
    private static class QueryRelevanceComparator implements Comparator {

        private final String query;

        public QueryRelevanceComparator(String query) {
            // The query must not be null; sortResults passes the search text straight in.
            this.query = query.toLowerCase();
        }

        public int compareRelevance(SearchResult sr1, SearchResult sr2) {
            String r1 = sr1.getAddress().toLowerCase();
            String r2 = sr2.getAddress().toLowerCase();
            int eq1 = query.compareTo(r1);
            int eq2 = query.compareTo(r2);
            // Two exact matches tie; otherwise the exact match sorts first.
            if (eq1 == 0) return eq2 == 0 ? 0 : Integer.MIN_VALUE + 1; // Exact equality
            if (eq2 == 0) return Integer.MAX_VALUE; // Exact equality
            if (r1.startsWith(query)) return r2.startsWith(query) ? r1.compareTo(r2) : Integer.MIN_VALUE + 2; // r1 starts with `query'
            if (r2.startsWith(query)) return Integer.MAX_VALUE - 1; // r2 starts with `query'
            if (r1.contains(query)) return r2.contains(query) ? r1.compareTo(r2) : Integer.MIN_VALUE + 3; // r1 contains `query'
            if (r2.contains(query)) return Integer.MAX_VALUE - 2; // r2 contains `query'
            return r1.compareTo(r2);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareRelevance((SearchResult) o1, (SearchResult) o2);
        }

    }

    /**
     * The difference is cut to an int, so results less than one meter apart compare equal: 1200.7
     * against 1200.2 gives 0.5 and returns 0.
     */
    public static class DistanceComparator implements Comparator {
        public int compareDistance(SearchResult sr1, SearchResult sr2) {
            double dist = sr1.getDistance() - sr2.getDistance();
            return (int) dist;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareDistance((SearchResult) o1, (SearchResult) o2);
        }
    }

    /**
     * The queue has no bound, so no task is rejected; the factory's threads are numbered from 1,
     * non-daemon, at minimum priority, and join the security manager's group when one exists.
     */
    private ThreadPoolExecutor createExecutor() {
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, timeoutMs, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        threadPoolExecutor.setThreadFactory(new ThreadFactory() {
            SecurityManager securityManager = System.getSecurityManager();
            final AtomicInteger threadNumber = new AtomicInteger(1);
            final ThreadGroup group = securityManager != null ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();

            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(group, runnable, "" + threadNumber.getAndIncrement(), 0);
                if (thread.isDaemon()) {
                    thread.setDaemon(false);
                }
                thread.setPriority(Thread.MIN_PRIORITY);
                return thread;
            }
        });
        return threadPoolExecutor;
    }

    public ArrayList<SearchResult> search(final Context context, final String query, final Location location) {
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // Offline means no active network or one that isn't connected; then only offline-capable
        // providers run.
        final boolean isOnline = networkInfo != null && networkInfo.isConnected();

        // A new executor per call, shut down below, so no threads are shared between searches.
        final ThreadPoolExecutor executor = createExecutor();
        final ArrayList<SearchResult> results = new ArrayList<>();

        boolean hasRun = false;
        for (final SearchProvider provider : searchProviders) {
            if (isOnline || provider.isOfflineCapable()) {
                hasRun = true;
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        List<SearchResult> singleResults = provider.search(context, query);
                        if (singleResults == null || singleResults.size() <= 0) return;

                        for (SearchResult sr : singleResults) {
                            // Tasks run on pool threads at the same time, so adds go under a lock;
                            // contains uses equals, dropping a result another provider already
                            // gave.
                            synchronized (results) {
                                if (!results.contains(sr))
                                    results.add(sr);
                            }
                        }
                    }
                });
            }
        }
        // Location providers run only when a location is given, which they receive through
        // searchNear.
        if (location != null) {
            for (final SearchProvider locationProvider : locationProviders) {
                if (isOnline || locationProvider.isOfflineCapable()) {
                    hasRun = true;
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            List<SearchResult> singleResults = locationProvider.searchNear(context, query, location.getLatitude(), location.getLongitude());
                            if (singleResults == null || singleResults.size() <= 0) return;

                            for (SearchResult sr : singleResults) {
                                synchronized (results) {
                                    if (!results.contains(sr))
                                        results.add(sr);
                                }
                            }
                        }
                    });
                }
            }
        }
        ArrayList<SearchResult> toReturn;
        // With no eligible provider the result is null rather than an empty list, so callers must
        // handle both.
        if (!hasRun) {
            toReturn = null;
        } else {
            try {
                // shutdown lets submitted tasks finish but takes no new ones; awaitTermination
                // blocks the calling thread up to timeoutMs and its return value is ignored, so
                // slow providers are simply left out.
                executor.shutdown();
                // Wait `timeoutMs` milliseconds for tasks to complete
                executor.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS);
                toReturn = new ArrayList<>();
                // Copying under the lock takes a snapshot; tasks still running afterwards only add
                // to the shared list, which is then dropped.
                synchronized (results) {
                    toReturn.addAll(results);
                }
                sortResults(toReturn, location, query);
            } catch (InterruptedException e) {
                // An interrupted wait is logged and yields null.
                AppLog.logException(e);
                toReturn = null;
            }
        }
        return toReturn;
    }
}
