package com.miberen.mapapp.xml;

import android.content.Context;

import com.miberen.mapapp.model.Route2;

import java.io.File;

/**
 * Writes the data as doc.kml next to the target file and zips it into the target file.
 */
abstract class KmzWriter extends AbstractCallback<Route2> {
	
	private final AbstractCallback<Route2> innerWriter;
	
	KmzWriter(AbstractCallback<Route2> innerWriter) {
		this.innerWriter = innerWriter;
	}

	@Override
	public File writeFile(Context ctx, File toFile, Route2... data) {
		// The intermediate KML is always named doc.kml, lies beside the target, and is fully
		// written before zipping.
		File kmlFile = new File(toFile.getParentFile(), "doc.kml");
		innerWriter.writeFile(ctx, kmlFile, data);
		KmlUtils.zipFile(kmlFile, toFile);
		return toFile;
	}
}
