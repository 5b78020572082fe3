package com.miberen.mapapp;

import com.miberen.mapapp.overlay.WmsLayer;

public class AtlEarthAtNightTileCacheInfo extends AtlTileCacheInfo {
	
	private WmsLayer wmsLayer;

	public AtlEarthAtNightTileCacheInfo() {
		super(R.string.layer_name_earth_at_night, "EarthAtNight", ".jpg", 8, true, "atlean");
	}
	
	@Override
	public String getTileUrl(int x, int y, int z) {
		return wmsLayer == null ? null : wmsLayer.getTileUrl(x, y, z);
	}
	
	@Override
	public void onDone() {
		// The WMS source is built from baseUrl only here; until then getTileUrl returns null.
		WmsLayer.WmsConfig config = new WmsLayer.WmsConfig(baseUrl, 900913, "earth_at_night_v2", "image/jpeg", "");
		wmsLayer = new WmsLayer(config);
	}

}
