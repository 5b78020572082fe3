/*
 * Produces tile request URLs for a WMTS service described by parsed capabilities. The constructor
 * checks the config, resolves the named tile matrix set and builds a URL template for REST or
 * key-value encoding. For each matrix it projects the top-left corner and records that corner's
 * sub-tile pixel offset. getTileUrl then looks up the matrix for a zoom and fills in the matrix,
 * column and row. The config and template are fixed after construction, and projectedCorner is a
 * scratch array overwritten on every projection.
 */
package com.miberen.mapapp.overlay;

import com.miberen.mapapp.ProjectionRegistry;
import com.miberen.mapapp.TileMath;
import com.miberen.mapapp.util.MapTileSource;
import com.miberen.mapapp.xml.Capabilities;

import java.util.HashMap;

/**
 * Map tile source for WMTS services.
 *
 */
public class WmtsLayer implements MapTileSource {

    private final WmtsConfig config;
    public String extraParams;
    private double[] projectedCorner = new double[2];
    private TileMath tileMath = new TileMath();
    private final ProjectionRegistry projector;
    private final String crsCode;
    private Capabilities.TileMatrixSet tileMatrixSet;
    private Capabilities.RequestEncoding encoding = Capabilities.RequestEncoding.REST;
    /**
     * Matrices are keyed by their zoom level; a matrix sharing a zoom with an earlier one replaces
     * it.
     */
    private HashMap<Integer, Capabilities.TileMatrix> tileMatrices = new HashMap<Integer, Capabilities.TileMatrix>();
    /**
     * Pixel offset of each matrix's projected top-left corner within its 256-pixel tile, keyed by
     * zoom.
     */
    private HashMap<Integer, Integer> colOffsets = new HashMap<Integer, Integer>();
    private HashMap<Integer, Integer> rowOffsets = new HashMap<Integer, Integer>();
    private String urlTemplate;

    public WmtsLayer(WmtsConfig config) {
        // validate throws before any field is set if the capabilities or the matrix set id is
        // missing.
        config.validate();
        this.config = config;

        this.extraParams = config.extraParams;
        // A leading '&' lets extraParams be appended directly after the last query parameter, so
        // 'key=abc' becomes '&key=abc'.
        if (this.extraParams != null && !this.extraParams.startsWith("&")) {
            this.extraParams = "&" + this.extraParams;
        }

        this.projector = ProjectionRegistry.getInstance();
        // Corner coordinates are projected with the string registered for code 3857, both here and
        // in getTileUrl.
        this.crsCode = projector.getProjString(3857);

        tileMatrixSet = config.capabilities.getTileMatrixSet(config.tileMatrixSetId);
        // An unknown matrix set id fails here rather than when tiles are requested.
        if (tileMatrixSet == null) {
            throw new IllegalArgumentException("TileMatrixSet with id " + config.tileMatrixSetId + " does not exist.");
        }

        switch (config.encoding) {
            case REST:
                // The configured layer is used when it links the matrix set, else the first layer
                // that does.
                Capabilities.Layer restLayer = config.capabilities.findLayer(config.tileMatrixSetId);
                // A listed layer replaces the default only if its identifier equals the configured
                // layer and it lists this matrix set.
                for (Capabilities.Layer l : config.capabilities.layers) {
                    if (l.identifier != null && l.identifier.equals(config.layer)
                            && l.tileMatrixSetIds.contains(config.tileMatrixSetId)) {
                        restLayer = l;
                        break;
                    }
                }
                // The REST template receives the matrix set id now; {TileMatrix}, {TileCol} and
                // {TileRow} are filled in per tile.
                this.urlTemplate = restLayer
                        .resourceUrl.template.replace("{TileMatrixSet}", config.tileMatrixSetId);
                if (this.urlTemplate == null) {
                    throw new IllegalArgumentException("Resource URL template is null!");
                }
                // Without a style, any {Style} placeholder stays in the template.
                if (config.style != null) {
                    this.urlTemplate = this.urlTemplate.replace("{Style}", config.style);
                }
                break;
            case KVP:
                // KVP parameter as defined by WMTS server
                StringBuilder urlBuffer = new StringBuilder(config.capabilities.operationUrls.get(Capabilities.RequestEncoding.KVP)).append("Service").append("=WMTS&").append("Request").append("=GetTile&").append(
                        "VERSION=1.0.0").append("&Layer=").append(config.layer).append("&Style=").append(config.style).append("&Format=").append(config.format).append("&").append(
                        "TileMatrixSet").append("=").append(config.tileMatrixSetId).append("&");

                // The KVP template starts from the server's KVP operation URL, appended with no
                // separator. It ends with '&' so getTileUrl can add TileMatrix, TileRow and
                // TileCol directly.
                this.urlTemplate = urlBuffer.toString();
                break;
        }

        for (Capabilities.TileMatrix tileMatrix : tileMatrixSet.tileMatrices) {
            tileMatrices.put(tileMatrix.zoomLevel, tileMatrix);
            double[] topLeft = tileMatrix.topLeftCorner;
            projector.transformDatum(crsCode, topLeft[0], topLeft[1], projectedCorner, true);
            double x = projectedCorner[0];
            double y = projectedCorner[1];

            // The corner's pixel X at this zoom with 256-pixel tiles, reduced modulo 256 to a
            // position within one tile; pixel 1000 gives 1000 % 256 = 232. Java's remainder keeps
            // the sign, so a negative pixel gives a negative offset.
            int colOffset = (int) (tileMath.lonToPixelX(x, tileMatrix.zoomLevel, 256) % 256);
            colOffsets.put(tileMatrix.zoomLevel, colOffset);

            int rowOffset = (int) (tileMath.latToPixelY(y, tileMatrix.zoomLevel, 256) % 256);
            rowOffsets.put(tileMatrix.zoomLevel, rowOffset);
        }
    }

