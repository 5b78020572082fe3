package com.miberen.mapapp;

import android.content.Context;
import android.os.AsyncTask;

import com.miberen.mapapp.util.MapTileSource;

import java.io.File;
import java.net.ConnectException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for online tile sources whose URL builder is fetched from a server.
 */
abstract class OnlineTileSource extends OobTileCache {

    /**
     * actual tile url generator
     */
    MapTileSource urlBuilder;

    /**
     * done loading url builder
     */
    private boolean done;

    /**
     * Flag to indicate if we just have the default url from the base class, or we have server based one.
     */
    private boolean defaultUrl = true;

    /**
     * Subclass parameter for the api call.
     */
    final String serverUrl;

    OnlineTileSource(int resId, String id, String label, int minZoom, String serverUrl){
        this(resId, id, label, minZoom, serverUrl, "tile_oob_256.png");
    }

    OnlineTileSource(int resId, String id, String label, int minZoom, String serverUrl, String defaultTileName) {
        // The tile name is stored before the server URL; until prepare() succeeds, urlBuilder
        // stays null.
        super("", resId, id, label, minZoom);
        this.defaultTileName = defaultTileName;
        this.serverUrl = serverUrl;
    }

    @Override
    public int getMinZoom(int zoomLevel) {
        return (urlBuilder != null) ? urlBuilder.getMinZoom() : 0;
    }

    /**
     * In a subclass you can implement a fallback url builder. The <code>prepare()</code> method will then return the url
     * from this builder if the request to the 'real' server URL builder failed.
     * @return The actual URL builder or NULL if no fallback should be used.
     */
    MapTileSource createFallbackBuilder(){
        // With no fallback, a refused connection or an empty server result reports
        // ERR_NO_NETWORK_RETRY and urlBuilder stays null.
        return null;
    }

    /**
     * Generate a tile url.
     * @param x tile x
     * @param y tile y
     * @param z zoom level
     */
    @Override
    public String getTileUrl(int x, int y, int z) {
        // Returns null before a builder is set and for tiles outside the bounds.
        return (urlBuilder != null && isTileInBounds(x, y, z)) ? urlBuilder.getTileUrl(x, y, z) : null;
    }

    @Override
    public boolean prepare(final Context ctx, final TileCacheInfo.Listener listener) {
        // Without network, done is still set, so isReady() turns true while urlBuilder stays null.
        if (!JsonRequestHelper.isNetworkAvailable(ctx)){
            done = true;
            listener.onPrepareError(this, TileCacheInfo.Listener.Status.ERR_NO_NETWORK_RETRY, null);
        } else {
            new AsyncTask<Void, Void, MapTileSource>(){
                MapTileSource fallback;

                @Override
                protected MapTileSource doInBackground(Void... params) {
                    MapTileSource mapTileSource = null;
                    try {
                        String urlStr = JsonRequestHelper.buildLocalDataUrl(serverUrl);
                        String rawResponse = JsonRequestHelper.downloadString(ctx, urlStr);
                        if (rawResponse == null) {
                            // downloadString answers null where the connection failed.
                            throw new ConnectException(urlStr);
                        }
                        JSONObject result = new JSONObject(rawResponse);
                        if (JsonRequestHelper.hasResult(result)) {
                            File cacheRootDir = AppHelper.getCacheRootDir(ctx);
                            mapTileSource = TileSourceFactory.buildFromResponse(result, new File(cacheRootDir, pathPrefix));
                        } else {
                            // fallback is written on the worker thread and read back in
                            // onPostExecute on the main thread.
                            fallback = createFallbackBuilder();
                            if (fallback == null) {
                                // Errors from doInBackground reach the listener on the worker
                                // thread. Success and fallback are reported from onPostExecute.
                                listener.onPrepareError(OnlineTileSource.this, TileCacheInfo.Listener.Status.ERR_NO_NETWORK_RETRY, null);
                            }

                        }
                    } catch (JSONException e) {
                        listener.onPrepareError(OnlineTileSource.this, TileCacheInfo.Listener.Status.ERR_UNKNOWN, null);
                    } catch (ConnectException e) {
                        //use fallback
                        fallback = createFallbackBuilder();
                        if (fallback == null) {
                            listener.onPrepareError(OnlineTileSource.this, TileCacheInfo.Listener.Status.ERR_NO_NETWORK_RETRY, null);
                        }
                    } catch (Exception e) {
                        listener.onPrepareError(OnlineTileSource.this, TileCacheInfo.Listener.Status.ERR_UNKNOWN, null);
                    }

                    return mapTileSource;
                }

                @Override
                protected void onPostExecute(MapTileSource source) {
                    if (source != null) {
                        urlBuilder = source;
                        defaultUrl = false;
                        listener.onPrepared(OnlineTileSource.this, source.getUrlTemplate());
                    } else if (fallback != null){
                        urlBuilder = fallback;
                        defaultUrl = false;
                        listener.onPrepareError(OnlineTileSource.this, TileCacheInfo.Listener.Status.ERR_NO_TILESERVER_URL_USING_FALLBACK, "Using fallback URL Builder");
                    }
                    // done turns true on every path, whether or not a builder was set.
                    done = true;
                }
            }.execute();
        }
        // Always true; the outcome reaches the caller only through the listener.
        return true;
    }

    @Override
    public int getMaxZoom(int zoomLevel) {
        return (urlBuilder != null) ? urlBuilder.getMaxZoom(zoomLevel) : 0;
    }

    @Override
    public boolean isDefaultUrl() {
        return defaultUrl;
    }

    @Override
    public boolean isReady() {
        return done;
    }
}
