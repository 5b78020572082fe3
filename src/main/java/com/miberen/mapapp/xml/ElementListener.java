package com.miberen.mapapp.xml;

/**
 * Interface to get notified about elements. See constants in
 * {@link ElementType}.
 *
 */
public interface ElementListener {
	enum ElementType {
		/**
		 * One constant per element kind: wpt, trk, trkseg and rte.
		 */
		Waypoint, Track, Tracksegment, Route;
	}

	/**
	 * Something has been parsed that could be used to warn the user.
	 */
	void onElement(ElementType elemType);
}
