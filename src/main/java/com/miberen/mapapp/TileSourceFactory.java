package com.miberen.mapapp;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

import com.miberen.mapapp.overlay.WmsLayer;
import com.miberen.mapapp.overlay.WmtsLayer;
import com.miberen.mapapp.overlay.ZoomWmsLayer;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.JsonHelper;
import com.miberen.mapapp.util.MapTileSource;
import com.miberen.mapapp.util.TileSource;
import com.miberen.mapapp.util.WmsUtils;
import com.miberen.mapapp.xml.Capabilities;
import com.miberen.mapapp.xml.CapabilitiesParser;
import com.miberen.mapapp.xml.WmsCapabilitiesParser;

/**
 * Static factory dispatcher class to build specific instances depending on
 * input parameters.
 */
public class TileSourceFactory {

	/**
	 * Build a {@link MapTileSource} instance from the given JSON object.
	 * 
	 * @param folder the folder passed on to resolve an encoded suffix
	 * @param layerInfo the layer description as a JSON object
	 * @param tmpFolder folder used when loading capabilities
	 * @return the built instance or null if the type is not supported
	 */
	public static MapTileSource buildSource(String folder, JSONObject layerInfo, File tmpFolder) throws IOException, JSONException, SAXException {
		MapTileSource result = null;
		String type = getSourceType(layerInfo);
		switch(type){
		case "ts":
			result = buildTsSource(layerInfo);
			break;
		case "wms":
			result = buildWmsSource(folder, layerInfo);
			break;
		case "wmts":
			result = buildWmtsSource(folder, layerInfo, tmpFolder);
			break;
		default:
			AppLog.logDebug("Can not build an instance for type " + type);
			break;
		}
		
		return result;
	}

	/**
	 * Create a WMTS tile source instance from JSON
	 * 
	 * @param jItem the item as a JSON object
	 * @return Build the instance from the given input
	 */
	private static WmtsLayer buildWmtsSource(String defFolder, JSONObject jItem, File tmpFolder) throws JSONException, IOException, SAXException {
		String baseUrl = jItem.getString("tsUrl");
		String tokenSuffix = resolveSuffix(defFolder, jItem);
		//build the capabilities instance using the parameter given above.
		CapabilitiesParser parser = new CapabilitiesParser();
		Capabilities caps = parser.parseCapabilities(baseUrl, tmpFolder);

		JSONObject params = jItem.getJSONObject("params");
		String tileMatrixSetId = JsonHelper.getOptString(params, "tileMatrixSetId");
		String wmtsStyle = JsonHelper.getOptString(params, "style");

		WmtsLayer.WmtsConfig config = new WmtsLayer.WmtsConfig(caps, tileMatrixSetId, wmtsStyle);

		//build the layer using parameters given above, try to overwrite defaults.
		if (params.has("imgFormat")) {
			config.format = params.getString("imgFormat");
		}

		if (params.has("layers")) {
			config.layer = params.getString("layers");
		}

		WmtsLayer wmtsLayer = new WmtsLayer(config);
		wmtsLayer.extraParams = tokenSuffix;
		return wmtsLayer;
	}

	/**
	 *
	 * @param folder the folder name passed on to decode the encoded suffixe
	 * @param dataObj the JSON object holding the data.
	 * @return the suffix if is has been encoded (suffixe - with an 'e') or
	 * assigned (suffix - w an 'x'.)
	 */
	private static String resolveSuffix(String folder, JSONObject dataObj) throws JSONException {
		//try to get an assigned suffix first
		String resolvedSuffix = JsonHelper.getOptString(dataObj, "suffix");
		if (resolvedSuffix == null) {
			//if suffix is null, try to get a decoded suffixe
			final String encodedSuffix = JsonHelper.getOptString(dataObj, "suffixe");
			if (encodedSuffix != null) {
				try {
					resolvedSuffix = Base64Util.decode(encodedSuffix, folder);
				} catch (Base64Util.Base64Exception e) {
					AppLog.logException(e);
				}
			}
		}
		return resolvedSuffix;
	}

	/**
	 * Create a WMS tile source instance from JSON
	 * 
	 * @param jItem the item as a JSON object
	 * @return Build the instance from the given input
	 */
	private static WmsLayer buildWmsSource(String defFolder, JSONObject jItem) throws IOException, JSONException, SAXException {
		WmsLayer result = null;
		
		String baseUrl = jItem.getString("tsUrl");

		String tokenSuffix = resolveSuffix(defFolder, jItem);

		if (!jItem.has("params")) {
			throw new IllegalStateException("Params needed to configure new wms tile url builder");
		}

		JSONObject params = jItem.getJSONObject("params");

		String typeScheme = JsonHelper.getOptString(params, "subtype");
		String version = getWmsVersion(params);
		String crsStr = params.getString("");
		int crs = parseCrs(crsStr);
		String layers = JsonHelper.getOptString(params, "layers");
		String imgFormat = params.getString("imgFormat");
		boolean transparent = JsonHelper.getOptBoolean(params, "transparent", false);
		String styles = JsonHelper.getOptString(params, "style", "");
		
		if("zldLayerSwitchManual".equals(typeScheme)) {
			if(layers == null) {
				throw new IllegalArgumentException("layers parameter must be given!");
			}
		
			WmsLayer.WmsConfig config = new WmsLayer.WmsConfig(baseUrl, crs, layers, imgFormat, styles);
			config.extraParams = tokenSuffix;

			return ZoomWmsLayer.fromZoomLayers(config, parseZoomRanges(layers));
						
		} else if("zldLayerSwitchFromScaleDenom".equals(typeScheme)) {
			if("1.3.0".equals(version)) {
				result = ZoomWmsLayer.fromCapabilities(new WmsCapabilitiesParser().getCapabilities(WmsUtils.buildWmsUrlWithVersion(baseUrl,"1.3.0")), crs, imgFormat);
				result.extraParams = tokenSuffix;
				return result;
			}
		}
		
		if(version.equals("1.3.0")) {
			ZoomWmsLayer.ZoomWmsConfig config = new ZoomWmsLayer.ZoomWmsConfig(baseUrl, crs, layers, imgFormat, styles);
			config.transparent = transparent;
			config.extraParams = tokenSuffix;

			result = new ZoomWmsLayer(config);
		} else {
			WmsLayer.WmsConfig config = new WmsLayer.WmsConfig(baseUrl, crs, layers, imgFormat, styles);
			config.transparent = transparent;
			config.extraParams = tokenSuffix;

			result = new WmsLayer(config);
		}
		
		return result;
	}

