package com.miberen.mapapp;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.miberen.location.LocationSource;
import com.miberen.mapapp.provider.PluginRegistry;
import com.miberen.mapapp.util.AppLog;
import com.miberen.notification.NotificationListener;

import java.util.ArrayList;

/**
 * Base class for the app-specific behaviour of the map applications.
 * <p/>
 * Subclasses provide the layer classes, the database version and the main activity; the other
 * methods have defaults that may be overridden.
 */
public abstract class MapAppBase extends Application {

    /**
     * This static list is shared by all instances, and getCacheClassNames returns it directly, so
     * callers that change it change it for everyone.
     */
    static final ArrayList<String> TILE_CACHE_CLASS_NAMES = new ArrayList<>();

    static {
        TILE_CACHE_CLASS_NAMES.add(AtlTileCacheInfo.OCMTCInfo.class.getName());
        TILE_CACHE_CLASS_NAMES.add(AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo.class.getName());
    }

    abstract static class CacheTypeHook {
        abstract String getLabel(Context ctx);

        abstract void activate(Activity activity);
    }

    PluginRegistry mapContext;
    String label;
    private ServiceCheck tileSize;

    /**
     * Must not return null, because populateLayers iterates it without a check. getOverlayClasses
     * may return null.
     */
    abstract Class<TileCacheInfo>[] getCacheClasses();

    abstract Class<TileCacheInfo>[] getOverlayClasses();

    abstract int getDbVersion();

    /**
     * Hook for subclasses, does nothing by default.
     */
    protected void onAppStart() {
    }

    /**
     * @return Default: <code>null</code>.
     */
    protected Class<? extends TileCacheInfo> getCacheClass(String className) {
        return null;
    }

    public abstract Class<? extends Activity> getMainActivityClass();

    /**
     * Hook for custom cache types.
     *
     * @return Default: <code>null</code>.
     */
    CacheTypeHook getCallbacks() {
        return null;
    }

    public abstract Uri getContentUri();

    /**
     * @return the factory of the location sources that the diagnostics screen reads.
     */
    public LocationSource.Factory locationSourceFactory() {
        return new LocationSource.Factory();
    }

    /**
     * Creates a new instance of the given class.
     *
     * @param clazz The class to instantiate.
     * @return new instance of class requested
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    Object newInstance(Class<?> clazz) throws IllegalAccessException, InstantiationException {
        // Needs an accessible no-arg constructor, otherwise it throws.
        return clazz.newInstance();
    }

    /**
     * Lazily creates the shared <code>PluginRegistry</code>.
     *
     * @param ctx The Context.
     * @return the shared registry.
     */
    public PluginRegistry getMapContext(Context ctx) {
        // Cached after the first call, so getInstance runs once per instance.
        if (this.mapContext == null) {
            mapContext = PluginRegistry.getInstance();
        }
        return mapContext;
    }

    /**
     * Returns the app name.
     *
     * @return the app name from the resources
     */
    String getAppName() {
        return getApplicationContext().getResources().getString(R.string.app_name);
    }

    /**
     * @return the app's ad controller; default <code>null</code> for no ads
     */
    AdController getAdController(Context ctx) {
        return null;
    }

    /**
     * @return default: <code>null</code>
     */
    public CacheFileHandler[] getOverlays() {
        return null;
    }

    NotificationListener getWearableNotifier(Context ctx) {
        return null;
    }

    Class<? extends Activity> getWaypointListActivity() {
        return NSWaypointListFragmentActivity.class;
    }

    public ProjectionRegistry getProviderRegistry(Context ctx) {
        return ProjectionRegistry.getInstance();
    }

    /**
     * Authority of the bulk download content provider, derived from the package name.
     *
     * @return the authority
     */
    String getBulkDownloadAuthority() {
        // For example, package "com.example.app" gives
        // "com.example.app.BulkDownloadContentProvider".
        StringBuilder b = new StringBuilder(getApplicationContext().getPackageName());
        b.append(".BulkDownloadContentProvider");
        return b.toString();
    }

    /**
     * EPSG codes offered as extra coordinate data fields.
     *
     * @return Default: <code>null</code>.
     */
    int[] getDataFieldSrids() {
        return null;
    }

    /**
     * EPSG codes offered as reference systems for entering coordinates.
     *
     * @return Default: <code>null</code>.
     */
    int[] getReferenceSystemSrids() {
        return null;
    }

    int getDefaultInt() {
        return 2;
    }

    boolean hasExtraFeature() {
        return false;
    }

