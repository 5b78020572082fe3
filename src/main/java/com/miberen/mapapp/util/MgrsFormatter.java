/*
 * Renders the coordinate held by the GridCoord base as a compact grid string: zone and band, a
 * column and row letter pair, then five easting and five northing digits. The letter pair comes
 * from LetterTable using the rounded easting and northing and the zone number. The constructor
 * sets rounding and an empty separator, so by default the parts are run together.
 */
package com.miberen.mapapp.util;

import java.util.Hashtable;
import java.util.Map;

public class MgrsFormatter extends GridCoord {
	
	private static class LetterTable {
		
		private Map<Integer, String> columnLetters, rowLetters;
		
		private LetterTable(){
			columnLetters = new Hashtable<Integer, String>();
			columnLetters.put(1, "A");
			columnLetters.put(2, "B");
			columnLetters.put(3, "C");
			columnLetters.put(4, "D");
			columnLetters.put(5, "E");
			columnLetters.put(6, "F");
			columnLetters.put(7, "G");
			columnLetters.put(8, "H");
			columnLetters.put(9, "J");
			columnLetters.put(10, "K");
			columnLetters.put(11, "L");
			columnLetters.put(12, "M");
			columnLetters.put(13, "N");
			columnLetters.put(14, "P");
			columnLetters.put(15, "Q");
			columnLetters.put(16, "R");
			columnLetters.put(17, "S");
			columnLetters.put(18, "T");
			columnLetters.put(19, "U");
			columnLetters.put(20, "V");
			columnLetters.put(21, "W");
			columnLetters.put(22, "X");
			columnLetters.put(23, "Y");
			columnLetters.put(24, "Z");
			
			rowLetters = new Hashtable<Integer, String>();
			rowLetters.put(0, "V");
			rowLetters.put(1, "A");
			rowLetters.put(2, "B");
			rowLetters.put(3, "C");
			rowLetters.put(4, "D");
			rowLetters.put(5, "E");
			rowLetters.put(6, "F");
			rowLetters.put(7, "G");
			rowLetters.put(8, "H");
			rowLetters.put(9, "J");
			rowLetters.put(10, "K");
			rowLetters.put(11, "L");
			rowLetters.put(12, "M");
			rowLetters.put(13, "N");
			rowLetters.put(14, "P");
			rowLetters.put(15, "Q");
			rowLetters.put(16, "R");
			rowLetters.put(17, "S");
			rowLetters.put(18, "T");
			rowLetters.put(19, "U");
			rowLetters.put(20, "V");
		}
		
		/**
		 * The zone picks one of three column sets by shifting the index by 0, 8 or 16. Example:
		 * zone 2, easting 500000 gives multiplier 8 and col floor(9 + 5 - 1) = 13, which is "N".
		 */
		private String columnLetter(final int zone, final double easting) {
			final double multiplier = ((zone - 1) % 3) * 8;	
			final int col = (int)Math.floor((multiplier +1) + (easting/100000) - 1);
			return columnLetters.get(col);
		}
		
		/**
		 * Odd and even zones shift the row index by 0 or 5, wrapped modulo 20. Example: zone 2,
		 * northing 5000000 gives (5 + 1 + 50) % 20 = 16, which is "R"; a negative remainder such
		 * as -1 becomes 18.
		 */
		private String rowLetter(final int zone, final double northing) {
			final double multiplier = ((zone - 1) % 2) * 5;
			final double row = (multiplier + 1 + (int)(northing/100000)) % 20;
			final double rowN = (row < 0) ? row + 19: row;
			return rowLetters.get((int)Math.floor(rowN));
		}
	}
	
	private LetterTable letterTables;

	public MgrsFormatter() {
		super();
		setRounding(Rounding.round);
		
		// An empty separator means the appends below add nothing unless a caller sets another one.
		separator = "";
		
		letterTables = new LetterTable();
	}

	@Override
	public String toString() {
		double easting = roundValue(this.easting);
		double northing = roundValue(this.northing);
		String columnLetter = letterTables.columnLetter(zone, easting);
		String rowLetter = letterTables.rowLetter(zone, northing);
		
		// Letters use roundValue results while the digit groups use formatValue on the raw fields.
		// Short values are zero-padded and only the last five characters kept, so "1234" becomes
		// "01234" and "5123456" becomes "23456".
		String eastingStr = formatValue(this.easting);
		if (eastingStr.length() < 5) {
			eastingStr = "00000" + eastingStr;
		}
		eastingStr = eastingStr.substring(eastingStr.length() - 5);
		
		String northingStr = formatValue(this.northing);
		if (northingStr.length() < 5) {
			northingStr = "0000" + northingStr;
		}
		northingStr = northingStr.substring(northingStr.length() - 5);
		
		StringBuilder sb = new StringBuilder();
		sb.append(FORMAT.format(zone)).append(band);
		if (separator != null)
			sb.append(separator);
		sb.append(columnLetter).append(rowLetter);
		if (separator != null)
			sb.append(separator);
		sb.append(eastingStr);
		if (separator != null)
			sb.append(separator);
		sb.append(northingStr);
		
		return sb.toString();
	}
}