	private static String getWmsVersion(JSONObject params) throws JSONException {
		String version;
		if(params.has("version")) {
			version = params.getString("version");
		} else {
			version = "1.1.1";
		}
		return version;
	}

	/**
	 * Parse CRS from string
	 */
	private static int parseCrs(String crsStr) {
		int result = 0;
		switch(crsStr){
		case "3857":
			result = 3857;
			break;
		case "4326":
			result = 4326;
			break;
		case "102100":
			result = 102100;
			break;
		case "102113":
			result = 102113;
			break;
		case "900913":
			result = 900913;
			break;
		default:
			throw new IllegalArgumentException("unsupported crs: " + crsStr);
		}
		return result;		
	}
	/**
	 * Parse zoom ranges from WMS zoom string.
	 * 
	 * @param zoomWmsString for example "w[10-13],s[14-17],z[18-21]"
	 * @return a map of zoom level to layer name.
	 */
	public static HashMap<Integer, String> parseZoomRanges(String zoomWmsString) {
		String[] zoomRanges = zoomWmsString.split(",");
		
		HashMap<Integer, String> result = new HashMap<Integer, String>();
		for(String range : zoomRanges) {
			range = range.trim();
			int open = range.indexOf('[');
			int close = range.indexOf(']');
			if(open != -1 && close != -1) {
				String layerName = range.substring(0, open);
				String rangeStr = range.substring(open+1, close);
				
				if(rangeStr.contains("-")) {
					String[] minMaxStr = rangeStr.split("-");
					int min = Integer.parseInt(minMaxStr[0].trim());
					int max = Integer.parseInt(minMaxStr[1].trim());
					
					for(int i = min;i <= max;i++) {
						result.put(i, layerName);
					}
				} else {
					result.put(Integer.parseInt(rangeStr), layerName);
				}
			}
		}
		
		return result;
	}

	/**
	 * Create a tile server instance from JSON
	 * 
	 * @param jItem the item as a JSON object
	 * @return Build the instance from the given input
	 */
	private static MapTileSource buildTsSource(JSONObject jItem) throws JSONException {
		String urlSchemeName = "";
		if (jItem.has("params")) {
			JSONObject params = jItem.getJSONObject("params");
			if (params.has("subtype")) {
				urlSchemeName = params.getString("subtype");
			}
		}

		String suffix = JsonHelper.getOptString(jItem, "suffix");
		return createUrlSource(urlSchemeName, jItem.getString("tsUrl"), suffix);
	}

	/**
	 * Get the parameterized type of the tile source instance.
	 * 
	 * @param jItem the item as a JSON object
	 * @return The 'type' of tile source build parameter.
	 */
	private static String getSourceType(JSONObject jItem) throws JSONException {
		if(!jItem.has("params")) {
			return "";
		}
		
		JSONObject params = jItem.getJSONObject("params");
		return params.getString("type");
	}
	
	/**
	 * From the given URL scheme name find a URL builder that can handle this scheme
	 * and build the tile source.
	 */
	public static MapTileSource buildUrlSource(String urlSchemeName, String tsUrl) {
		return createUrlSource(urlSchemeName, tsUrl, null);
	}

	/**
	 * From the given URL scheme name find a URL builder that can handle this scheme
	 * and build the tile source.
	 */
	public static MapTileSource createUrlSource(String urlSchemeName, String tsUrl, String suffix) {
		MapTileSource source;
		switch (urlSchemeName) {
			case "bing" :
				source = new TileSource.BingTileSource(tsUrl, suffix, false);
				break;
			case "google" :
				source = new TileSource.GoogleTileSource(tsUrl, suffix);
				break;
			case "osm" :
				source = new TileSource.OsmTileSource(tsUrl, suffix);
				break;
			case "zyx" :
				source = new TileSource.ZyxTileSource(tsUrl, suffix);
				break;
			default :
				throw new IllegalArgumentException("unknown url scheme: " + urlSchemeName);
		}

		return source;
	}

	/**
	 * Build the tile source in the given response to the request to the
	 * tile source registry for the first item found.
	 */
	public static MapTileSource buildFromResponse(JSONObject rootObj, File tmpFolder) throws Exception {
		JSONArray jResult = (JSONArray) rootObj.get("result");
		
		if(rootObj.has("errorMessage")){
			throw new Exception(rootObj.getString("errorMessage"));
		}
		
		JSONObject layerInfo = jResult.getJSONObject(0);
		String folder = getFirstResult(rootObj);
		
		return buildSource(folder, layerInfo, tmpFolder);
	}

	private static String getFirstResult(JSONObject root) throws JSONException {
		if(root.has("")) {
			JSONArray jResults = root.getJSONArray("");
			if(jResults != null && jResults.length() > 0) {
				return jResults.getString(0);
			}
		}
		return null;
	}

}
