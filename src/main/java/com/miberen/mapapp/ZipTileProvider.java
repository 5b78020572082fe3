/*
 * Offline tile source that reads map tiles from entries of zip archives. initialize opens the
 * archive named by a ZipTileInfo as a ZipSource with its bounds. createTileTask then returns a
 * ZipTileLoader per tile request: the loader searches the sources in order for the entry zoom/x/y
 * plus the file extension, decodes it into a bitmap, reports the outcome to the tile loader and
 * clears the tile's loading mark. getMapInfo separately scans an archive to derive its label, zoom
 * range and bounds; getTileFileName and getTileUrl return null because tiles come from archive
 * entries.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Tiles from a zip file as map tile source.
 *
 */
public class ZipTileProvider extends OobTileCache {

    /**
     * Searched in insertion order by each loader; the first source whose bounds intersect the tile
     * and that holds the entry supplies it.
     */
    protected ArrayList<ZipSource> sources = new ArrayList<ZipTileProvider.ZipSource>();
    /**
     * Null until a file is added; each successful addFile replaces it with that file's bounds
     * instead of merging.
     */
    protected BBox bounds = null;

    /**
     * One archive; its ZipFile is opened in the constructor, which throws IOException if the path
     * cannot be opened as a zip.
     */
    static class ZipSource {
        final String path;
        final ZipFile zipFile;
        final BBox bounds;
        final String suffix;

        ZipSource(String path, BBox bounds, String suffix) throws IOException {
            this.path = path;
            this.zipFile = new ZipFile(path);
            this.bounds = bounds;
            this.suffix = suffix;
        }
    }

    public ZipTileProvider() {
        // Marks the provider as offline through an inherited field.
        offline = true;
    }

    @Override
    public boolean requiresNetwork() {
        return false;
    }

    @Override
    public int getCacheType() {
        return super.getCacheType();
    }

    @Override
    public String getTileFileName(int x, int y, int zoom) {
        return null;
    }

    @Override
    public String getTileUrl(int x, int y, int zoom) {
        return null;
    }

    @Override
    public BBox getBounds() {
        return bounds;
    }

    @Override
    public void initialize(Context ctx, TileCacheInfo.InitConfig tci, MessageLog log) {
        // Base initialization runs first; a zip file is attached only when the config is a
        // ZipTileInfo.
        super.initialize(ctx, tci, log);
        if (tci instanceof ZipTileInfo) {
            addFile(ctx, (ZipTileInfo) tci, log);
        }
    }

    protected void addFile(Context ctx, ZipTileInfo ti, MessageLog log) {
        File f = new File(ti.filePath);
        // A missing file is reported to the log and adds no source, leaving the provider with no
        // tiles.
        if (!f.exists()) {
            log.addError(ctx.getString(R.string.not_available), "The file " + f.getAbsolutePath() + " does not exist!");
        } else {
            try {
                // Bounds are set only after the ZipSource opened, so a failed open leaves them
                // unchanged.
                sources.add(new ZipSource(f.getAbsolutePath(), ti.bounds, ""));
                bounds = ti.bounds;
            } catch (Exception e) {
                log.addError(ctx.getString(R.string.error_occurred), e.getLocalizedMessage());
            }

        }
    }

    /**
     * Reads the archive's tiles (entries named zoom/x/y): its label is the file name, its zoom
     * range that of the entries, its bounds those of the tiles at the lowest zoom.
     */
    MapInfo getMapInfo(Context ctx, File file) {
        // Starting values chosen so the first tile found sets both; once any tile exists, maxZoom
        // is no longer -1.
        int minZoom = Integer.MAX_VALUE, maxZoom = -1;
        ArrayList<int[]> tiles = new ArrayList<>();
        try (ZipFile zip = new ZipFile(file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                String[] zxy = entries.nextElement().getName().split("/");
                // Only names of exactly three parts whose joined text is all digits count:
                // "12/2200/1343" passes, "12/2200/1343.png" fails on the dot, and a directory
                // "12/2200/" splits into only two parts.
                if (zxy.length == 3 && (zxy[0] + zxy[1] + zxy[2]).matches("\\d+")) {
                    int[] tile = {Integer.parseInt(zxy[0]), Integer.parseInt(zxy[1]), Integer.parseInt(zxy[2])};
                    tiles.add(tile);
                    minZoom = Math.min(minZoom, tile[0]);
                    maxZoom = Math.max(maxZoom, tile[0]);
                }
            }
        } catch (IOException e) {
            // An unreadable archive yields a MapInfo with only the message and no label, bounds or
            // zoom range.
            return new MapInfo(e.getLocalizedMessage(), null, null, 0, 0);
        }
        if (tiles.isEmpty()) {
            return new MapInfo(ctx.getString(R.string.archive_without_tiles), null, null, 0, 0);
        }
        // Bounds are the union of the tiles at the lowest zoom only, e.g. tiles 10/5/3 and 10/6/3
        // give their joint box while tiles at zoom 11 are ignored.
        TileBoundsCalculator calc = new TileBoundsCalculator();
        BBox bbox = null;
        for (int[] tile : tiles) {
            if (tile[0] == minZoom) {
                BBox tileBox = calc.tileToBBox(tile[1], tile[2], tile[0], null);
                bbox = bbox == null ? tileBox : bbox.union(tileBox);
            }
        }
        String name = file.getName();
        // Drops the last extension unless the dot is the first character: "alps.zip" gives "alps",
        // ".zip" stays ".zip".
        String label = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        return new MapInfo(null, label, bbox, minZoom, maxZoom);
    }

