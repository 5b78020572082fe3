/*
 * Downloads HTTP resources, either as text or into a file. The text path runs through downloadUtf8
 * and downloadWithEncoding to downloadWithTimeouts, each filling in a default: UTF-8, then 5000 ms
 * connect and read timeouts. downloadToFile copies the raw bytes with the same timeouts.
 */
package com.miberen.mapapp.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Little helper class for downloads
 */
public class HttpUtils {
	
	public static final String downloadUtf8(String urlStr) throws IOException {
		return downloadWithEncoding(urlStr, "utf8");
	}
	
	public static final String downloadWithEncoding(String urlStr, String enc) throws IOException {
		return downloadWithTimeouts(urlStr, enc, 5000, 5000);
	}
	
	public static final String downloadWithTimeouts(String urlStr, String enc, int connectTimeout, int readTimeout) throws IOException {
		BufferedReader reader = null;
		URL url = new URL(urlStr);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setConnectTimeout(connectTimeout);
		con.setReadTimeout(readTimeout);
		try {
			StringBuilder sb = new StringBuilder();
			reader = new BufferedReader(new InputStreamReader(con.getInputStream(), enc));
			
			String line;
			// readLine drops line terminators, so the returned text has all lines joined with no
			// separators.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			return sb.toString();
		}
		finally {
			if (null != reader) {
				reader.close();
			}
		}
	}
	
	public static final HttpURLConnection downloadToFile(String urlStr, File dest) throws IOException {
		InputStream is = null;
		FileOutputStream os = null;
		
		final byte[] buff = new byte[8192];
		URL url = new URL(urlStr);
		
        try {
        	HttpURLConnection con = (HttpURLConnection) url.openConnection();
        	con.setConnectTimeout(5000);
        	con.setReadTimeout(5000);
        	is = new BufferedInputStream(con.getInputStream());
        	os = new FileOutputStream(dest);
	        
	        int count;
	        // read returns -1 at end of stream, which ends the loop; data is copied in blocks of
	        // up to 8192 bytes.
	        while ((count = is.read(buff)) >  0) {
	        	os.write(buff, 0, count);
	        }
	        // The connection is returned only after the whole body has been written to the file.
	        return con;
        }
        finally {
        	// Output is flushed and closed before input, and only the streams that were actually
        	// opened are closed.
        	if (null != os) {
        		os.flush();
        		os.close();
        	}
        	if (null != is) {
        		is.close();
        	}
        }
	}
}
