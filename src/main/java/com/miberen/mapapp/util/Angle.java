package com.miberen.mapapp.util;

import java.text.DecimalFormat;

/**
 * Represent an angle in sexagesimal notation (deg min sec) and give access to its decimal degrees representation.
 * Can either be created with a known decimal value in degress or by giving its deg, min, sec parts.
 * This makes also use of a sign into consideration, e.g. is the latitude south or western geo-coordinates
 * could be expressed in negative number ranges.
 * 
 */
public class Angle extends InputValidator {
	public static enum AngleFormat {DEGMINSEC, DEGMIN, DEGMINSEC_STEADY_LENGTH}
	/**
	 * These formats use the default locale's symbols, so the decimal separator may be a comma.
	 */
	private final static DecimalFormat fourDecimalFormat = new DecimalFormat("##.0000");
	private final static DecimalFormat degreeFormat = new DecimalFormat("###");
	private final static DecimalFormat minuteFormat = new DecimalFormat("00.###");
	private final static DecimalFormat minuteDecimalFormat = new DecimalFormat("0.000");
	private final static DecimalFormat secondFormat = new DecimalFormat("0.#");
	private final static DecimalFormat secondPaddedFormat = new DecimalFormat("00.00");
	
	/**
	 * Sign is kept separately; degrees always holds the absolute value.
	 */
	private int sign = 1;
	private int degrees;
	private double minutes;
	private double seconds;
	private double decimalDegrees;
	private boolean autoCarry = true;
	/**
	 * Number of fraction digits minutes and seconds are rounded to while carrying.
	 */
	private int decimals = 1;
	
	public Angle(double decimalDegrees) {
		setDecimalDegrees(decimalDegrees);
	}
	
	public Angle(int degrees, double minutes, double seconds) {
		setDegreesMinutesSeconds(degrees, minutes, seconds);
	}
	
	/**
	 * Parse a string into an angle.
	 * 
	 * @param value Some text describing two angle parts with blanks or comma/dot or alphabetic strings in between.
	 * An angle can look like this: 52,32924N, 14,27459E, 52.32924N, 52 19 ´ 43´´ N, 52°19´43´´ N,
	 * N52°19´43´´, N52 19 ´43´´, N52 19,´427´ or in decimal notation -53 or 14.27459 or 14,27459 or 53.09018340.
	 * 
	 * @throws IllegalArgumentException
	 */
	public static Angle parseAngle(String value) {
		if (value == null) {
			throw new IllegalArgumentException("Angle must not be null!");
		}
		
		String normalized = value.trim().toLowerCase();
		// Any 'w' or 's' anywhere in the text makes the angle negative; other letters are ignored.
		int s = normalized.indexOf('w') == -1 && normalized.indexOf('s') == -1 ? 1 : -1;
		
		// Splits the unchanged input on everything but digits, comma, dot and signs. The first
		// non-empty piece is the degrees (a fractional one is returned at once as decimal
		// degrees), then minutes, then seconds; further pieces are ignored.
		String[] parts = value.split("[^0-9,.\\-+]"); //match against letters and space
		int degrees = 0;
		double min = 0f;
		double sec = 0f;
		boolean degFilled = false;
		boolean minFilled = false;
		boolean secFilled = false;
		for (String part : parts) {
			if (part.trim().length() > 0)  {
				if (!degFilled) {
					double dec = Double.parseDouble(part.replace(',', '.'));
					if (dec != Math.rint(dec)) {
						return new Angle(dec*s);
					}
					degrees = (int) dec;
					degFilled = true;
				}
				else if (!minFilled) {
					min = Double.parseDouble(part.replace(',', '.'));
					minFilled = true;
				}
				else if (!secFilled) {
					sec = Double.parseDouble(part.replace(',', '.'));
					secFilled = true;
				}
			}
		}
		
		Angle angle = new Angle(degrees*s, min, sec);
		if (degrees == 0 && s < 0) {
			angle.sign = -1;
			angle.decimalDegrees = -angle.decimalDegrees;
		}
		return angle;
	}
	
	/**
	 * Create a new angle from a string of decimal degrees.
	 * 
	 * @param decimalStr The decimal value in degrees.
	 * @return An Angle
	 */
	public static Angle fromDecimalString(String decimalStr) {
		// Comma is accepted as decimal separator.
		double dec = Double.parseDouble(decimalStr.replace(',', '.'));
		return new Angle(dec);
	}
	
