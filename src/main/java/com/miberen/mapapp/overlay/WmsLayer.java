package com.miberen.mapapp.overlay;

import com.miberen.mapapp.ProjectionRegistry;
import com.miberen.mapapp.TileBoundsCalculator;
import com.miberen.mapapp.model.BBox;
import com.miberen.mapapp.util.MapTileSource;
import com.miberen.mapapp.util.WmsUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A map tile source for a "standard" WMS.
 *
 */
public class WmsLayer implements MapTileSource {

    /**
     * The default parameter order for WMS requests.
     */
    public static final WmsParam[] DEFAULT_PARAM_ORDER = new WmsParam[]{
            WmsParam.SERVICE, WmsParam.REQUEST, WmsParam.VERSION, WmsParam.SRS,
            WmsParam.LAYERS, WmsParam.STYLES, WmsParam.EXCEPTIONS, WmsParam.FORMAT,
            WmsParam.TRANSPARENT
    };

    /**
     * Alternative parameter order with layers and format first.
     * With this order the base url is only followed by '&'.
     */
    public static final WmsParam[] ALT_PARAM_ORDER = new WmsParam[]{
            WmsParam.LAYERS, WmsParam.FORMAT, WmsParam.SERVICE, WmsParam.VERSION,
            WmsParam.REQUEST, WmsParam.STYLES, WmsParam.SRS
    };

    /**
     * The value for the minimum zoom.
     */
    int minZoom = 0;
    private final WmsUtils bboxFormatter = new WmsUtils();
    final TileBoundsCalculator tileCalc = new TileBoundsCalculator();
    /**
     * Locale.US forces '.' as the decimal separator whatever the device locale. It gives up to
     * nine fraction digits, e.g. 1234.5 becomes "1234.5".
     */
    private final DecimalFormat coordFormat = new DecimalFormat("##.#########", new DecimalFormatSymbols(Locale.US));
    private WmsParam[] paramOrder = DEFAULT_PARAM_ORDER;
    /**
     * Scratch arrays reused by every appendBbox call for the projected corners.
     */
    private double[] minXY = new double[2];
    private double[] maxXY = new double[2];

    final String baseUrl;

    private final String version;

    private final int crs;

    private final String layers;

    final BBox bbox;

    public String extraParams = null;

    private ProjectionRegistry projector;

    public WmsLayer(WmsConfig config) {
        this(config.version, config.serviceUrl, config.crs, config.layers, config.format,
                config.styles, config.exceptions, config.transparent, config.extraParams,
                config.paramOrder);
    }

    /**
     * Base constructor.
     *
     * @param serviceUrl The service url.
     * @param version    The WMS version.
     * @param crs        The CRS code.
     * @param layers     The layer(s) name.
     */
    public WmsLayer(String serviceUrl, String version, int crs, String layers) {
        this.baseUrl = serviceUrl;
        this.version = version;
        this.crs = crs;
        if (crs == 4647) projector = ProjectionRegistry.getInstance();
        // Spaces in layer names become %20 because the names go into the URL as they are. This
        // constructor stores serviceUrl as baseUrl without adding any query parameters.
        this.layers = layers != null ? layers.replace(" ", "%20") : layers;
        this.bbox = new BBox();
        this.paramOrder = DEFAULT_PARAM_ORDER;
        this.extraParams = null;
    }