    @Override
    public int getMinZoom() {
        return tileMatrixSet.minZoom;
    }

    @Override
    public int getMaxZoom(int zoom) {
        return colOffsets.containsKey(zoom) ? colOffsets.get(zoom) : 0;
    }

    /**
     * {@inheritDoc}
     *
     * @param col  The x value
     * @param row  The tile row
     * @param zoom The zoom value
     * @return The URL
     */
    @Override
    public String getTileUrl(int col, int row, int zoom) {
        // Zooms outside the set's range, or missing from its matrices, yield null rather than a
        // URL.
        if (zoom < tileMatrixSet.minZoom || zoom > tileMatrixSet.maxZoom) {
            return null;
        }
        Capabilities.TileMatrix tileMatrix = tileMatrices.get(zoom);
        if (tileMatrix == null) {
            return null;
        }
        double[] tl = tileMatrix.topLeftCorner;
        projector.transformDatum(crsCode, tl[0], tl[1], projectedCorner, true);
        double x = projectedCorner[0];
        double y = projectedCorner[1];
        // Tile indices of the matrix's projected top-left corner. KVP requests are made relative
        // to it, so with the corner in tile 3 and col 10 the request asks for TileCol 7.
        long offX = tileMath.lonToTileX(x, zoom, 256);
        long offY = tileMath.latToTileYClamped(y, zoom, 256);

        long irow = row - offY;
        long icol = col - offX;

        String url = null;
        switch (config.encoding) {
            case REST:
                // REST placeholders get col and row exactly as passed in, without the corner
                // offsets.
                StringBuilder restUrlBuilder = new StringBuilder(this.urlTemplate.replace("{TileMatrix}", tileMatrix.identifier).replace(
                        "{TileCol}", Long.toString(col)).replace("{TileRow}", Long.toString(row)));
                if (this.extraParams != null) {
                    restUrlBuilder.append(this.extraParams);
                }
                url = restUrlBuilder.toString();
                break;
            case KVP:
                StringBuilder kvpUrlBuilder = new StringBuilder(this.urlTemplate);
                kvpUrlBuilder.append("TileMatrix").append("=").append(tileMatrix.identifier).append(
                        "&TileRow=").append(Long.toString(irow)).append("&TileCol=").append(Long.toString(icol));
                if (this.extraParams != null) {
                    kvpUrlBuilder.append(this.extraParams);
                }
                url = kvpUrlBuilder.toString();
                break;
        }
        return url;
    }

    @Override
    public int getTileRows(int zoom) {
        return rowOffsets.containsKey(zoom) ? rowOffsets.get(zoom) : 0;
    }

    @Override
    public String getCopyright() {
        return "WMTS";
    }

    @Override
    public String getAttribution() {
        return this.extraParams;
    }

    @Override
    public String getUrlTemplate() {
        return null;
    }

    /**
     * An {@link WmtsLayer} config.
     *
     */
    public static class WmtsConfig {

        final Capabilities capabilities;
        final String tileMatrixSetId;
        public Capabilities.RequestEncoding encoding = Capabilities.RequestEncoding.REST;
        public int srid = 3857;
        public String format = "image/png";
        public String layer;
        public String extraParams;
        final String style;

        public WmtsConfig(Capabilities capabilities, String tileMatrixSetId, String style) {
            this(capabilities, tileMatrixSetId, null, style);
        }

        public WmtsConfig(Capabilities capabilities, String tileMatrixSetId, String layer, String style) {
            this.capabilities = capabilities;
            this.tileMatrixSetId = tileMatrixSetId;
            this.style = style;

            // Without an explicit layer, the first layer listed in the capabilities is used when
            // there is one.
            if (layer == null && capabilities.layers != null && capabilities.layers.size() > 0) {
                this.layer = capabilities.layers.get(0).identifier;
            } else {
                this.layer = layer;
            }

            // The encoding follows the capabilities only when exactly one is advertised; otherwise
            // it stays REST unless the public field is changed.
            if (capabilities.requestEncodings != null && capabilities.requestEncodings.size() == 1) {
                // NOTE: get first encoding
                this.encoding = capabilities.requestEncodings.get(0);
            }
        }

        /**
         * Only the capabilities and the matrix set id are checked; layer, style and format may be
         * null.
         */
        void validate() {
            if (this.capabilities == null) {
                throw new IllegalArgumentException("capsInfo must not be null!");
            }
            if (this.tileMatrixSetId == null) {
                throw new IllegalArgumentException("tileMatrixSetId must not be null!");
            }
        }
    }
}
