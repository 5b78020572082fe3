package com.miberen.mapapp;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.overlay.WmsLayer;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.FileUtils;
import com.miberen.mapapp.util.MapTileSource;

import de.miberen.tilemapview.tcs.CustomTileCacheInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to handle the basic layers.
 *
 * Class is a singleton. One SQLiteDatabase object is used.
 */
public class LayerManager implements TileCacheInfo.Listener {

    /**
     * A DB row in the layers table.
     */
    public static class LayerRow {
        /**
         * One row of the layers table as read by queryLayers. The integer flag columns become
         * booleans here.
         */
        final long rowId;
        final String label;
        final String className;
        boolean userDefined;
        boolean overlay;
        boolean hidden;
        boolean bulkDownload;
        boolean cacheIntern;

        /**
         * Optional values. A NULL column leaves the string null, and bbox text that fails to parse
         * leaves bbox null.
         */
        String burl;
        BBox bbox;
        int minZoom;
        int maxZoom;
        String lcName;
        String imgExt;
        String vctrmapSrcFpath;
        String renderConfigJson;
        String extra;

        LayerRow(long rowId, String label, String className) {
            this.rowId = rowId;
            this.label = label;
            this.className = className;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Holder the latest insert or update of the SDI.
     */
    static class LayersMeta {
        /**
         * The newest row of layers_meta. Its version is compared against the app's database
         * version in the constructor.
         */
        final long rowId;
        final int version;
        final long time;

        private LayersMeta(long rowId, int version, long time) {
            this.rowId = rowId;
            this.version = version;
            this.time = time;
        }
    }

    /**
     * Table name in the internal database.
     */
    static final String TABLE_NAME = "layers";

    /**
     * The columns of the table.
     */
    static final String[] columns = {"_id",  // 0
            "label",          // 1
            "class",          // 2
            "user_defined",   // 3
            "overlay",        // 4
            "hidden",         // 5,
            "cache_intern",   // 6
            "bulkdownload",   // 7
            "lc_name",        // 8
            "burl",           // 9
            "min_zoom",       // 10
            "max_zoom",       // 11
            "img_ext",        // 12
            "bbox",           // 13
            "vctrmap_src_fpath",      //14
            "renderConfigJSON",       // 15
            "extra"           // 16
    };

    /**
     * Created lazily by getInstance under the class lock and kept for the life of the process.
     */
    private static LayerManager instance = null;
    private final Context context;
    private final SQLiteDatabase database;
    /**
     * Built infos keyed by _id. Guarded by synchronizing on this map in getCachedInfo.
     */
    private HashMap<Long, TileCacheInfo> infoCache = new HashMap<>();
    /**
     * Infos that reported ERR_NO_NETWORK_RETRY. They are registered again when connectivity
     * returns, and leave the set in onDone.
     */
    private HashSet<TileCacheInfo> pendingRetry = new HashSet<>();
    private TileCacheInfo.Listener listener;
    private ConnectivityReceiver connectivityReceiver;

    private LayerManager(Context ctx) {
        synchronized (this) {
            // The application context is kept so the singleton holds no activity.
            this.context = ctx.getApplicationContext();
            // Opening the helper runs onCreate or onUpgrade on layers.db before the meta check
            // below reads layers_meta.
            this.database = new LayersDbHelper(this.context).getWritableDatabase();

            try {
                // With an empty layers_meta, meta is null and no app-level upgrade runs.
                LayersMeta meta = this.getLatestMeta();
                if (meta != null) {
                    // The application class must be a MapAppBase, which supplies the db version
                    // and the upgrade step.
                    MapAppBase mapApp = (MapAppBase) this.context.getApplicationContext();
                    // Upgrades only go forward. An app version equal to or below the stored one is
                    // left alone.
                    if (mapApp.getDbVersion() > meta.version) {
                        mapApp.upgradeDatabase(this.context, this.database, meta.version, mapApp.getDbVersion());
                    }
                }
            } catch (SQLException e) {
                // A failed meta read or upgrade is only logged. The manager is still created with
                // the opened database.
                AppLog.logException(e);
            }
        }
    }

    /**
     * Factory (singleton) method
     *
     * @param ctx The caller's context.
     * @return The LayerManager.
     */
    public static final synchronized LayerManager getInstance(Context ctx) {
        // The first call builds the instance, so contexts passed later do not affect construction.
        if (instance == null) {
            instance = new LayerManager(ctx);
        }
        // Checked on every call, so after unregisterConnectivityReceiver the next getInstance
        // registers a fresh receiver.
        if (instance.connectivityReceiver == null) {
            Context appCtx = ctx.getApplicationContext();
            instance.connectivityReceiver = instance.new ConnectivityReceiver();
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered on the application context, the same context that
            // unregisterConnectivityReceiver uses.
            appCtx.registerReceiver(instance.connectivityReceiver, intentFilter);
        }
        return instance;
    }

    /**
     * @return The raw database.
     */
    SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Get the 'hidden' state of the layer row.
     *
     * @param rowId The row id ({@code _id} column value).
     * @return Returns {@literal true} if the column is visible - {@code hidden} is 0 - ,
     * {@literal false} if not, if hidden or if no row was found.
     */
    boolean isVisible(long rowId) {
        // Stays false when no row has this id.
        boolean result = false;

        String[] cols = new String[]{"_id", "hidden"};
        String selection = "_id=?";
        String[] selArgs = new String[]{Long.toString(rowId)};
        Cursor cursor = database.query(TABLE_NAME, cols, selection, selArgs, null, null, "_id ASC");

        if (cursor != null && cursor.moveToFirst()) {
            try {
                // Only a stored 0 counts as visible.
                result = cursor.getInt(cursor.getColumnIndex("hidden")) == 0;
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Get all visible non-overlay layers (overlay=0 and hidden!=1) from the DB.
     *
     * @return ArrayList<LayerRow>
     */
    ArrayList<LayerRow> getVisibleBaseLayers() {
        // Selects rows with overlay=0 and hidden other than 1, ordered by _id. These are the
        // fallback candidates in getInfoOrFirstBaseLayer.
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("overlay").append("=?")
                .append(" AND ")
                .append("hidden").append("!=?");
        String[] whereArgs = new String[]{"0", "1"};
        return queryLayers(whereClause.toString(), whereArgs);
    }

    /**
     * Set the integer column to the given row.
     *
     * @param rowId The row id.
     * @param col   The name of the column.
     * @param i     The replacing integer for the column value.
     */
    private void setColumnInt(long rowId, String col, int i) {
        // The row is not checked for existence. An unknown rowId updates nothing.
        ContentValues vals = new ContentValues();
        vals.put(col, i);
        updateLayer(rowId, vals);
    }

    /**
     * Get the cached {@link TileCacheInfo} object or create a new one.
     *
     * @param ctx   The caller's context.
     * @param rowId The row id of the layer ({@code _id} column value.)
     * @return The found or created {@link TileCacheInfo} object or {@literal null} if none was found or if an error occured.
     */
    public TileCacheInfo getInfo(Context ctx, long rowId) {
        return getCachedInfo(ctx, rowId, null);
    }

    /**
     * Get the cached {@link TileCacheInfo} object or create a new one.
     *
     * @param ctx   The caller's context.
     * @param rowId The row id of the layer ({@code _id} column value.)
     * @return The found or created {@link TileCacheInfo} object or {@literal null} if none was
     * found or if an error occured.
     */
    TileCacheInfo getCachedInfo(Context ctx, long rowId, MessageLog msgLog) {
        TileCacheInfo result = null;
        // The whole build runs while holding the infoCache lock, so concurrent callers for any id
        // wait for it.
        synchronized (infoCache) {
            // Only non-null infos are put, so a cache hit is never null.
            if (infoCache.containsKey(rowId)) {
                result = infoCache.get(rowId);

            } else {
                // A missing row, or more than one match, yields null and nothing is cached.
                LayerRow row = findLayerRow(rowId);
                if (row != null) {
                    if (msgLog == null) {
                        // A local log lets hasErrors decide caching even when the caller passed
                        // none.
                        msgLog = new MessageLog();
                    }

                    result = buildInfo(ctx, row, msgLog);
                    // MapMarker and ZipTileProvider instances, and infos whose build logged
                    // errors, are never cached. Each call builds and registers them again.
                    if (result != null && !(result instanceof MapMarker)
                            && !(result instanceof ZipTileProvider)
                            && !msgLog.hasErrors()) {
                        infoCache.put(rowId, result);
                    }
                }
            }
        }
        return result;
    }

    /**
     * {@link #getInfoOrFirstBaseLayer} without a message log.
     */
    public TileCacheInfo getInfoOrBaseLayer(Context ctx, long id, boolean fallbackIfPossible) {
        return getInfoOrFirstBaseLayer(ctx, id, fallbackIfPossible, null);
    }

    /**
     * Get the layer by the given internal id and if this is not possible try to get the first
     * other visible non-overlay layer from the DB.
     *
     * @param ctx                    Required to create the layer instance(s).
     * @param rowId                  The internal layer id. -1 indicates no layer was set yet.
     * @param fallbackIfPossible     If {@literal true} and the layer with the given id was not found, try to get
     *                               and instantiate the first available other visible non-overlay layer.
     * @param msgLog                 If set, error messages from the instantiation will be logged here.
     * @return The {@link TileCacheInfo} of the internal layer or of the fallback layer or
     * {@literal null} if no layer with the id was found, if no fallback layer was found or if an error occured.
     */
    public TileCacheInfo getInfoOrFirstBaseLayer(Context ctx, long rowId, boolean fallbackIfPossible,
                                                 MessageLog msgLog) {
        TileCacheInfo result = null;

        // -1 means no layer was set yet, so the code goes straight to the fallback.
        if (rowId != -1) {
            result = getCachedInfo(ctx, rowId, msgLog);
            // A result is accepted only when the passed log, if any, holds no errors. Errors
            // already in the caller's log count too.
            if (result != null && (msgLog == null || msgLog != null && !msgLog.hasErrors())) {
                return result;
            }
        }

        if (fallbackIfPossible) {
            ArrayList<LayerRow> baseRows = getVisibleBaseLayers();
            if (baseRows != null) {
                int size = baseRows.size();
                for (int i = 0; i < size; i++) {
                    LayerRow baseRow = baseRows.get(i);
                    // Picks the first candidate whose id differs from the layer resolved above, or
                    // the first candidate when nothing was resolved. Only that one candidate is
                    // tried, and its result is returned even when null.
                    if (result == null || (result != null && result.id != baseRow.rowId)) {
                        return getCachedInfo(ctx, baseRow.rowId, msgLog);
                    }
                }
            }
        }

        // Reached when no fallback was asked for or no candidate row exists.
        return null;
    }

    /**
     * Build a {@link TileCacheInfo} from the given layer row.
     *
     * @param ctx     The caller's context.
     * @param row     The layer row.
     * @param msgLog The message log.
     * @return The initialized layer or {@literal null} on error.
     */
    private TileCacheInfo buildInfo(Context ctx, LayerRow row, MessageLog msgLog) {
        TileCacheInfo info = null;
        // A blank class name returns null without logging anything.
        if (row.className != null && row.className.trim().length() > 0) {
            try {
                MapAppBase mapApp = AppHelper.getMapApp(context);
                // The class column holds a fully qualified name written by the insert methods via
                // getClass().getName(). An unknown name throws and ends in the catch below.
                Class<TileCacheInfo> clazz = (Class<TileCacheInfo>) Class.forName(row.className);
                info = mapApp.instantiateCacheInfo(clazz);
                // Set before initialize so the info carries its _id. getInfoOrFirstBaseLayer
                // compares against this value.
                info.id = row.rowId;

                // An info that is already initialized skips all configuration but is still
                // registered below.
                if (!info.isInitialized()) {
                    // This check heads the else-if chain below, so only one branch configures the
                    // instance.
                    if (info instanceof WmsBboxTileCacheInfo) {
                        // Fixed WMS version 1.1.1, CRS code 4326 and empty layer names. Only the
                        // row's URL, bounds, names, format and zooms vary.
                        WmsTileSource.WmsInitConfig initConfig =
                                new WmsTileSource.WmsInitConfig("1.1.1", 4326, row.burl, "",
                                        row.bbox, row.label, row.lcName, row.imgExt, row.minZoom, row.maxZoom, row.overlay);
                        info.initialize(ctx, initConfig, msgLog);
                    } else if (info instanceof WmsTileSource) {
                        // Reads the keys that insertWmsLayer writes. A missing key throws
                        // JSONException, and the info becomes null.
                        JSONObject json = new JSONObject(row.extra);
                        String wmsVersion = json.getString("wmsVersion");
                        int crsType = json.getInt("crsType");
                        String layerNames = json.getString("layerNames");
                        WmsTileSource.WmsInitConfig initConfig =
                                new WmsTileSource.WmsInitConfig(wmsVersion, crsType, row.burl, layerNames,
                                        row.bbox, row.label, row.lcName, row.imgExt, row.minZoom, row.maxZoom, row.overlay);

                        info.initialize(ctx, initConfig, msgLog);
                    } else if (info instanceof CustomTileCacheInfo) {
                        JSONObject json = new JSONObject(row.extra);
                        // urlScheme is required and urlSuffix is optional, matching what
                        // insertTileserverLayer stores.
                        String urlScheme = json.getString("urlScheme");
                        String urlSuffix = json.has("urlSuffix") ? json.getString("urlSuffix") : null;
                        // Tile size is fixed at 256, the same value the insert methods store.
                        CustomTileCacheInfo.CacheInfoParams cacheInfoParams =
                                new CustomTileCacheInfo.CacheInfoParams(urlScheme, row.burl, urlSuffix, row.label,
                                        row.lcName, row.imgExt, row.bbox, row.minZoom, row.maxZoom,
                                        256, row.bulkDownload, row.overlay);

                        info.initialize(ctx, cacheInfoParams, msgLog);
                    } else if (info instanceof FileTileCacheInfo) {
                        // No base URL is given. insertTileCache stores the cache folder path in
                        // lc_name.
                        info.initialize(ctx, new TileCacheInfo.InitConfig("", row.label, row.lcName, row.imgExt, row.minZoom, row.maxZoom, 256, row.bulkDownload, row.overlay), msgLog);
                    } else if (info instanceof LocalRenderedTileCacheInfo) {
                        File cacheRootDir = AppHelper.getCacheRootDir(ctx);
                        LocalRenderedTileCacheInfo.LocalRenderedTCInitConfig initCfg = new LocalRenderedTileCacheInfo.LocalRenderedTCInitConfig((Application) ctx.getApplicationContext(),
                                row.vctrmapSrcFpath,
                                row.label,
                                cacheRootDir,
                                row.lcName,
                                row.imgExt,
                                row.bbox,
                                row.minZoom,
                                row.maxZoom,
                                row.renderConfigJson,
                                row.extra);

                        // Set before initialize so the config it receives already carries the
                        // registry.
                        initCfg.options = mapApp.getProviderRegistry(ctx);
                        info.initialize(ctx, initCfg, msgLog);
                    } else if (info instanceof ZipTileProvider) {
                        // vctrmap_src_fpath also holds the data file path for zip and MBTiles
                        // layers, as insertLocalLayer writes it there.
                        info.initialize(ctx, new ZipTileProvider.ZipTileInfo(row.vctrmapSrcFpath, row.bbox, row.label, row.imgExt, row.minZoom, row.maxZoom,
                                row.extra), msgLog);
                    } else if (info instanceof MBTilesCacheInfo) {
                        // Reuses the local-render config with only source path, label, bbox and
                        // zoom range set. All other fields stay null.
                        info.initialize(ctx, new LocalRenderedTileCacheInfo.LocalRenderedTCInitConfig(null,
                                row.vctrmapSrcFpath,
                                row.label,
                                null,
                                null,
                                null,
                                row.bbox,
                                row.minZoom,
                                row.maxZoom,
                                null,
                                null), msgLog);
                    } else {
                        // Generic case: bulk download is the inverse of cache_intern, matching how
                        // the insert methods write the two flags as opposites.
                        TileCacheInfo.InitConfig cacheInfoParams =
                                new TileCacheInfo.InitConfig(row.burl, row.label, row.lcName, row.imgExt, row.minZoom, row.maxZoom, 256, !row.cacheIntern, row.overlay);
                        info.initialize(ctx, cacheInfoParams, msgLog);
                    }
                }

                /* Set the context in case of a OobTileCache */
                if (info instanceof OobTileCache) {
                    // Receives the manager's application context, not the caller's ctx.
                    ((OobTileCache) info).setContext(context);
                }
                /* always register. */
                info.prepare(context, this);

            } catch (Exception e) {
                // Any failure in class lookup, JSON parsing or initialize is logged and yields
                // null. Callers see a missing layer, not an exception.
                AppLog.logException(e);
                info = null;
            }
        }
        return info;
    }

    /**
     * Find exactly one row by the given row id in the internal database.
     *
     * @param id The row id - the {@code _id} column value.
     * @return One found row or {@literal null} if not exactly one row was found.
     */
    LayerRow findLayerRow(long id) {
        StringBuilder sb = new StringBuilder();
        sb.append("_id").append("=?");

        String[] selArgs = {Long.toString(id)};

        ArrayList<LayerRow> rows = queryLayers(sb.toString(), selArgs);
        // Zero matches and more than one match both give null.
        return rows != null && rows.size() == 1 ? rows.get(0) : null;
    }

    /**
     * Build and execute a query on the internal database.
     *
     * @param selection     The {@code selection} part of the SQL query.
     * @param selectionArgs The {@code selectionargs} part of the SQL query.
     * @return An ArrayList with the found rows. Could be empty if no row was found.
     */
    ArrayList<LayerRow> queryLayers(String selection, String[] selectionArgs) {
        // Never null. A query without matches returns an empty list.
        ArrayList<LayerRow> result = new ArrayList<LayerRow>();
        Cursor layerCursor = database.query(TABLE_NAME, columns,
                selection, selectionArgs, null, null, columns[0] + " ASC");
        if (layerCursor != null && layerCursor.moveToFirst()) {
            try {
                do {
                    // Columns are looked up by name here. The order of the columns array still
                    // matters where indices are used directly, as in onUpgrade.
                    long layerId = layerCursor.getLong(layerCursor.getColumnIndex(columns[0]));
                    String label = layerCursor.getString(layerCursor.getColumnIndex(columns[1]));
                    String className = layerCursor.getString(layerCursor.getColumnIndex(columns[2]));

                    LayerRow row = new LayerRow(layerId, label, className);

                    int userDefined = layerCursor.getInt(layerCursor.getColumnIndex(columns[3]));
                    int overlay = layerCursor.getInt(layerCursor.getColumnIndex(columns[4]));
                    int hidden = layerCursor.getInt(layerCursor.getColumnIndex(columns[5]));
                    int cacheIntern = layerCursor.getInt(layerCursor.getColumnIndex(columns[6]));

                    // Any stored value above 0 is true. NULL reads as 0, so it is false, which
                    // matters for user_defined since that column has no default.
                    row.userDefined = userDefined > 0;
                    row.overlay = overlay > 0;
                    row.hidden = hidden > 0;
                    row.cacheIntern = cacheIntern > 0;
                    row.bulkDownload = layerCursor.getInt(layerCursor.getColumnIndex(columns[7])) > 0;

                    row.lcName = layerCursor.getString(layerCursor.getColumnIndex(columns[8]));
                    row.burl = layerCursor.getString(layerCursor.getColumnIndex(columns[9]));
                    row.minZoom = layerCursor.getInt(layerCursor.getColumnIndex(columns[10]));
                    row.maxZoom = layerCursor.getInt(layerCursor.getColumnIndex(columns[11]));
                    row.imgExt = layerCursor.getString(layerCursor.getColumnIndex(columns[12]));
                    row.vctrmapSrcFpath = layerCursor.getString(layerCursor.getColumnIndex(columns[14]));
                    String bboxStr = layerCursor.getString(layerCursor.getColumnIndex(columns[13]));
                    if (bboxStr != null) {
                        // A malformed bbox is logged and skipped, so one bad row does not drop the
                        // rest of the result.
                        try {
                            row.bbox = BBox.parse(bboxStr);
                        } catch (Exception e) {
                            AppLog.logException(e);
                        }
                    }
                    row.renderConfigJson = layerCursor.getString(layerCursor.getColumnIndex(columns[15]));
                    row.extra = layerCursor.getString(layerCursor.getColumnIndex(columns[16]));

                    result.add(row);
                } while (layerCursor.moveToNext());
            } finally {
                layerCursor.close();
            }
        }
        return result;
    }

    /**
     * Insert a row for a local rendered layer.
     *
     * @param tileInfo          The TileCacheInfo.
     * @param vectorMapFile     The local vector map input file.
     * @param lcName            The name for the local cached tiles.
     * @param bulkDownloadable  bulk-downloadable?
     * @param imgExt            The target file suffix.
     * @param minZoom           Min zoom
     * @param maxZoom           Max zoom.
     * @param renderConfigJSON  The rendering style.
     * @param label             The layer label.
     * @param extra             Extra data.
     * @return A new layer row with defaults.
     */
    LayerRow insertVectorMapLayer(LocalRenderedTileCacheInfo tileInfo, File vectorMapFile,
                                  String label, boolean bulkDownloadable, String lcName,
                                  String imgExt, BBox bbox, int minZoom, int maxZoom,
                                  String renderConfigJSON, String extra) {
        ContentValues vals = new ContentValues();
        // buildInfo loads this stored class name with Class.forName, so renaming or moving these
        // classes breaks existing rows.
        vals.put("class", tileInfo.getClass().getName());
        vals.put("vctrmap_src_fpath", vectorMapFile.getAbsolutePath());
        vals.put("user_defined", 1);
        vals.put("label", label);
        vals.put("lc_name", lcName);
        vals.put("img_ext", imgExt);
        vals.put("min_zoom", minZoom);
        vals.put("max_zoom", maxZoom);
        vals.put("tilesize", 256);
        // cache_intern and bulkdownload are always written as opposites.
        vals.put("cache_intern", bulkDownloadable ? 0 : 1);
        vals.put("bulkdownload", bulkDownloadable ? 1 : 0);
        vals.put("offline", 1);
        vals.put("category", "Local");
        // Absent optional values are left out, so bbox, renderConfigJSON and extra stay NULL.
        if (bbox != null) {
            vals.put("bbox", bbox.toSerialString());
        }
        if (renderConfigJSON != null) {
            vals.put("renderConfigJSON", renderConfigJSON);
        }

        if (extra != null) {
            vals.put("extra", extra);
        }

        // The _id nullColumnHack lets the insert go through even with few values. insert returns
        // -1 on failure, and findLayerRow gives null when no row has that id.
        return findLayerRow(database.insert(LayerManager.TABLE_NAME, columns[0], vals));
    }

    /**
     * Create a new TileCache layer and insert it into the internal database.
     *
     * @param ctx  A context from the caller.
     * @param info The TileCacheInfo instance.
     * @param file The cache folder.
     * @return A new persisted layer row.
     */
    LayerRow insertTileCache(Context ctx, FileTileCacheInfo info, File file) {
        ContentValues vals = new ContentValues();
        vals.put("class", info.getClass().getName());
        vals.put("user_defined", 1);
        vals.put("label", info.getTitle(ctx));
        // lc_name holds the cache folder's absolute path, not a short name.
        vals.put("lc_name", file.getAbsolutePath());
        vals.put("img_ext", info.getFileExtension());
        vals.put("min_zoom", info.getMinZoomLevel());
        vals.put("max_zoom", info.getMaxZoomLevel());
        vals.put("tilesize", 256);
        // cache_intern is not set, so it takes the column default 0.
        vals.put("bulkdownload", 0);
        vals.put("category", "Cache");

        return findLayerRow(database.insert(LayerManager.TABLE_NAME, columns[0], vals));
    }

    /**
     * Insert a WMS layer that was chosen from the GetCaps document into the internal database.
     *
     * @param ctx The caller's context.
     * @param tileSrc The selected layer.
     * @param wmsGetCapsUrl The initial GetCaps URL.
     * @return A new persisted layer row or {@literal null} if the insert process failed.
     */
    LayerRow insertWmsLayer(Context ctx, WmsTileSource tileSrc, String wmsGetCapsUrl) {
        ContentValues cv = new ContentValues();
        cv.put("class", tileSrc.getClass().getName());
        cv.put("user_defined", 1);
        cv.put("burl", tileSrc.getBaseUrl());

        BBox ll = tileSrc.getBounds();
        if (ll != null) {
            cv.put("bbox", ll.toSerialString());
        }

        cv.put("wms_getcaps_url", wmsGetCapsUrl);
        cv.put("label", tileSrc.getTitle(ctx));
        cv.put("lc_name", tileSrc.getPathPrefix());
        cv.put("img_ext", tileSrc.getFileExtension());
        cv.put("min_zoom", tileSrc.getMinZoomLevel());
        cv.put("max_zoom", tileSrc.getMaxZoomLevel());
        cv.put("tilesize", 256);
        // The boolean is bound as 1 or 0, which queryLayers reads back with > 0.
        cv.put("overlay", tileSrc.isOverlay());
        cv.put("bulkdownload", 1);
        cv.put("category", "WMS");

        // These keys must match what buildInfo reads for WmsTileSource, where crsType is read as
        // an integer.
        JSONObject json = new JSONObject();
        try {
            WmsLayer wmsLayer = tileSrc.getTileSource();
            json.put("wmsVersion", wmsLayer.getVersion());
            json.put("crsType", wmsLayer.getCrs());
            json.put("layerNames", wmsLayer.getLayers());
            cv.put("extra", json.toString());
        } catch (JSONException e) {
            AppLog.logException(e);
        }

        return findLayerRow(database.insert(LayerManager.TABLE_NAME, columns[0], cv));
    }

    /**
     * Insert a {@link CustomTileCacheInfo} also called a {@code static tileserver} and persist it in the internal DB.
     *
     * @param ctx            The caller's context.
     * @param tileCacheInfo  The ready to be used tile server layer.
     * @param bulkDownload   Should bulk download be enabled by default?
     * @param maxBBox        The initial max bounding box set for bulk download.
     * @param asOverlay      Has the layer to be displayed as an overlay by default?
     * @return A new persisted layer row or {@literal null} if the insert process failed.
     */
    LayerRow insertTileserverLayer(Context ctx, CustomTileCacheInfo tileCacheInfo,
                                   boolean bulkDownload, BBox maxBBox, boolean asOverlay)
            throws JSONException {
        ContentValues vals = new ContentValues();
        vals.put("class", tileCacheInfo.getClass().getName());
        vals.put("burl", tileCacheInfo.getBaseUrl());
        vals.put("user_defined", 1);
        vals.put("label", tileCacheInfo.getTitle(ctx));
        vals.put("lc_name", tileCacheInfo.getPathPrefix());
        vals.put("img_ext", tileCacheInfo.getFileExtension());
        vals.put("min_zoom", tileCacheInfo.getMinZoomLevel());
        vals.put("max_zoom", tileCacheInfo.getMaxZoomLevel());
        vals.put("tilesize", 256);
        vals.put("cache_intern", bulkDownload ? 0 : 1);
        vals.put("bulkdownload", bulkDownload ? 1 : 0);
        vals.put("overlay", asOverlay ? 1 : 0);
        vals.put("offline", 1);
        vals.put("category", "Tileserver");
        if (maxBBox != null) {
            vals.put("bbox", maxBBox.toSerialString());
        }

        MapTileSource ts = tileCacheInfo.getTileSource();

        JSONObject extraValues = new JSONObject();
        String urlSuffix = ts.getAttribution();
        if (urlSuffix != null) {
            extraValues.put("urlSuffix", urlSuffix);
        }
        String urlScheme = ts.getCopyright();
        // org.json's put with a null value removes the key. A null scheme leaves urlScheme absent,
        // and buildInfo then fails for this row.
        extraValues.put("urlScheme", urlScheme);
        vals.put("extra", extraValues.toString());


        return findLayerRow(database.insert(LayerManager.TABLE_NAME, columns[0], vals));
    }

    /**
     * Insert a row that represents a local layer.
     *
     * @param zipTileProvider   The instantiated provider.
     * @param inputFile         The file that is the data source. May be {@literal null}.
     * @param label             The label for the visible row.
     * @param imgExt            The image mime type extension.
     * @param bbox              The initial bbox to be set from the provider, if there is any.
     * @param minZoom           The min zoom level.
     * @param maxZoom           The max zoom level.
     * @param extraData         Extra data that must be stored in the layers DB.
     * @param userDefined       {@literal true} if the layer is added by the user.
     * @return Inserted DB table row or {@literal null} if an error occured.
     */
    LayerRow insertLocalLayer(ZipTileProvider zipTileProvider, File inputFile, String label,
                              String imgExt, BBox bbox, int minZoom, int maxZoom, String extraData, boolean userDefined) {
        ContentValues vals = new ContentValues();
        vals.put("class", zipTileProvider.getClass().getName());
        // The path is optional. buildInfo passes vctrmap_src_fpath on to
        // ZipTileProvider.ZipTileInfo even when it is null.
        if (inputFile != null) {
            vals.put("vctrmap_src_fpath", inputFile.getAbsolutePath());
        }
        vals.put("user_defined", userDefined ? 1 : 0);
        vals.put("label", label);
        vals.put("img_ext", imgExt);
        vals.put("min_zoom", minZoom);
        vals.put("max_zoom", maxZoom);
        // Unlike the other inserts, tile size comes from the provider instead of the fixed 256.
        vals.put("tilesize", zipTileProvider.getTileSize());
        // cache_intern 0 with bulkdownload 1 is the pairing the other inserts use for
        // bulk-downloadable layers.
        vals.put("cache_intern", 0);
        vals.put("bulkdownload", 1);
        vals.put("offline", 1);
        vals.put("category", "Local");
        if (bbox != null) {
            vals.put("bbox", bbox.toSerialString());
        }
        if (extraData != null) {
            vals.put("extra", extraData);
        }

        return findLayerRow(database.insert(LayerManager.TABLE_NAME, columns[0], vals));
    }

    /**
     * Update the layer row with the given rowId and the values.
     *
     * @param rowId  The row to be updated.
     * @param values The replacement values.
     */
    void updateLayer(long rowId, ContentValues values) {
        StringBuilder sb = new StringBuilder();
        sb.append("_id").append("=?");

        String[] selArgs = {Long.toString(rowId)};

        // An id with no row causes no change and no error.
        database.update(TABLE_NAME, values, sb.toString(), selArgs);
    }

    /* ++++++++++++ convenience methods ++++++++++++ */

    void setHidden(long rowId, boolean hidden) {
        setColumnInt(rowId, columns[5], hidden ? 1 : 0);
    }

    void deleteLayer(long rowId) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append("_id").append("=?");
        String[] whereArgs = new String[]{Long.toString(rowId)};

        database.delete(LayerManager.TABLE_NAME, whereClause.toString(), whereArgs);
    }

    /**
     * Query the meta table and find the latest (max) version of the SDI.
     *
     * @return The persisted {@link LayersMeta} data of the latest entry or {@literal null} if none was found.
     */
    LayersMeta getLatestMeta() {
        LayersMeta result = null;

        String[] cols = new String[]{"_id", "version", "time"};
        // Matches the rows holding the highest version. An empty table gives no row and null.
        String selection = "version=(select max(version) from layers_meta)";
        Cursor c = database.query("layers_meta", cols, selection, null, null, null, null);
        if (c != null && c.moveToFirst()) {
            try {
                // If several rows share the top version, the first row the cursor returns is used.
                int id = c.getInt(c.getColumnIndex("_id"));
                int version = c.getInt(c.getColumnIndex("version"));
                long time = c.getLong(c.getColumnIndex("time"));
                result = new LayersMeta(id, version, time);
            } finally {
                c.close();
            }
        }
        return result;
    }

    /**
     * Copy the internal database to the target folder.
     *
     * @param targetPath The  target folder.
     * @return The destination file.
     * @throws IOException Thrown if an I/O error occurs.
     */
    File copyDatabaseTo(File targetPath) throws IOException {
        // Copies the file layers.db from the app's database directory. The copy keeps the same
        // name in the target folder.
        File inFile = context.getDatabasePath("layers.db");
        File outFile = new File(targetPath, "layers.db");
        FileUtils.copyFile(inFile, outFile);
        return outFile;
    }

    /**
     * Unregister the connectivity receiver.
     */
    void unregisterConnectivityReceiver() {
        if (context != null && connectivityReceiver != null) {
            context.unregisterReceiver(connectivityReceiver);
            // Clearing the field lets getInstance register a receiver again later.
            connectivityReceiver = null;
        }
    }

    void setListener(TileCacheInfo.Listener listener) {
        this.listener = listener;
    }

    /**
     * The standard SQLite helper class for creation and upgrading.
     */
    static class LayersDbHelper extends SQLiteOpenHelper {

        /**
         * The application must be a MapAppBase, which supplies populateLayers.
         */
        private final MapAppBase app;

        LayersDbHelper(Context context) {
            // Schema version 4. Each step from an older version must be added to onUpgrade.
            super(context, "layers.db", null, 4);

            app = (MapAppBase) context.getApplicationContext();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            try {
                StringBuilder sb = new StringBuilder();

                // This statement already has every column up to version 4, so onUpgrade only runs
                // for databases created at an earlier version.
                sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");

                sb.append("_id INTEGER PRIMARY KEY").append(" AUTOINCREMENT").append(" NOT NULL,");
                sb.append("label TEXT,");
                sb.append("category TEXT,");
                sb.append("class TEXT,");
                sb.append("burl TEXT,");
                sb.append("img_ext TEXT,");
                sb.append("fileSuffix TEXT,");
                sb.append("lc_name TEXT,");
                sb.append("lc_path TEXT,");
                sb.append("tilesize INTEGER DEFAULT 256,");
                sb.append("min_zoom INTEGER DEFAULT 0,");
                sb.append("max_zoom INTEGER,");
                sb.append("bbox TEXT,");
                sb.append("overlay INTEGER DEFAULT 0,");
                sb.append("req_scheme TEXT,");
                sb.append("tiling_scheme TEXT,");
                sb.append("cache_intern INTEGER DEFAULT 0,");
                sb.append("bulkdownload INTEGER DEFAULT 0,");
                sb.append("offline INTEGER DEFAULT 0,");
                sb.append("wms INTEGER DEFAULT 0,");
                sb.append("crs TEXT,");
                sb.append("wms_getcaps_url TEXT,");
                sb.append("vctrmap_src_fpath TEXT,");
                sb.append("user_defined INTEGER,");
                sb.append("hidden INTEGER DEFAULT 0,");
                sb.append("order_key INTEGER DEFAULT 0,");
                sb.append("tcValidTS INTEGER DEFAULT 0,");
                sb.append("renderConfigJSON TEXT,");
                sb.append("extra TEXT");


                sb.append(");");
                db.execSQL(sb.toString());

                sb = new StringBuilder();
                sb.append("CREATE TABLE IF NOT EXISTS ").append("layers_meta").append(" (");
                sb.append("_id INTEGER PRIMARY KEY").append(" AUTOINCREMENT").append(" NOT NULL,");
                sb.append(" version INTEGER NOT NULL,");
                sb.append(" time INTEGER,");
                sb.append(" sdi TEXT");
                sb.append(");");
                db.execSQL(sb.toString());

                // Default rows are inserted only after both tables exist.
                app.populateLayers(db);

            } catch (SQLException e) {
                AppLog.logException(e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each step is guarded by a version range, so a jump from 2 to 4 runs both steps in
            // order.
            if (oldVersion < 3 && newVersion >= 3) {
                AppLog.logInfo("Upgrading database from version " + oldVersion + " to " + newVersion);
                // columns[14] is vctrmap_src_fpath. Reordering columns would change which column
                // is added here.
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + columns[14] + " TEXT;");
            }

            if (oldVersion < 4 && newVersion >= 4) {
                // Both version 4 columns are added in one transaction, so a failure adds neither.
                db.beginTransaction();
                try {
                    AppLog.logInfo("Upgrading database from version " + oldVersion + " to " + newVersion);
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + "tcValidTS" + " INTEGER DEFAULT 0;");
                    // columns[15] is renderConfigJSON.
                    db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + columns[15] + " TEXT;");

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context localContext, Intent intent) {
            // A missing extra defaults to false, which is treated as connected.
            boolean connectionLost = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (!connectionLost && pendingRetry.size() > 0) {
                // Entries stay until onDone, so every broadcast with connectivity registers all of
                // them again.
                for (TileCacheInfo info : pendingRetry) {
                    info.prepare(context, LayerManager.this);
                }
            }
        }
    }

    @Override
    public void onPrepareError(TileCacheInfo tca, TileCacheInfo.Listener.Status status, String message) {
        if (status == TileCacheInfo.Listener.Status.ERR_NO_NETWORK_RETRY) {
            // Only this status queues a retry. Every status is forwarded.
            pendingRetry.add(tca);
        }
        if (listener != null) {
            listener.onPrepareError(tca, status, message);
        }
    }


    @Override
    public void onPrepared(TileCacheInfo tca, String message) {
        // Layers that finished leave the retry set, so later connectivity broadcasts skip them.
        if (pendingRetry.contains(tca)) {
            pendingRetry.remove(tca);
        }
        if (listener != null) {
            listener.onPrepared(tca, message);
        }
    }
}
