package com.miberen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for a WMS/WMTS map server (geodata.example): GetCapabilities documents for WMS 1.1.1
 * and 1.3.0 (path /wms) and WMTS 1.0.0 (path /wmts), built from the layers in
 * stubs/data/layers.csv; the WMTS tile matrix set is the web mercator pyramid up to the deepest
 * layer zoom. Other requests get an OGC ServiceExceptionReport.
 */
public class OgcStandIn implements HttpHandler {

    public static final String HOST = "geodata.example";
    private static final String BASE = "http://" + HOST;
    private static final double HALF_WORLD = 20037508.3427892;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        q.putAll(StandInServer.query(exchange));
        String path = exchange.getRequestURI().getPath();
        String service = path.equals("/wms") ? "WMS" : path.equals("/wmts") ? "WMTS" : "";
        String version = q.getOrDefault("VERSION", service.equals("WMS") ? "1.3.0" : "1.0.0");
        String xml;
        if (service.equals("WMS") && "GetMap".equalsIgnoreCase(q.get("REQUEST"))) {
            // the GetMap URL its capabilities name: the map image as the WMS map stand-in draws it
            new WmsMapStandIn().handle(exchange);
            return;
        }
        // A request without SERVICE is taken as the service of its path and still served, whereas
        // WMS makes SERVICE a required parameter of GetCapabilities.
        if (!service.equalsIgnoreCase(q.getOrDefault("SERVICE", service))) {
            xml = exception("InvalidParameterValue", "Service " + q.get("SERVICE") + " is not offered at " + path);
        } else if (service.isEmpty() || !"GetCapabilities".equalsIgnoreCase(q.get("REQUEST"))) {
            xml = exception("OperationNotSupported", "Request " + q.get("REQUEST") + " is not supported");
        } else if (service.equals("WMTS")) {
            xml = wmts(layers());
        } else if (version.equals("1.1.1") || version.equals("1.3.0")) {
            xml = wms(layers(), version.equals("1.3.0"));
        } else {
            xml = exception("InvalidParameterValue", "Version " + version + " is not supported");
        }
        // Exception reports also go out with status 200, while WMTS 1.0.0 pairs its exception
        // codes with HTTP error statuses, such as 400 for InvalidParameterValue.
        StandInServer.send(exchange, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String[]> layers() throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs", "data", "layers.csv"), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split(";"));
            }
        }
        return rows;
    }

    private static String exception(String code, String message) {
        // Errors of every service and version get this WMS 1.1.1 report, whereas a WMS 1.3.0
        // server reports with version 1.3.0 in its own namespace and WMTS 1.0.0 uses an
        // ows:ExceptionReport.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ServiceExceptionReport version=\"1.1.1\">\n"
                + "<ServiceException code=\"" + code + "\">" + GeoData.xml(message) + "</ServiceException>\n</ServiceExceptionReport>\n";
    }

    private static String wms(List<String[]> layers, boolean v130) {
        String crs = v130 ? "CRS" : "SRS";
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append(v130 ? "<WMS_Capabilities version=\"1.3.0\" xmlns=\"http://www.opengis.net/wms\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n"
                : "<WMT_MS_Capabilities version=\"1.1.1\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n");
        sb.append("<Service><Name>").append(v130 ? "WMS" : "OGC:WMS").append("</Name><Title>Geodata stand-in</Title>")
                .append("<Abstract>Maps of Sweden</Abstract><KeywordList><Keyword>Sweden</Keyword><Keyword>maps</Keyword></KeywordList>")
                .append("<OnlineResource xlink:href=\"").append(BASE).append("/wms\"/>")
                .append("<ContactInformation><ContactElectronicMailAddress>maps@geodata.example</ContactElectronicMailAddress></ContactInformation>")
                .append("<Fees>none</Fees><AccessConstraints>none</AccessConstraints></Service>\n");
        sb.append("<Capability><Request><GetCapabilities><Format>").append(v130 ? "text/xml" : "application/vnd.ogc.wms_xml")
                .append("</Format><DCPType><HTTP><Get><OnlineResource xlink:href=\"").append(BASE).append("/wms?\"/></Get></HTTP></DCPType></GetCapabilities>")
                .append("<GetMap><Format>image/png</Format><Format>image/jpeg</Format><DCPType><HTTP><Get><OnlineResource xlink:href=\"")
                .append(BASE).append("/wms?\"/></Get></HTTP></DCPType></GetMap></Request>\n");
        sb.append("<Layer><Title>Sweden</Title><").append(crs).append(">EPSG:4326</").append(crs).append("><").append(crs)
                .append(">EPSG:3857</").append(crs).append("><").append(crs).append(">EPSG:3006</").append(crs).append(">\n");
        // the root layer's box: the union of its layers' boxes
        double w = 180, so = 90, e = -180, n = -90;
        for (String[] l : layers) {
            w = Math.min(w, Double.parseDouble(l[3])); so = Math.min(so, Double.parseDouble(l[4]));
            e = Math.max(e, Double.parseDouble(l[5])); n = Math.max(n, Double.parseDouble(l[6]));
        }
        sb.append(v130 ? "<EX_GeographicBoundingBox><westBoundLongitude>" + GeoData.num(w) + "</westBoundLongitude><eastBoundLongitude>"
                + GeoData.num(e) + "</eastBoundLongitude><southBoundLatitude>" + GeoData.num(so) + "</southBoundLatitude><northBoundLatitude>"
                + GeoData.num(n) + "</northBoundLatitude></EX_GeographicBoundingBox>\n"
                : "<LatLonBoundingBox minx=\"" + GeoData.num(w) + "\" miny=\"" + GeoData.num(so) + "\" maxx=\"" + GeoData.num(e)
                + "\" maxy=\"" + GeoData.num(n) + "\"/>\n");
        for (String[] l : layers) {
            sb.append("<Layer queryable=\"1\"><Name>").append(l[0]).append("</Name><Title>").append(GeoData.xml(l[1]))
                    .append("</Title><Abstract>").append(GeoData.xml(l[2])).append("</Abstract>");
            if (v130) {
                sb.append("<EX_GeographicBoundingBox><westBoundLongitude>").append(l[3]).append("</westBoundLongitude><eastBoundLongitude>")
                        .append(l[5]).append("</eastBoundLongitude><southBoundLatitude>").append(l[4])
                        .append("</southBoundLatitude><northBoundLatitude>").append(l[6]).append("</northBoundLatitude></EX_GeographicBoundingBox>");
            } else {
                sb.append("<LatLonBoundingBox minx=\"").append(l[3]).append("\" miny=\"").append(l[4]).append("\" maxx=\"").append(l[5])
                        .append("\" maxy=\"").append(l[6]).append("\"/>");
            }
            sb.append("<Style><Name>default</Name><Title>Default style</Title></Style>");
            // the smallest scale shown: the layer's deepest zoom of the web mercator pyramid
            double minScale = scale(Integer.parseInt(l[7]));
            if (v130) {
                sb.append("<MinScaleDenominator>").append(GeoData.num(minScale)).append("</MinScaleDenominator>");
            } else {
                double pixel = minScale * 0.00028 * Math.sqrt(2);
                sb.append("<ScaleHint min=\"").append(GeoData.num(pixel)).append("\" max=\"").append(GeoData.num(pixel * 1e4)).append("\"/>");
            }
            sb.append("</Layer>\n");
        }
        sb.append("</Layer></Capability>\n").append(v130 ? "</WMS_Capabilities>\n" : "</WMT_MS_Capabilities>\n");
        return sb.toString();
    }

    /** Scale denominator of the web mercator pyramid at a zoom level (0.28 mm pixels). */
    private static double scale(int zoom) {
        return 2 * HALF_WORLD / 256 / Math.pow(2, zoom) / 0.00028;
    }

    private static String wmts(List<String[]> layers) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Capabilities version=\"1.0.0\" ")
                .append("xmlns=\"http://www.opengis.net/wmts/1.0\" xmlns:ows=\"http://www.opengis.net/ows/1.1\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">\n")
                .append("<ows:ServiceIdentification><ows:Title>Geodata stand-in</ows:Title><ows:ServiceType>OGC WMTS</ows:ServiceType>")
                .append("<ows:ServiceTypeVersion>1.0.0</ows:ServiceTypeVersion></ows:ServiceIdentification>\n<ows:OperationsMetadata>\n");
        for (String op : new String[]{"GetCapabilities", "GetTile"}) {
            sb.append("<ows:Operation name=\"").append(op).append("\"><ows:DCP><ows:HTTP>")
                    .append(get(BASE + "/wmts?", "KVP"));
            if (op.equals("GetTile")) {
                sb.append(get(BASE + "/wmts/rest/", "RESTful"));
            }
            sb.append("</ows:HTTP></ows:DCP></ows:Operation>\n");
        }
        sb.append("</ows:OperationsMetadata>\n<Contents>\n");
        int maxZoom = 0;
        for (String[] l : layers) {
            maxZoom = Math.max(maxZoom, Integer.parseInt(l[7]));
            sb.append("<Layer><ows:Title>").append(GeoData.xml(l[1])).append("</ows:Title><ows:Abstract>").append(GeoData.xml(l[2]))
                    .append("</ows:Abstract><ows:WGS84BoundingBox><ows:LowerCorner>").append(l[3]).append(' ').append(l[4])
                    .append("</ows:LowerCorner><ows:UpperCorner>").append(l[5]).append(' ').append(l[6])
                    .append("</ows:UpperCorner></ows:WGS84BoundingBox><ows:Identifier>").append(l[0]).append("</ows:Identifier>")
                    .append("<Style isDefault=\"true\"><ows:Title>Default style</ows:Title><ows:Identifier>default</ows:Identifier></Style>")
                    .append("<Format>image/png</Format><TileMatrixSetLink><TileMatrixSet>GoogleMapsCompatible</TileMatrixSet></TileMatrixSetLink>")
                    .append("<ResourceURL format=\"image/png\" resourceType=\"tile\" template=\"").append(BASE).append("/wmts/rest/").append(l[0])
                    .append("/{Style}/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png\"/></Layer>\n");
        }
        sb.append("<TileMatrixSet><ows:Identifier>GoogleMapsCompatible</ows:Identifier>")
                .append("<ows:SupportedCRS>urn:ogc:def:crs:EPSG::3857</ows:SupportedCRS>\n");
        for (int z = 0; z <= maxZoom; z++) {
            sb.append("<TileMatrix><ows:Identifier>").append(z).append("</ows:Identifier><ScaleDenominator>").append(GeoData.num(scale(z)))
                    .append("</ScaleDenominator><TopLeftCorner>").append(-HALF_WORLD).append(' ').append(HALF_WORLD)
                    .append("</TopLeftCorner><TileWidth>256</TileWidth><TileHeight>256</TileHeight><MatrixWidth>").append(1 << z)
                    .append("</MatrixWidth><MatrixHeight>").append(1 << z).append("</MatrixHeight></TileMatrix>\n");
        }
        sb.append("</TileMatrixSet>\n</Contents>\n</Capabilities>\n");
        return sb.toString();
    }

    private static String get(String href, String encoding) {
        return "<ows:Get xlink:href=\"" + href + "\"><ows:Constraint name=\"GetEncoding\"><ows:AllowedValues><ows:Value>"
                + encoding + "</ows:Value></ows:AllowedValues></ows:Constraint></ows:Get>";
    }
}
