/*
 * Loads an MBTiles database's metadata and tile bounds, all inside the constructor. It first reads
 * the name/value rows of the metadata table into fields. It then runs min/max queries on the tiles
 * table at maxZoom and turns the resulting column and row indices into a BBox with TileMath, using
 * 256-pixel tiles. Any exception is logged, and the fields not yet set keep their defaults. The
 * getters only return stored values.
 */
package com.miberen.mapapp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.AppLog;

/**
 * Parser for MBTiles metadata.
 * <p/>
 * Reads the key/value pairs of the metadata table and computes the bounds of the tiles stored
 * for the maximum zoom level.
 */
class MBTilesMetadata {
    private SQLiteDatabase database;

    private String name;
    private String description;
    private String format;

    /**
     * Both stay 0 unless the metadata rows are present; maxZoom decides which zoom level the tile
     * bounds are computed from.
     */
    private int minZoom;
    private int maxZoom;

    private BBox metadataBounds;

    private BBox tileBounds;

    /**
     * Tile indices at maxZoom; the rows are converted from TMS numbering as num minus the stored
     * row.
     */
    int minColumn;
    int maxColumn;
    int minRow;
    int maxRow;

    MBTilesMetadata(SQLiteDatabase database) {
        this.database = database;

        Cursor c = null;
        try {
            String[] cols = new String[]{"name", "value"};
            c = database.query("metadata", cols, null, null, null, null, null);
            while (c.moveToNext()) {
                String name = c.getString(c.getColumnIndex("name"));
                String value = c.getString(c.getColumnIndex("value"));
                // Unknown keys are ignored. A non-numeric minzoom or maxzoom throws and aborts the
                // rest of the constructor, so tileBounds stays null.
                switch (name) {
                    case "name":
                        this.name = value;
                        break;
                    case "description":
                        this.description = value;
                        break;
                    case "format":
                        this.format = value;
                        break;
                    case "minzoom":
                        this.minZoom = Integer.parseInt(value);
                        break;
                    case "maxzoom":
                        this.maxZoom = Integer.parseInt(value);
                        break;
                    case "bounds": {
                        // stored as "left,bottom,right,top"
                        String[] sa = value.split(",");
                        // With fewer than four parts, metadataBounds stays null.
                        if (sa != null && sa.length >= 4) {
                            double n = Double.parseDouble(sa[3]);
                            double e = Double.parseDouble(sa[2]);
                            double s = Double.parseDouble(sa[1]);
                            double w = Double.parseDouble(sa[0]);
                            // For example, the value "-10,40,5,50" gives n=50, e=5, s=40, w=-10.
                            this.metadataBounds = new BBox(n, e, s, w);
                        }
                    }
                }
            }
            // Each cursor is closed explicitly before c is reused; the finally block closes the
            // last one.
            c.close();

            TileMath tm = new TileMath();
            // These starting values are kept whenever a query below returns no row.
            double n = Double.MIN_VALUE;
            double e = Double.MIN_VALUE;
            double s = Double.MAX_VALUE;
            double w = Double.MAX_VALUE;

            // An aggregate query without GROUP BY returns exactly one row, so moveToFirst succeeds
            // even when no tile exists at maxZoom.
            c = database.rawQuery("select min(tile_column) from tiles where zoom_level=?", new String[]{Integer.toString(maxZoom)});
            if (c.moveToFirst()) {
                minColumn = c.getInt(0);
                w = tm.tileXToLon(minColumn, maxZoom, 256);
            }
            c.close();
            c = database.rawQuery("select max(tile_column) from tiles where zoom_level=?", new String[]{Integer.toString(maxZoom)});
            if (c.moveToFirst()) {
                maxColumn = c.getInt(0);
                e = tm.tileXToLon(maxColumn, maxZoom, 256);
            }
            c.close();

            // tile rows are flipped (TMS scheme)
            int num = (int) Math.pow(2, maxZoom);
            c = database.rawQuery("select min(tile_row) from tiles where zoom_level=?", new String[]{Integer.toString(maxZoom)});
            if (c.moveToFirst()) {
                // For example, with maxZoom 2, num is 4, and a minimum TMS row of 0 gives minRow
                // 4, which tileYToLat turns into s.
                minRow = num - c.getInt(0);
                s = tm.tileYToLat(minRow, maxZoom, 256);
            }
            c.close();
            c = database.rawQuery("select max(tile_row) from tiles where zoom_level=?", new String[]{Integer.toString(maxZoom)});
            if (c.moveToFirst()) {
                maxRow = num - c.getInt(0);
                n = tm.tileYToLat(maxRow, maxZoom, 256);
            }
            c.close();

            // Same n, e, s, w argument order as the metadata bounds.
            tileBounds = new BBox(n, e, s, w);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            if (c != null)
                c.close();
        }
    }

    int getMinZoom() {
        return minZoom;
    }

    int getMaxZoom() {
        return maxZoom;
    }

    BBox getTileBounds() {
        // Null if the constructor failed before the bounds were built.
        return tileBounds;
    }
}
