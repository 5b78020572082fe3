/*
 * Reads the "layerinfo.json" entry from a zip archive and maps its JSON fields onto a LayerInfo
 * record. readLayerInfo does the whole job in one call. It opens the archive, concatenates the
 * entry's lines, parses them and copies six required keys and two optional ones. Any failure is
 * logged and gives null, and the reader and archive are closed on every path.
 */
package com.miberen.mapapp;

import com.miberen.mapapp.model.BBox;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

import com.miberen.mapapp.util.AppLog;

/**
 * Helper to read the layer info (layerinfo.json) from a zip file.
 */
class LayerInfoReader {

    /**
     * Data holder filled only by readLayerInfo; tileSize and layerFormat keep 256 and 0 unless the
     * JSON supplies "ts" or "lrFrmt".
     */
    static class LayerInfo {
        String name;
        BBox bbox;
        int minZoom;
        int maxZoom;
        String fileExt;
        String sku;
        int tileSize = 256;
        int layerFormat = 0;

        @Override
        public String toString() {
            // Calls bbox.toString(), so bbox must be set; tileSize and layerFormat are left out of
            // the text.
            return "Label:\t" + name + "\n" +
                    "BBox:\t" + bbox.toString() + "\n" +
                    "MinZoom:\t" + minZoom + "\n" +
                    "MaxZoom:\t" + maxZoom + "\n" +
                    "FExt:\t" + fileExt + "\n" +
                    "uks:\t" + sku + "\n";
        }
    }

    static LayerInfo readLayerInfo(File f) {
        ZipFile zipFile = null;
        BufferedReader bf = null;
        try {
            zipFile = new ZipFile(f);
            // If the archive has no such entry, the failure that follows lands in the catch and
            // the method returns null.
            ZipEntry layerInfo = zipFile.getEntry("layerinfo.json");

            bf = new BufferedReader(new InputStreamReader(zipFile.getInputStream(layerInfo)));

            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bf.readLine()) != null) {
                // readLine drops line breaks, so lines are joined with no separator before
                // parsing.
                sb.append(line);
            }

            LayerInfo layerInfoObj = new LayerInfo();

            JSONObject json = new JSONObject(sb.toString());
            // getString and getInt throw when a key is missing, so these six keys are required.
            layerInfoObj.name = json.getString("name");
            layerInfoObj.bbox = BBox.parse(json.getString("bbox"));
            layerInfoObj.minZoom = json.getInt("minZoom");
            layerInfoObj.maxZoom = json.getInt("maxZoom");
            layerInfoObj.fileExt = json.getString("fExt");
            layerInfoObj.sku = json.getString("sku");
            layerInfoObj.tileSize = json.has("ts") ? json.getInt("ts") : 256;
            layerInfoObj.layerFormat = json.has("lrFrmt") ? json.getInt("lrFrmt") : 0;
            return layerInfoObj;

        } catch (Exception e) {
            // Every exception is logged and control falls through to the null return.
            AppLog.logException(e);
        } finally {
            // Each close has its own try, so a failing reader close still lets the archive be
            // closed.
            if (bf != null) {
                try {
                    bf.close();
                } catch (IOException e) {
                    AppLog.logException(e);
                }
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    AppLog.logException(e);
                }
            }
        }

        return null;
    }

}