    /**
     * The base constructor.
     *
     * @param version     WMS version
     * @param serviceUrl  The URL for the web map service. Must be non null.
     * @param crs         The CRS code.
     * @param layers      The layer(s). Can be null.
     * @param format      The image format. Must be non null!
     * @param styles      The styles. Can be null.
     * @param exceptions  The exception type.
     * @param transparent transparent?
     * @param extraParams Extra parameters. Can be null.
     * @param paramOrder  The parameter order. Must be non-null!
     */
    private WmsLayer(final String version, String serviceUrl, int crs, final String layers, String format, final String styles,
                     String exceptions, boolean transparent, String extraParams, WmsParam[] paramOrder) {
        if (serviceUrl == null) {
            throw new IllegalArgumentException("service base must not be null !!");
        }
        if (format == null) {
            throw new IllegalArgumentException("image format must be given !!");
        }
        if (paramOrder == null) {
            throw new IllegalArgumentException("parameter order must be given !!");
        }

        // Only these CRS codes are accepted. 4647 also needs the projection registry to transform
        // bbox corners in appendBbox.
        switch (crs) {
            case 102100:
            case 900913:
            case 102113:
            case 3857:
            case 4326:
                break;
            case 4647:
                projector = ProjectionRegistry.getInstance();
                break;
            default:
                throw new IllegalArgumentException("Illegal crs!");
        }

        this.version = version;
        this.crs = crs;
        this.bbox = new BBox();
        this.layers = layers != null ? layers.replace(" ", "%20") : layers;

        this.extraParams = extraParams;
        // Extra params are appended as they are after the size parameters, so a leading '&' is
        // ensured once here.
        if (this.extraParams != null && !this.extraParams.startsWith("&")) {
            this.extraParams = "&" + this.extraParams;
        }

        this.paramOrder = paramOrder;

		/*
         * Build the URL
		 */
        StringBuilder buf = new StringBuilder(serviceUrl);
        // An identity comparison: only the ALT_PARAM_ORDER array itself takes this branch, not an
        // equal copy.
        if (this.paramOrder == ALT_PARAM_ORDER) {
            if (!serviceUrl.endsWith("&")) {
                buf.append("&");
            }
        } else {
            // A separator is added only when the URL does not already end in one. It is '?' when
            // there is no query yet, otherwise '&'.
            if (!serviceUrl.endsWith("?") && !serviceUrl.endsWith("&")) {
                if (!serviceUrl.contains("?")) {
                    buf.append("?");
                } else {
                    buf.append("&");
                }
            }
        }
        // The counter advances for every entry in the order, whether that parameter was written or
        // not.
        int pcnt = 0;
        for (WmsParam p : this.paramOrder) {
            switch (p) {
                case LAYERS:
                    if (layers != null) {
                        appendSeparator(buf, pcnt);
                        buf.append("LAYERS=");
                        buf.append(this.layers);
                    }
                    break;
                case FORMAT:
                    appendSeparator(buf, pcnt);
                    buf.append("FORMAT=").append(format);
                    break;
                case SERVICE:
                    // The check ignores case, so SERVICE=WMS already present in the service URL is
                    // not written twice.
                    if (!buf.toString().toLowerCase().contains("service=wms")) {
                        appendSeparator(buf, pcnt);
                        buf.append("SERVICE=WMS");
                    }
                    break;
                case VERSION:
                    appendSeparator(buf, pcnt);
                    buf.append("VERSION=").append(this.version);
                    break;
                case REQUEST:
                    appendSeparator(buf, pcnt);
                    buf.append("REQUEST=GetMap");
                    break;
                case STYLES:
                    if (styles != null) {
                        appendSeparator(buf, pcnt);
                        buf.append("STYLES=").append(styles);
                    }
                    break;
                case SRS:
                    appendSeparator(buf, pcnt);
                    appendSrs(buf);
                    break;
                case EXCEPTIONS:
                    if (exceptions != null) {
                        appendSeparator(buf, pcnt);
                        buf.append("EXCEPTIONS=").append(exceptions);
                    }
                    break;
                case TRANSPARENT:
                    if (transparent) {
                        appendSeparator(buf, pcnt);
                        buf.append("transparent=TRUE");
                    }
                    break;
            }
            pcnt++;
        }
        // baseUrl holds the fixed part of the query. BBOX, WIDTH, HEIGHT and extra params are
        // added per request in buildUrl.
        this.baseUrl = buf.toString();
    }

    private String formatCoord(double coord) {
        return coordFormat.format(coord);
    }

    /**
     * WMS 1.3.0 names the parameter CRS, other versions SRS. For 4326 under 1.3.0, CRS:84 is sent,
     * which uses lon/lat axis order.
     */
    private void appendSrs(StringBuilder buf) {
        switch (version) {
            case "1.1.1":
                buf.append("SRS=");
                break;
            case "1.3.0":
                buf.append("CRS=");
                break;
            default:
                buf.append("SRS=");
                break;
        }
        switch (this.crs) {
            case 4326:
                if ("1.3.0".equals(version)) buf.append("CRS:84");
                else buf.append("EPSG:4326");
                break;
            case 3857:
                buf.append("EPSG:3857");
                break;
            case 900913:
                // Written with the colon already percent-encoded.
                buf.append("EPSG%3A900913");
                break;
            case 4647:
                buf.append("EPSG:4647");
                break;
            case 102113:
                buf.append("EPSG:102113");
                break;
            case 102100:
                buf.append("EPSG:102100");
                break;
        }
    }

    /**
     * Append the separator to the URL.
     *
     * @param buf         The StringBuilder to append to.
     * @param paramIndex  The position of the parameter in the parameter order.
     */
    private void appendSeparator(StringBuilder buf, int paramIndex) {
        // Nothing goes before the first entry, since the base URL already ends in its separator.
        // After that it is '?' if the buffer has none yet, else '&'.
        if (paramIndex > 0) {
            if (buf.indexOf("?") == -1) {
                buf.append("?");
            } else {
                buf.append("&");
            }
        }
    }

    @Override
    public int getMinZoom() {
        return minZoom;
    }

    @Override
    public int getMaxZoom(int zoom) {
        return 0;
    }

    @Override
    public String getTileUrl(int col, int row, int zoom) {
        return getTileUrl(col, row, zoom, 256, 256);
    }

