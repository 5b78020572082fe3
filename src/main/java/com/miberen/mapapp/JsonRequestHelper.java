/*
 * Builds service URLs from indexed strings supplied by a StringDecryptor and runs HTTPS requests
 * whose connections all come from openHttpsConnection. That method builds a shared TLS context
 * from a bundled BKS key store on its first call. downloadString reads a response body
 * synchronously. downloadAsync reads it on an AsyncTask and hands the parsed JSON to a
 * JsonCallback or an ErrorListener on the UI thread. fetchAltitudes posts an encoded polyline and
 * writes the decoded altitudes back onto the given points. Because sslContextBks is shared static
 * state, the first request needs a Context that can open the raw key store resource.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.miberen.mapapp.model.LocationFix;
import com.miberen.mapapp.model.WayPoint;
import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.GeoUtils;
import com.miberen.mapapp.util.PolylineCodec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonRequestHelper {

    /**
     * Receives a failure as a category plus a user-readable message; the code here only ever
     * raises OTHER.
     */
    interface ErrorListener{
        enum ErrorType { NONE, NO_NETWORK, NOT_SIGNED_IN, COMMUNICATION_ERROR, OTHER }
        void onError(ErrorType type, String msg);
    }

    /**
     * Shows every error as a long toast and writes the message to the debug log; the error type is
     * ignored.
     */
    static class ToastErrorHandler implements ErrorListener{

        private final Context context;

        public ToastErrorHandler(Context ctx) {
            // Keeps the application context rather than the passed one, so the handler does not
            // hold on to an Activity it may outlive.
            context = ctx.getApplicationContext();
        }

        @Override
        public void onError(ErrorType type, String msg) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            AppLog.logDebug(msg);
        }
    }

    /**
     * Called on the UI thread, and only for a parsed response that has no top-level "errorMessage"
     * key.
     */
    interface JsonCallback {
        void onResult(JSONObject result);
    }

    /**
     * Shared by all requests: it encodes point lists for the altitude POST and decodes the
     * returned altitude values.
     */
    private static final PolylineCodec polylineCodec = new PolylineCodec();

    /**
     * Supplies the service URLs and the key store password by index; the indices used here are 0,
     * 3, 5, 6, 7, 8 and 9.
     */
    private static final StringDecryptor urlProvider = new StringDecryptor();
    /**
     * Null until the first openHttpsConnection call builds it; after that it is reused for every
     * connection.
     */
    private static SSLContext sslContextBks;

    /**
     * Accepts the fixed host or any of its subdomains, compared case-insensitively, and rejects a
     * null hostname; a name that merely ends with the host text without a preceding dot fails the
     * suffix test.
     */
    private static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        private final String host = "mapservice.example";

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return hostname != null && (hostname.equalsIgnoreCase(host) || hostname.toLowerCase().endsWith("." + host));
        }
    };

    static String getLayerSuggestionsUrl(){
        return urlProvider.getString(6);
    }

    static String getRoutingUrl(){
        return urlProvider.getString(9);
    }

    /**
     * Formats both coordinates with GeoUtils.formatDegrees and delegates to buildLatLonUrl.
     */
    static String buildPointUrl(double lat, double lon){
        return buildLatLonUrl(GeoUtils.formatDegrees(lat), GeoUtils.formatDegrees(lon));
    }

    /**
     * Returns the whole body as one string with line breaks dropped, because readLine strips line
     * terminators and lines are appended directly; any exception is logged and null is returned
     * instead of throwing.
     */
    static String downloadString(Context context, String urlString){
        HttpURLConnection con = null;
        BufferedReader br = null;

        try {
            con = openHttpsConnection(context, urlString);
            // Sends the request; the status code itself is ignored, and an HTTP error status
            // surfaces as an IOException from getInputStream.
            con.getResponseCode();

            br = new BufferedReader(new InputStreamReader(con.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String line ;
            while ((line = br.readLine()) != null){
                sb.append(line);
            }
            return sb.toString();
        } catch (IOException | KeyManagementException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            AppLog.logException(e);
        } catch (Exception e) {
            AppLog.logException(e);
        } finally {
            // The reader is closed before disconnecting, and a failing close is only logged so
            // that disconnect still runs.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    AppLog.logException(e);
                }
            }

            if (con != null) {
                con.disconnect();
            }
        }

        return null;
    }

    /**
     * The network work runs in doInBackground and delivery happens in onPostExecute on the UI
     * thread; callback and errorListener are dereferenced there without null checks.
     */
    static void downloadAsync(final Context context, final String urlString, final JsonCallback callback, final ErrorListener errorListener){
        new AsyncTask<Void, Void, String>(){

            // Written on the background thread and read in onPostExecute; it is set only for an
            // IOException.
            private String errorMessage;

            @Override
            protected String doInBackground(Void... voids) {

                HttpURLConnection con = null;
                BufferedReader br = null;

                try {
                    con = openHttpsConnection(context, urlString);

                    br = new BufferedReader(new InputStreamReader(con.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line ;
                    while ((line = br.readLine()) != null){
                        sb.append(line);
                    }
                    return sb.toString();
                } catch (IOException e) {
                    errorMessage = "A network error occurred";
                } catch (CertificateException e) {
                    AppLog.logException(e);
                } catch (NoSuchAlgorithmException e) {
                    AppLog.logException(e);
                } catch (KeyStoreException e) {
                    AppLog.logException(e);
                } catch (KeyManagementException e) {
                    AppLog.logException(e);
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            AppLog.logException(e);
                        }
                    }

                    if (con != null) {
                        con.disconnect();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                // A null result without a message, which follows a certificate, key store or TLS
                // setup failure, reaches neither listener.
                if (result != null){
                    try {
                        JSONObject r = new JSONObject(result);
                        // A JSON body carrying an "errorMessage" key is treated as a server error
                        // and goes to the listener instead of the callback.
                        if (r.has("errorMessage")){
                            errorListener.onError(ErrorListener.ErrorType.OTHER, r.getString("errorMessage"));
                        } else {
                            callback.onResult(r);
                        }
                    } catch (JSONException e) {
                        // A body that is not a JSON object is reported with the parser's message.
                        errorListener.onError(ErrorListener.ErrorType.OTHER, e.getLocalizedMessage());
                    }
                } else if (errorMessage != null){
                    errorListener.onError(ErrorListener.ErrorType.OTHER, errorMessage);
                }
            }
        }.execute();
    }

    /**
     * Sends all points in one request and expects exactly one altitude per point, in the same
     * order; point i receives alts[i] cast to float, so three points need an "alts" polyline that
     * decodes to three values. A reply other than HTTP 200 becomes an IOException.
     */
    static void fetchAltitudes(Context context, ArrayList<? extends LocationFix> points) throws IOException, JSONException{
        String response = postPolyline(context, points);
        if (response == null)
            throw new IOException("altitude request did not return HTTP OK");
        JSONObject jsonResult = new JSONObject(response);
        JSONObject result = (JSONObject)jsonResult.get("result");
        if (result == null)
            throw new IllegalStateException("result is null");

        String altsPolyline = result.getString("alts");
        ArrayList<Double> alts = polylineCodec.decodeValues(altsPolyline);
        if (alts == null){
            throw new IllegalStateException("alts are null");
        }

        // A count mismatch aborts before any point is modified, so either every point is updated
        // or none is.
        if (points.size() != alts.size()){
            throw new IllegalStateException("alt size does not match point size!");
        }

        for (int i = 0, size = points.size(); i < size; i++) {
            double d = alts.get(i);
            LocationFix p = points.get(i);
            p.setAltitude((float)d);
        }
    }

    /**
     * Posts the points as the form field "gpoly" holding their polyline encoding and returns the
     * body only for HTTP 200; any other status returns null. Every exception is logged and
     * rethrown as an IOException, wrapping the ones that are not already IO errors.
     */
    private static String postPolyline(Context context, ArrayList<? extends LocationFix> points) throws IOException {

        HttpURLConnection con = null;
        BufferedReader br = null;
        String sURL = urlProvider.getString(3);
        try {
            con = openHttpsConnection(context, sURL);

            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setDoOutput(true);

            OutputStream os = con.getOutputStream();
            // Closing the writer also closes the request stream, which must be done before
            // getResponseCode reads the reply.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write("gpoly="+polylineCodec.encode(points));
            writer.flush();
            writer.close();

            int responseCode = con.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                br = new BufferedReader(new InputStreamReader(con.getInputStream()));

                StringBuilder sb = new StringBuilder();
                String line ;
                while ((line = br.readLine()) != null){
                    sb.append(line);
                }
                return sb.toString();
            }


        } catch (Exception e) {
            AppLog.logException(e);
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            if (con != null) {
                con.disconnect();
            }

            if (br != null) {
                br.close();
            }
        }

        return null;
    }

    /**
     * The name is URL-encoded as UTF-8 so that spaces and reserved characters survive as a query
     * value; the coordinates are formatted but not encoded.
     */
    static String buildWayPointUrl(WayPoint wp) throws UnsupportedEncodingException {
        String sUrl = urlProvider.getString(5);
        Location loc = wp.getLocation();
        return sUrl + "?name=" + URLEncoder.encode(wp.getName(), "utf-8") +
                "&lat=" + GeoUtils.formatDegrees(loc.getLatitude()) +
                "&lon=" + GeoUtils.formatDegrees(loc.getLongitude());
    }

    static String buildLatLonUrl(String lat, String lon) {
        // Both values are appended unencoded, so callers pass already formatted numbers such as
        // those returned by GeoUtils.formatDegrees.
        return urlProvider.getString(0) + "?lat=" + lat + "&lon=" + lon;
    }

    /**
     * Each id becomes an "ld" parameter, the first introduced by "?" and the rest by "&": ids "a"
     * and "b" give base + "?ld=a&ld=b". With no ids only the base URL is returned. Ids are
     * appended without URL encoding.
     */
    static String buildLocalDataUrl(String... ids) {
        StringBuilder sb = new StringBuilder();
        sb.append(urlProvider.getString(7));

        for (int i = 0, length = ids.length; i < length; i++) {
            String id = ids[i];
            sb.append(i == 0 ? "?" : "&");
            sb.append("ld=").append(id);
        }

        return sb.toString();
    }

    // Installs a socket factory that trusts the certificates of the bundled key store.
    private static void applyTrustStore(HttpsURLConnection con) {
        // Any failure is logged, and the connection then keeps its default socket factory.
        try {
            con.setSSLSocketFactory(sslContextBks.getSocketFactory());
        } catch (Exception e) {
            AppLog.logException(e);
        }
    }

    /**
     * On first use it loads the BKS key store from the raw resource ks with a password from
     * urlProvider, builds trust managers from it, and initialises a TLS SSLContext with no key
     * managers. Every connection gets that context's socket factory, the host name check, and 5000
     * ms read and connect timeouts; it is returned without connecting.
     */
    private static HttpURLConnection openHttpsConnection(Context context, String urlString) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (sslContextBks == null) {
            KeyStore trustStore = KeyStore.getInstance("BKS");
            InputStream bksFile = context.getResources().openRawResource(R.raw.ks);
            try {
                trustStore.load(bksFile, urlProvider.getString(8).toCharArray());
            } finally {
                // Closes the resource stream even when loading fails, for example because the
                // password does not match.
                bksFile.close();
            }

            TrustManagerFactory trustMgrFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustMgrFactory.init(trustStore);
            sslContextBks = SSLContext.getInstance("TLS");
            sslContextBks.init(null, trustMgrFactory.getTrustManagers(), null);
        }

        HttpsURLConnection con ;
        // Both branches apply the same settings; before Honeycomb the socket factory is installed
        // through applyTrustStore, which logs a failure instead of throwing it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            con = (HttpsURLConnection) new URL(urlString).openConnection();
            con.setReadTimeout(5000);
            con.setConnectTimeout(5000);
            con.setHostnameVerifier(hostnameVerifier);
            applyTrustStore(con);
        } else {
            con = (HttpsURLConnection) new URL(urlString).openConnection();
            con.setSSLSocketFactory(sslContextBks.getSocketFactory());
            con.setHostnameVerifier(hostnameVerifier);
            con.setReadTimeout(5000);
            con.setConnectTimeout(5000);
        }

        return con;
    }

    /**
     * Check if the device is connected to a network.
     * @param context
     * @return True if the device is connected to a network. Otherwise false.
     */
    static boolean isNetworkAvailable(Context context){
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Reports false when there is no active network at all.
        return ni == null ? false : ni.isConnected();
    }

    /**
     * Returns true when "result" exists, unless its first element carries "errorMessage"; an empty
     * array still counts as a result. getJSONArray throws JSONException when "result" is not an
     * array.
     */
    public static boolean hasResult(JSONObject r) throws JSONException {
        if (r != null && r.has("result")){
            JSONArray result = r.getJSONArray("result");
            if (result != null && result.length() > 0){
                JSONObject first = result.getJSONObject(0);
                if (first != null && first.has("errorMessage")){
                    return false;
                }
            }
            return true;
        }

        return false;
    }
}
