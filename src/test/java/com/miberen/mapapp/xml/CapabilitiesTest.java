/*
 * Checks the capabilities parsers against the StandInServer, which answers for the OgcStandIn host
 * and is set up again before each test, so no request goes to the network. WMS capabilities are
 * read in two protocol versions: service metadata, the GetMap endpoint, image formats, projections
 * and one layer's bounding box, then one scale element that differs by version. A WMTS document is
 * checked for layers, tile matrix set, request encodings and operation URLs. The refused request
 * is checked twice: as the error message of WmsCapabilitiesParser, and by downloading the raw
 * answer and parsing it with ServiceExceptionParser.
 */
package com.miberen.mapapp.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.miberen.mapapp.util.HttpUtils;
import com.miberen.stubs.OgcStandIn;
import com.miberen.stubs.StandInServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** WMS 1.1.1 / 1.3.0 and WMTS capabilities, and the service exception of a refused request. */
@RunWith(RobolectricTestRunner.class)
public class CapabilitiesTest {

    /**
     * Ends with the VERSION parameter, so appending a version string such as 1.3.0 gives a
     * complete request.
     */
    private static final String WMS = "http://geodata.example/wms?SERVICE=WMS&REQUEST=GetCapabilities&VERSION=";

    /**
     * A new temporary folder for each test, deleted afterwards. It receives the downloaded
     * exception document and is the folder argument of the WMTS parser.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Runs before every test, so each test finds the server started and the OgcStandIn handler
     * registered for its host.
     */
    @Before
    public void standIn() throws Exception {
        StandInServer.start();
        StandInServer.register(OgcStandIn.HOST, new OgcStandIn());
    }

    @Test
    public void wmsCapabilities() throws Exception {
        // Both versions must give the same values for the shared fields, so the same assertions
        // run for each.
        for (String version : new String[]{"1.1.1", "1.3.0"}) {
            WmsCapabilitiesDocument doc = new WmsCapabilitiesParser().getCapabilities(WMS + version);
            assertNull(doc.errorMessage);
            assertEquals("Geodata stand-in", doc.service.title);
            assertEquals("none", doc.service.accessConstraints);
            WmsCapabilitiesDocument.WmsCapability cap = doc.capability;
            assertEquals("http://geodata.example/wms?", cap.getMapHref());
            assertEquals(Arrays.asList("image/png", "image/jpeg"), cap.getImageFormats());
            assertEquals(Arrays.asList("EPSG:4326", "EPSG:3857"), cap.getProjections());
            assertEquals(4, cap.getLayers().size());
            // Layers are looked up by position, so a change in the order the parser collects them
            // breaks these index lookups.
            WmsCapabilitiesDocument.WmsCapability.WmsLayer ortho = cap.getLayers().get(2);
            assertEquals("ortho", ortho.layerName);
            assertEquals("Orthophoto", ortho.title);
            assertEquals(69.1, ortho.bbox.getNorth(), 1e-9);
            assertEquals(11.0, ortho.bbox.getWest(), 1e-9);
        }
        // The scale check differs by version and uses the second layer: 1.1.1 is checked for a
        // ScaleHint through getBoolean, 1.3.0 for a MinScaleDenominator value through getDouble.
        WmsCapabilitiesDocument.WmsCapability.WmsLayer topo111 = new WmsCapabilitiesParser().getCapabilities(WMS + "1.1.1").capability.getLayers().get(1);
        assertEquals(true, topo111.getBoolean("ScaleHint"));
        WmsCapabilitiesDocument.WmsCapability.WmsLayer topo130 = new WmsCapabilitiesParser().getCapabilities(WMS + "1.3.0").capability.getLayers().get(1);
        assertEquals(136494.69, topo130.getDouble("MinScaleDenominator"), 0.01);
    }

    @Test
    public void serverErrorAnswer() throws Exception {
        // A SERVICE value other than WMS makes the server refuse the request.
        String refused = "http://geodata.example/wms?SERVICE=WFS&REQUEST=GetCapabilities";
        assertEquals("Service WFS is not offered at /wms", new WmsCapabilitiesParser().getCapabilities(refused).errorMessage);
        File answer = new File(dir.getRoot(), "exception.xml");
        // The refusal body is fetched directly, so ServiceExceptionParser is tested on its own.
        // Both parsers must report the same message.
        HttpUtils.downloadToFile(refused, answer);
        ServiceExceptionParser.ServiceExceptionInfo info = new ServiceExceptionParser().parseFile(answer);
        assertEquals("InvalidParameterValue", info.code);
        assertEquals("Service WFS is not offered at /wms", info.message);
    }

    @Test
    public void wmtsCapabilities() throws Exception {
        // The temporary folder is passed as the second argument of parseCapabilities.
        Capabilities caps = new CapabilitiesParser().parseCapabilities("http://geodata.example/wmts?SERVICE=WMTS&REQUEST=GetCapabilities", dir.getRoot());
        assertEquals(3, caps.layers.size());
        // The test looks up the layer by a tile matrix set identifier and gets back the layer
        // whose identifier is topo, so the lookup does not go by layer identifier.
        Capabilities.Layer topo = caps.findLayer("GoogleMapsCompatible");
        assertEquals("topo", topo.identifier);
        assertEquals("Topographic map", topo.title);
        assertEquals("default", topo.style.name);
        assertEquals(55.0, topo.boundingBox.getSouth(), 1e-9);
        assertEquals("http://geodata.example/wmts/rest/topo/{Style}/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png", topo.resourceUrl.template);
        Capabilities.TileMatrixSet set = caps.getTileMatrixSet("GoogleMapsCompatible");
        // There are 15 matrices for levels 0 to 14, and the matrix at index 10 reports level 10,
        // so list position equals zoom level in this set.
        assertEquals(15, set.tileMatrices.size());
        assertEquals(0, set.minZoom);
        assertEquals(14, set.maxZoom);
        assertEquals(10, set.tileMatrices.get(10).zoomLevel);
        // Encodings are compared as an ordered list, KVP before REST.
        assertEquals(Arrays.asList(Capabilities.RequestEncoding.KVP, Capabilities.RequestEncoding.REST), caps.requestEncodings);
        assertEquals("http://geodata.example/wmts/rest/", caps.operationUrls.get(Capabilities.RequestEncoding.REST));
    }
}
