/*
 * Serves map tiles from a single read-only sqlite mbtiles file. initialize opens one database
 * handle and shares it with an MBTilesMetadata, which supplies the zoom range and tile bounds, and
 * with an MBTilesProvider, which getFileValidator creates lazily and which copies single tiles
 * from the tiles table into PNG files. initialize must run before getFileValidator or the zoom
 * getters, because those read the database and metadata fields it sets.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Tile cache backed by a single mbtiles (sqlite) file.
 */
public class MBTilesCacheInfo extends LocalRenderedTileCacheInfo {

    /**
     * The only file extension this cache type reports.
     */
    private static final String[] EXTENSIONS = new String[]{".mbtiles"};
    /**
     * Created on the first getFileValidator call and reused by every later call.
     */
    private FileValidator tileProvider;

    private SQLiteDatabase database;
    private MBTilesMetadata metadata;
    private File file;

    @Override
    public void initialize(Context ctx, InitConfig initConfig, MessageLog messageLog) {
        super.initialize(ctx, initConfig, messageLog);

        // Other config types leave file, database and metadata unset, so computeBounds then falls
        // back to BBox.WORLD.
        if (initConfig instanceof LocalRenderedTCInitConfig) {
            LocalRenderedTCInitConfig config = (LocalRenderedTCInitConfig) initConfig;
            this.file = new File(config.path);
            if (!file.exists()) {
                messageLog.addError("An error occurred", "The give file does not exist!");
            }

            // Read-only. The handle is shared with the metadata and the provider, and reset()
            // leaves it open.
            database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            metadata = new MBTilesMetadata(database);
            // The inherited bounds come from the tiles actually stored at the maximum zoom, not
            // from the metadata table's bounds entry.
            bounds = this.metadata.getTileBounds();
        }
    }

    @Override
    public String[] getSupportedExtensions() {
        return EXTENSIONS;
    }

    @Override
    public BBox computeBounds(Context ctx, File baseFolder, File file) {
        return metadata != null ? metadata.getTileBounds() : BBox.WORLD;
    }

    @Override
    public FileValidator getFileValidator(Context ctx) {
        // If construction throws, the exception is logged, null is returned, and the next call
        // tries again.
        if (tileProvider == null) {
            try {
                tileProvider = new MBTilesProvider(database, metadata);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
        return tileProvider;
    }

    @Override
    public String getLabel() {
        return "MBTiles";
    }

    @Override
    public void reset() {
    }

    @Override
    public int getDefaultZoom() {
        // The default zoom is the metadata minimum zoom, which is 0 when the metadata table has no
        // minzoom row.
        return metadata.getMinZoom();
    }

    @Override
    public int getMaxZoomLevel() {
        return metadata.getMaxZoom();
    }

    @Override
    public int getMinZoomLevel() {
        return metadata.getMinZoom();
    }

    /**
     * Reads tiles from the mbtiles database and writes them as PNG files.
     */
    private static class MBTilesProvider extends DownloadFileBase {
        private final SQLiteDatabase database;
        private final MBTilesMetadata metadata;

        private MBTilesProvider(SQLiteDatabase database, MBTilesMetadata metadata) {
            this.database = database;
            this.metadata = metadata;
        }

        @Override
        public boolean accept(int x, int y, int zoom, File file) {
            Cursor c = null;
            FileOutputStream fos = null;
            // tile rows are flipped (TMS scheme)
            int newY = ((int) Math.pow(2, zoom)) - 1 - y;
            // The tile is written to a partial file first and renamed onto the target only after
            // compression finishes, so an interrupted write never leaves a truncated file under
            // the final name.
            File partialFile = getPartialFile(file);
            try {
                StringBuilder sb = new StringBuilder("select ").append("tile_data")
                        .append(" from ").append("tiles")
                        .append(" where ").append("tile_column").append("=? AND ")
                        .append("tile_row").append("=? AND ")
                        .append("zoom_level").append("=?");
                // Query arguments are the column, the flipped row and the zoom; for example, zoom
                // 3 and y 2 give newY = 8 - 1 - 2 = 5.
                c = database.rawQuery(sb.toString(), new String[]{Integer.toString(x), Integer.toString(newY), Integer.toString(zoom)});
                // With no matching row, nothing is written.
                if (c.moveToFirst()) {
                    byte[] bitmapBytes = c.getBlob(c.getColumnIndex("tile_data"));
                    // decodeByteArray returns null for data it cannot decode, and in that case
                    // nothing is written.
                    Bitmap b = BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length);
                    if (b != null) {
                        fos = new FileOutputStream(partialFile);
                        // Tiles are always re-encoded as PNG at quality 100, whatever format is
                        // stored, and the bitmap is recycled right after.
                        b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        b.recycle();

                        // Success is judged below by file.exists(), not by the return value of
                        // renameTo.
                        partialFile.renameTo(file);
                    }
                }
                // Reports whether the tile was written.
                return file.exists();
            } catch (Exception e) {
                // After logging, control falls through to return false.
                AppLog.logException(e);
            } finally {
                try {
                    if (c != null) c.close();
                    // The cursor is closed before the stream; an IOException from closing is only
                    // logged.
                    if (fos != null) fos.close();
                } catch (IOException e) {
                    AppLog.logException(e);
                }
            }
            return false;
        }
    }
}
