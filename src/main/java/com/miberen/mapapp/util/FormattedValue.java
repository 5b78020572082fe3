package com.miberen.mapapp.util;

import android.content.Context;

import de.miberen.tilemapview.R;

/**
 * A simple class holding a value as formatted string and providing a toString method
 * which gives the formatted values of the given value, in an appropriate unit.
 * <p/>
 * The idea behind this is to render readable values in a map's info window in such a way
 * that geographical values with dignity and a unit get into a map view.
 * <p/>
 * E.g.: in a map info window we do not want to see uninterpretable values like
 * <blockquote>Distance: 23456.01234567</blockquote>
 * but
 * <blockquote>Distance: 23.45 km</blockquote>
 *
 */
public class FormattedValue {

    /**
     * Units that can appear.
     */
    public static enum Unit {
        /**
         * CUSTOM takes its label from customLabel. TIME_DAYS_HOURS_MIN_SEC has no case in
         * getUnitLabel and yields "".
         */
        M, KM, KMH, DEGREES, ACCELERATIONS, FOOT, MILE, YARD, MPH, KNOTS, NAUTICAL_MILE, TIME_DAYS_HOURS_MIN_SEC,

        CUSTOM
    }

    /**
     * A null unit means nothing has been set yet.
     */
    private Unit unit;
    private String customLabel;
    private String valueText;

    /**
     * Constructor taking no parameter - just a convenient way to get an instance with
     * some default values.
     */
    public FormattedValue() {
        // Leaves unit, label and text null. A value must be set before getUnitLabel or
        // toDisplayString is called.
        this(null, null);
    }

    /**
     * @param unit       the unit
     * @param valueText, the formatted value as string
     */
    public FormattedValue(FormattedValue.Unit unit, String valueText) {
        this(unit, null, valueText);
    }

    /**
     * @param unit        the unit
     * @param customLabel if the unit enum is not precise enough, the custom label to be used
     * @param valueText,  the formatted value as string
     */
    public FormattedValue(Unit unit, String customLabel, String valueText) {
        this.unit = unit;
        this.customLabel = customLabel;
        this.valueText = valueText;
    }

    /**
     * Get the unit.
     *
     * @return unit
     */
    public Unit getUnit() {
        return this.unit;
    }

    /**
     * Set the value text and the unit.<br/>
     * NOTE: to be able to reuse an instance or keep the memory footprint low, we do NOT create a new instance but overrule the previous set values.
     *
     * @param unit
     * @param valueText
     * @return the value object passed (luxury factory mode)
     */
    public FormattedValue withValue(FormattedValue.Unit unit, String valueText) {
        // customLabel is left as it was. It only shows up for CUSTOM but still takes part in
        // equals.
        this.unit = unit;
        this.valueText = valueText;
        return this;
    }

    /**
     * Set the value text and the custom label as unit.<br/>
     * NOTE: to be able to reuse an instance or keep the memory footprint low, we do NOT create a new instance but overrule the previous set values.
     *
     * @param unit        nearly always {@link Unit#CUSTOM} (or set to <code>null</code>.
     * @param customLabel the text to be used as unit label
     * @param valueText   the value text
     * @return the value object passed (luxury factory mode)
     */
    FormattedValue withCustomValue(FormattedValue.Unit unit, String customLabel, String valueText) {
        this.unit = unit;
        this.customLabel = customLabel;
        this.valueText = valueText;
        return this;
    }

    /**
     * Retrieve the label of the unit as String.
     * <p/>
     * <code>M -> "m", KM -> "km", KMH -> "km/h", DEGREES -> "°"</code>
     *
     * @param ctx a contect (needed for internationalization)
     * @return the unit label
     */
    public String getUnitLabel(Context ctx) {
        String result;
        // A switch on a null enum throws NullPointerException, so an instance from the no-arg
        // constructor needs withValue before this call.
        switch (unit) {
            case M:
                result = "m";
                break;
            case KM:
                result = "km";
                break;
            case KMH:
                result = "km/h";
                break;
            case KNOTS:
                // Knots is the only label taken from resources, so ctx may only be null when unit
                // is not KNOTS.
                result = ctx.getString(R.string.knots);
                break;
            case NAUTICAL_MILE:
                result = "NM";
                break;
            case DEGREES:
                result = "°";
                break;
            case ACCELERATIONS:
                result = "m/s²";
                break;
            case FOOT:
                result = "ft";
                break;
            case YARD:
                result = "yd";
                break;
            case MILE:
                result = "mi";
                break;
            case MPH:
                result = "mph";
                break;
            case CUSTOM:
                result = customLabel;
                break;
            default:
                result = "";
                break;
        }
        return result;
    }

    /**
     * @return the formatted value as string.
     */
    public String getValueText() {
        return valueText;
    }

    /**
     * Render as user-friendly string like "123.4 km".
     *
     * @param ctx a context (needed to get the label for the unit)
     * @return a readable/formatted version of the value
     */
    public String toDisplayString(Context ctx) {
        // A null valueText throws NullPointerException in the StringBuilder constructor. A null
        // label is appended as "null".
        return new StringBuilder(getValueText()).append(" ").append(getUnitLabel(ctx)).toString();
    }

    @Override
    public boolean equals(Object o) {
        // if the object to be compared to is not (of the same class of) a formatted value, it is not the same!
        if (o == null || !(o instanceof FormattedValue)) {
            return false;
        }
        FormattedValue other = (FormattedValue) o;

        // Instances differ when only one of them carries a customLabel, even if unit and text
        // match.
        if ((other.customLabel != null && customLabel == null) || (other.customLabel == null && customLabel != null)) {
            return false;
        }

        if (other.customLabel == null && customLabel == null) {
            return other.unit == unit
                    && (other.valueText == null ? valueText == null : other.valueText.equals(valueText));
        } else {
            // With labels on both sides, unit, text and label must all match.
            return other.unit == unit && other.valueText.equals(valueText) && other.customLabel.equals(customLabel);
        }
    }

    @Override
    public int hashCode() {
        int result = unit != null ? unit.hashCode() : 0;
        result = 31 * result + (valueText != null ? valueText.hashCode() : 0);
        result = 31 * result + (customLabel != null ? customLabel.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Returns only the text, without the unit, and may be null.
        return getValueText();
    }
}
