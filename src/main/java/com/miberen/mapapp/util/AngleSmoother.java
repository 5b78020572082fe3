package com.miberen.mapapp.util;

/**
 * "Smoothes" an angle to be more suitable for rotations of a map.
 *
 */
public class AngleSmoother {

    /**
     * Running average over the last angles, each kept as a unit vector (cos, sin) in a ring buffer.
     */
    private final int capacity;
    private int count;
    private int index;
    private float[][][] ring;
    private float[][] sum;

    public AngleSmoother() {
        this(10);
    }

    /**
     * capacity must be at least 1, or the ring has no slot to index.
     */
    public AngleSmoother(int capacity) {
        this.capacity = capacity;
        count = 0;
        index = 0;

        ring = new float[this.capacity][1][2];
        sum = new float[1][2];
        sum[0][0] = sum[0][1] = 0f;
    }

    /**
     * Unit vectors are averaged instead of raw angles, so 350 and 10 give 0 rather than 180. The
     * result lies in -180..180 degrees.
     */
    public float pushAngle(float val) {
        // Once the ring is full, index points at the oldest entry, which must be subtracted before
        // it is overwritten.
        if (count == capacity) {
            // remove last item
            sum[0][0] -= ring[index][0][0];
            sum[0][1] -= ring[index][0][1];
        } else {
            // growing... make sure count tracks it
            ++count;
        }

        // insert new item
        ring[index][0][0] = (float) Math.cos(Math.toRadians(val));
        ring[index][0][1] = (float) Math.sin(Math.toRadians(val));
        sum[0][0] += ring[index][0][0];
        sum[0][1] += ring[index][0][1];

        // advance
        ++index;
        if (index >= capacity)
            index = 0;
        return (float) Math.toDegrees(Math.atan2(sum[0][1], sum[0][0]));
    }
}