    @Override
    public void onTerminate() {
        if (this.mapContext != null) {
            // Android calls onTerminate only in emulated processes, not on production devices.
            mapContext.initAll();
        }
        super.onTerminate();
    }

    /**
     * Names of the tile cache classes.
     *
     * @return List holding the class names.
     */
    ArrayList<String> getCacheClassNames() {
        return TILE_CACHE_CLASS_NAMES;
    }

    /**
     * Fills the layers table with the cache and overlay classes of the app and stores the
     * current database version in the layers_meta table.
     *
     * @param db The database to write to.
     */
    protected void populateLayers(SQLiteDatabase db) {
        // Everything runs in one transaction. An exception is logged and swallowed, and
        // endTransaction without success rolls back all inserts, including the version row. When
        // nested in upgradeDatabase's transaction, a failed inner transaction rolls back the outer
        // one as well.
        try {
            Class<TileCacheInfo>[] clazzes;
            clazzes = getCacheClasses();
            // One ContentValues is reused for every row. This works because putLayerValues and the
            // overlay put overwrite every key on each pass.
            ContentValues valuesBase = new ContentValues();
            db.beginTransaction();
            for (int i = 0; i < clazzes.length; i++) {
                TileCacheInfo caInfo = instantiateCacheInfo(clazzes[i]);
                putLayerValues(caInfo, valuesBase);
                // 0 marks base layers; overlays below use 1.
                valuesBase.put("overlay", 0);

                // insert returns -1 on failure instead of throwing, so a failed row is skipped and
                // the loop continues.
                db.insert("layers", "_id", valuesBase);
            }
            clazzes = getOverlayClasses();
            if (clazzes != null) {
                ContentValues cv = new ContentValues();
                for (int i = 0; i < clazzes.length; i++) {
                    TileCacheInfo caInfo = instantiateCacheInfo(clazzes[i]);
                    putLayerValues(caInfo, cv);
                    cv.put("overlay", 1);

                    db.insert("layers", "_id", cv);
                }
            }
            // finally store the current db-version in the table
            ContentValues values = new ContentValues();
            // The version row is written last, after all layers, in the same transaction.
            values.put("version", getDbVersion());
            values.put("time",
                    System.currentTimeMillis());
            db.insert("layers_meta",
                    "_id", values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            db.endTransaction();
        }
    }

    protected void upgradeDatabase(Context ctx, SQLiteDatabase db, int oldVersion, int newVersion) {
        int dbVersion = getDbVersion();
        // Repopulates only when the upgrade crosses getDbVersion. With dbVersion 4, an upgrade
        // from 3 to 5 runs it, while an upgrade from 4 to 5 does not.
        if (oldVersion < dbVersion && newVersion >= dbVersion) {
            // remove all layers that are not user defined and repopulate
            try {
                db.beginTransaction();
                // Only rows with user_defined = 1 survive; every class-defined row is deleted.
                db.delete("layers", "user_defined" + "!=?", new String[]{"1"});
                // Opens a nested transaction inside this one.
                populateLayers(db);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

    }

    TileCacheInfo instantiateCacheInfo(Class<TileCacheInfo> clazz)
            throws IllegalAccessException, InstantiationException {
        return clazz.newInstance();
    }

    /**
     * Lazily creates the <code>ServiceCheck</code> instance.
     *
     * @param ctx The Context.
     * @return A <code>ServiceCheck</code> itself.
     */
    ServiceCheck getTileSize(Context ctx) {
        if (tileSize == null) {
            tileSize = new ServiceCheck(0, 0, 0);
        }
        return tileSize;
    }

    /**
     * Puts the layer values of the given <code>TileCacheInfo</code> into the given
     * <code>ContentValues</code>.
     *
     * @param caInfo The <code>TileCacheInfo</code> instance to read the values from.
     * @param cv     The <code>ContentValues</code> instance to fill.
     */
    void putLayerValues(TileCacheInfo caInfo, ContentValues cv) {
        cv.put("label", caInfo.getTitle(getApplicationContext()));
        cv.put("class", caInfo.getClass().getName());
        // Class-defined layers are always 0, which is what lets upgradeDatabase delete and
        // recreate them.
        cv.put("user_defined", 0);
        cv.put("cache_intern", !caInfo.supportsCache() ? 1 : 0);
        cv.put("bulkdownload", caInfo.supportsCache() ? 1 : 0);
        cv.put("min_zoom", caInfo.getMinZoomLevel());
        cv.put("max_zoom", caInfo.getMaxZoomLevel());
    }

    /**
     * @param activity The map activity.
     * @return Default: <code>null</code>.
     */
    LayerEventHandler getDrawerHandle(Activity activity) {
        return null;
    }
}
