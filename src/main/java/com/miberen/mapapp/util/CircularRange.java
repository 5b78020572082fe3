/*
 * Works on values that wrap around at range, such as angles on a 0 to range circle. toShortestPair
 * compares the forward and backward distances between two values and returns a from/to pair,
 * shifting one end by range when needed, so that stepping straight from the first number to the
 * second takes the shorter way round.
 */
package com.miberen.mapapp.util;

/**
 * Store a circular range.
 */
public class CircularRange {

    private final float center, range, min, span;

    public CircularRange(float range) {
        this(0, range);
    }

    private CircularRange(float min, float range) {
        this.min = 0;
        this.range = range;
        this.span = this.range-min;
        this.center = (this.span / 2.0f) + min;
    }

    /**
     * Calculates the forward distance from <em>from</em> to <em>to</em>
     */
    private float forwardDistance(float from, float to) {
        // Going forward past the wrap point: from 350 to 10 with range 360 gives 360 - 350 + 10 =
        // 20.
        return (from > to) ? Math.abs(range - from + to) : to - from;
    }

    /**
     * Calculates the backward distance from <em>from</em> to <em>to</em>
     */
    private float backwardDistance(float from, float to) {
        return (to > from) ? (range - to + from) : Math.abs(to - from);
    }


    public float normalize(float value){
        return (value >= 0 && value <= range) ? value : value % range;
    }

    public float[] toShortestPair(float from, float to, float[] target){
        if(target == null || target.length < 2){
            target = new float[2];
        }
        float fromNormalized = normalize(from);
        float toNormalized = normalize(to);

        float forwardDistance = forwardDistance(from, to);
        float backwardDistance = backwardDistance(from, to);

        // Example with range 360: from 350 and to 10 give forward 20 and backward 340, so the pair
        // becomes -10 and 10.
        if(forwardDistance < backwardDistance){
            if(!(from > to)){
                target[0] = fromNormalized;
                target[1] = toNormalized;
            } else {
                target[0] = fromNormalized - range;
                target[1] = toNormalized;
            }
        } else {
            if(!(to > from)){
                target[0] = fromNormalized;
                target[1] = toNormalized;
            } else {
                target[0] = fromNormalized;
                target[1] = toNormalized - range;
            }
        }
        return target;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(Float.toString(min));
        sb.append(" - ");
        sb.append(Float.toString(range));
        return sb.toString();
    }
}