    @Override
    public boolean prepare(Context ctx, TileCacheInfo.Listener listener) {
        // Nothing to prepare; archives are already opened in initialize.
        return true;
    }

    @Override
    public TileProcessor createTileTask(TileRequest tile) {
        // With an empty source list the loader finds no stream and only clears the tile's loading
        // mark.
        return sources != null ? new ZipTileLoader(tile) : null;
    }

    /**
     * Loads a single tile from the zip sources.
     */
    class ZipTileLoader extends TileProcessor {
        private TileLoader loader;
        private IndexedItemListener callback;

        private final TileRequest tile;

        ZipTileLoader(TileRequest tile) {
            this.tile = tile;
        }

        /**
         * Returns null when no intersecting source holds the entry or every read fails.
         */
        private InputStream openTileStream() {
            InputStream is = null;
            for (ZipSource zs : sources) {
                // Sources whose bounds do not cover the tile are not searched.
                if (!tileIntersects(zs.bounds, tile.x, tile.y, tile.zoom))
                    continue;

                StringBuilder sb = new StringBuilder();
                // Entry name is zoom/x/y plus fileExtension, e.g. zoom 12, x 2200, y 1343 with
                // ".png" gives "12/2200/1343.png". ZipSource.suffix is not used here.
                sb.append(Integer.toString(tile.zoom)).append("/").append(Integer.toString(tile.x)).append("/").append(Integer.toString(tile.y));
                // fileExtension is inherited; when it is null, entry names carry no extension.
                if (fileExtension != null) {
                    sb.append(fileExtension);
                }
                String entryName = sb.toString();


                try {
                    ZipEntry zEntry = zs.zipFile.getEntry(entryName);
                    if (zEntry != null) {
                        is = zs.zipFile.getInputStream(zEntry);
                        // Stops at the first match; run closes the stream.
                        break;
                    } else {
                        AppLog.logInfo("entry is null!");
                    }
                } catch (IOException e) {
                    AppLog.logException(e);
                }
            }
            return is;
        }

        @Override
        void processTile(TileLoader loader, IndexedItemListener callback) {
            // Only stores the loader and callback; run uses them, so processTile must be called
            // before run.
            this.loader = loader;
            this.callback = callback;
        }

        @Override
        public void run() {
            InputStream is = openTileStream();
            // When no stream was found, no listener is notified and only the loading mark is
            // cleared.
            if (is != null) {
                try {
                    Bitmap b = BitmapFactory.decodeStream(is);
                    // Code 1 is sent after the bitmap is stored; a null decode result means
                    // undecodable data and is sent as code 2 with nothing stored.
                    if (b != null) {
                        /* Store the loaded bitmap */
                        loader.storeBitmap(tile, b);
                        /* Inform the requester about the new bitmap */
                        loader.notifyListener(callback, 1, tile);
                    } else {
                        loader.notifyListener(callback, 2, tile);
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                    loader.notifyListener(callback, 2, tile);
                } catch (OutOfMemoryError e) {
                    AppLog.logException(e);
                    loader.notifyFailure(callback, tile);
                } finally {
                    // Closing releases the entry stream whether decoding succeeded or failed.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            AppLog.logException(e);
                        }
                    }
                }
            }

            /* Since the loading is done, remove it from the list of loading tiles */
            loader.removeLoading(tile);
        }
    }

    /**
     * Subclass of the tile-cache-info class to handle a single zip-file
     */
    static class ZipTileInfo extends TileCacheInfo.InitConfig {
        /**
         * Path of the archive that addFile opens; bounds become the ZipSource's bounds.
         */
        final String filePath;
        final BBox bounds;
        final String label;

        ZipTileInfo(String filePath, BBox bounds, String idString, String desc, int minZoom, int maxZoom, String label) {
            // The label stays in this subclass; the base config gets the id, description and zoom
            // range.
            super(null, idString, null, desc, minZoom, maxZoom, 256, false, false);
            this.filePath = filePath;
            this.bounds = bounds;
            this.label = label;
        }
    }
}