    /**
     * Returns the final URL for the tile.
     *
     * @param col    The x value
     * @param row    The tile row
     * @param zoom   The zoom value
     * @param width  The requested width for the tile. In standard case 256.
     * @param height The requested height for the tile. In standard case 256.
     * @return String
     */
    public String getTileUrl(int col, int row, int zoom, int width, int height) {
        // Fills the shared bbox field, which is overwritten on every call.
        tileCalc.tileToBBox(col, row, zoom, bbox);
        return buildUrl(bbox, width, height);
    }

    /**
     * Builds the request URL
     *
     * @param bbox   The bounding box for the request.
     * @param width  Image width.
     * @param height Image height.
     * @return The WMS request URL.
     */
    public String buildUrl(BBox bbox, int width, int height) {
        StringBuilder buf = new StringBuilder(baseUrl);
        appendBbox(buf, bbox);
        appendSize(buf, width, height);
        if (this.extraParams != null) {
            buf.append(this.extraParams);
        }
        return buf.toString();
    }

    void appendSize(StringBuilder buf, int width, int height) {
        // Always starts with '&' because baseUrl already carries the query.
        buf.append("&WIDTH=");
        buf.append(Integer.toString(width));
        buf.append("&HEIGHT=");
        buf.append(Integer.toString(height));
    }

    void appendBbox(StringBuilder buf, BBox bbox) {
        buf.append("&BBOX=");
        switch (crs) {
            case 4326:
                buf.append(bboxFormatter.formatBBox(bbox));
                break;
            case 4647:
                // The north-west corner goes into minXY and the south-east corner into maxXY.
                projector.transform(4647, bbox.getWest(), bbox.getNorth(), minXY);
                projector.transform(4647, bbox.getEast(), bbox.getSouth(), maxXY);

                buf.append(formatCoord(minXY[1])).append(",").append(formatCoord(maxXY[0]))
                        .append(",").append(formatCoord(maxXY[1])).append(",").append(
                        formatCoord(minXY[0]));
                break;
            default:
                // toMercator takes latitude first, then longitude.
                bboxFormatter.toMercator(bbox.getNorth(), bbox.getWest(), minXY);
                bboxFormatter.toMercator(bbox.getSouth(), bbox.getEast(), maxXY);

                buf.append(formatCoord(minXY[1])).append(",").append(formatCoord(maxXY[0]))
                        .append(",").append(formatCoord(maxXY[1])).append(",").append(
                        formatCoord(minXY[0]));
                break;
        }
    }

    @Override
    public int getTileRows(int zoom) {
        return 0;
    }

    @Override
    public String getCopyright() {
        return "WMS";
    }

    @Override
    public String getAttribution() {
        return this.extraParams;
    }

    @Override
    public String getUrlTemplate() {
        return this.baseUrl;
    }

    /**
     * Returns the base url.
     *
     * @return The base url.
     */
    public String getBaseUrl() {
        return this.baseUrl;
    }

    /**
     * Returns the layers.
     *
     * @return The layers.
     */
    public String getLayers() {
        return this.layers;
    }

    /**
     * Returns the CRS.
     *
     * @return The CRS.
     */
    public int getCrs() {
        return crs;
    }

    /**
     * Returns the WMS version.
     *
     * @return The WMS version.
     */
    public String getVersion() {
        return version;
    }

    enum WmsParam {
        LAYERS, FORMAT, SERVICE, VERSION, REQUEST, STYLES, SRS, EXCEPTIONS, TRANSPARENT
    }

    /**
     * Helper for configuring a WMS layer.
     *
     */
    public static class WmsConfig {

        /**
         * Defaults to WMS 1.1.1. Styles default to "", which still writes an empty STYLES=
         * parameter; only null leaves it out.
         */
        String version = "1.1.1";
        final String serviceUrl;
        final int crs;
        final String layers;
        final String format;
        public String extraParams;
        public String styles = "";
        public String exceptions = null;
        public boolean transparent = false;
        public WmsParam[] paramOrder = DEFAULT_PARAM_ORDER;

        /**
         * Construct a WMS config with minimum parameters and empty styles.
         *
         * @param serviceUrl The service Url.
         * @param crs        The CRS.
         * @param layers     The layer(s)
         * @param format     The image format.
         */
        public WmsConfig(String serviceUrl, int crs, String layers, String format) {
            this(serviceUrl, crs, layers, format, "");
        }

        /**
         * Construct a WMS config with minimum parameters.
         *
         * @param serviceUrl The service Url.
         * @param crs        The CRS.
         * @param layers     The layer(s)
         * @param format     The image format.
         * @param styles     The styles.
         */
        public WmsConfig(String serviceUrl, int crs, String layers, String format, String styles) {
            this.serviceUrl = serviceUrl;
            this.crs = crs;
            this.layers = layers;
            this.format = format;
            this.styles = styles;
        }
    }
}
