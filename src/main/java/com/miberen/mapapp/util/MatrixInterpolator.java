package com.miberen.mapapp.util;

import android.graphics.Matrix;

/**
 * Takes care of interpolating between 2 matrices.
 *
 */
public class MatrixInterpolator {
    /**
     * These arrays are filled by setMatrices; interpolate throws until it has run.
     */
    private float[] startValues;
    private float[] endValues;
    private float[] deltas;

    public MatrixInterpolator(){}

    /**
     * Set the 2 matrices for interpolation.
     *
     * @param start is the beginning matrix.
     * @param end is the ending matrix.
     */
    public MatrixInterpolator(Matrix start, Matrix end){
        setMatrices(start, end);
    }

    /**
     * Interpolate between the beginning and ending matrices.
     *
     * @param t is the interpolation parameter, between 0 and 1 inclusive.
     * @param values is where the interpolated result will be stored. Its length is larger than or
     *        equal to 9.
     */
    public void interpolate(float t, float[] values){
        // t of 0 gives start and 1 gives end; values outside 0..1 extrapolate.
        for(int i = 0; i < deltas.length; i++)
            values[i] = startValues[i] + deltas[i] * t;
    }

    /**
     * Sets the 2 matrices for interpolation.
     */
    public void setMatrices(Matrix start, Matrix end){
        // 3x3 matrix; 9 values
        startValues = new float[9];
        // The values are copied, so later changes to start or end have no effect here.
        start.getValues(startValues);
        endValues = new float[9];
        end.getValues(endValues);

        // Subtract the beginning values from the end values to get the delta
        deltas = new float[9];
        for (int i=0; i < deltas.length; i++ ) {
            deltas[i] = endValues[i] - startValues[i];
        }
    }

}