	public double getDecimalDegrees() {
		return decimalDegrees;
	}
	
	public int getSignedDegrees() {
		return degrees*sign;
	}
	
	private void carry() {
		if (autoCarry) {
			// Rounds before comparing, so 59.96 seconds becomes 60.0 and carries: seconds 0.0,
			// minutes plus one.
			double roundedSeconds = MathUtil.roundToDecimals(seconds, decimals);

			if (roundedSeconds >= 60d) {
				seconds = MathUtil.roundToDecimals(roundedSeconds % 60, decimals);
				minutes += (int) (roundedSeconds /60);
			}
			double roundedMinutes = MathUtil.roundToDecimals(minutes, decimals);
			
			if (roundedMinutes >= 60d) {
				minutes = MathUtil.roundToDecimals(roundedMinutes % 60, decimals);
				degrees += (int) (roundedMinutes /60);
			}
		}
	}
	
	public String formatMinuteField(AngleFormat angleFormat) {
		String retval;
		switch(angleFormat) {
		case DEGMINSEC:
			// DEGMINSEC shows whole minutes because the seconds carry the fraction.
			retval = minuteFormat.format((int)minutes);
			break;
		default:
			retval = minuteFormat.format(minutes);
		}
		return retval;
	}
	
	public String formatLatitude(AngleFormat angleFormat) {
		StringBuilder sb = new StringBuilder();
		appendFormatted(sb, angleFormat);
		sb.append(sign < 0 ? "S" : "N");
		return sb.toString();
	}
	
	public String formatLongitude(AngleFormat angleFormat) {
		StringBuilder sb = new StringBuilder();
		appendFormatted(sb, angleFormat);
		sb.append(sign < 0 ? "W" : "E");
		return sb.toString();
	}
	
	private void appendFormatted(StringBuilder sb, AngleFormat angleFormat) {
		// Degrees are printed unsigned; the callers append the hemisphere letter.
		sb.append(degreeFormat.format(Math.abs(degrees)));
		sb.append('°');
		if (angleFormat == AngleFormat.DEGMINSEC || angleFormat == AngleFormat.DEGMINSEC_STEADY_LENGTH) {
			sb.append(minuteFormat.format(Math.abs((int)minutes)));
			sb.append("'");
			if (angleFormat == AngleFormat.DEGMINSEC) {
				sb.append(secondFormat.format(Math.abs(seconds)));
			}
			else {
				// Pads seconds to a fixed width, e.g. 5.3 becomes "05.30".
				sb.append(secondPaddedFormat.format(Math.abs(seconds)));
			}
			sb.append("\"");
		}
		else if (angleFormat == AngleFormat.DEGMIN) {
			sb.append(minuteDecimalFormat.format(Math.abs(minutes)));
			sb.append("'");
		}
	}
	
	public boolean matchesString(String value) {
		return super.validate(value);
	}
	
	public String formatSeconds() {
		return secondFormat.format(seconds);
	}
	
	public void setDecimalDegrees(double dec) {
		// Only the stored decimal value is rounded to six digits; the parts come from the
		// unrounded input, e.g. 52.5 gives 52°30'0".
		decimalDegrees = MathUtil.roundToDecimals(dec, 6);
		degrees = Math.abs((int)dec);
		sign = dec >= 0 ? 1: -1;
		minutes = (Math.abs(dec) - degrees)*60;
		int wholeMinutes = (int)minutes;
		seconds = (minutes - wholeMinutes)*60;
		carry();
	}
	
	public void setDegreesMinutesSeconds(int degrees, double minutes, double seconds) {
		this.degrees = Math.abs(degrees);
		this.sign = degrees >= 0 ? 1 : -1;
		this.minutes = minutes;
		this.seconds = seconds;
		// The sign comes only from degrees, so a zero degree value always gives a positive angle;
		// 52, 19, 43 gives about 52.328611.
		decimalDegrees = ((seconds / 60 + minutes) / 60 + this.degrees) * sign;
	}
	
	@Override
	public boolean validate(Object text) {
		// A non-String argument throws ClassCastException.
		return matchesString((String)text);
	}
}
