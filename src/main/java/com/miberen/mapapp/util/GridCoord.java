package com.miberen.mapapp.util;

import java.text.DecimalFormat;

/**
 * Class representing a MGRS or a UTM grid coordinate.
 *
 */
public class GridCoord {
    public int zone;
    public String band;
    /**
     * Easting and northing in metres.
     */
    public double easting;
    public double northing;

    /**
     * Pads the zone to two digits, so 5 becomes "05".
     */
    static final DecimalFormat FORMAT = new DecimalFormat("00");
    String separator = " ";

    enum Rounding {floor, round}

    private Rounding rounding = Rounding.round;

    /**
     * Sets up the grid coordinates.
     * @param zone The number part.
     * @param band The letter part.
     * @param easting The Easting value.
     * @param northing The Northing value.
     * @return The grid instance.
     */
    public GridCoord set( int zone, String band, double easting, double northing) {
        this.zone = zone;
        this.band = band;
        this.easting = easting;
        this.northing = northing;
        return this;
    }

    /**
     * Only zone, band and values are copied; separator and rounding stay as they are.
     */
    public GridCoord copyFrom(GridCoord source){
        if(source == null)
            throw new IllegalArgumentException("Given coord must not be null!");

        this.zone = source.zone;
        this.band = source.band;
        this.easting = source.easting;
        this.northing = source.northing;

        return this;
    }

    public String getZoneBand(){
        return new StringBuilder(Integer.toString(zone)).append(band).toString();

    }

    protected String formatValue(double value){
        // Rounding runs before the int cast. For example, 4.6 gives 5 with round and 4 with floor.
        return Integer.toString((int) roundValue(value));
    }

    public void setRounding(Rounding r){
        rounding = r;
    }

    protected double roundValue(double v){
        switch (rounding){
            case floor: return Math.floor(v);
            case round: return Math.round(v);
        }
        return v;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Gives for example "32U 461344 5481745". A null separator joins the parts without spaces.
        sb.append(FORMAT.format(zone)).append(band)
                .append(separator != null ? separator : "")
                .append(formatValue(easting))
                .append(separator != null ? separator : "")
                .append(formatValue(northing));

        return sb.toString();
    }
}
