/*
 * Maps a SeekBar's integer progress onto an evenly stepped float range and back, storing the
 * inverse of the step so both directions use a multiply or divide.
 */
package com.miberen.mapapp.ui;

import android.widget.SeekBar;

public class SeekBarScale {

    public static ScaleMapper create(SeekBar seekBar, float min, float max, float step, float initialValue){
        float range = max - min;
        // Truncates: min 0, max 10 and step 0.5 give 20 steps, while step 3 gives 3, so the
        // highest reachable value is 9.
        int steps = (int)(range / step);
        seekBar.setMax(steps);
        ScaleMapper scaleMapper = new ScaleMapper(seekBar, step, min, initialValue);
        seekBar.setProgress(scaleMapper.valueToProgress(initialValue));
        return scaleMapper;
    }

    public static class ScaleMapper {

        private final float minValue;
        private final float stepInverse;
        private final SeekBar seekBar;
        private final float initialValue;

        private ScaleMapper(SeekBar seekBar, float step, float min, float initialValue) {
            this.seekBar = seekBar;
            this.stepInverse = 1f / step;
            this.minValue = min;
            this.initialValue = initialValue;
        }

        public float getValue(){
            return getValueFrom(seekBar);
        }

        public float progressToValue(int progress) {
            return (progress / stepInverse) + minValue;
        }

        public float getValueFrom(SeekBar seekBar) {
            return progressToValue(seekBar.getProgress());
        }

        public int valueToProgress(float value) {
            // Rounds to the nearest step: with min 0 and step 0.5, the value 3.2 gives round(6.4)
            // = 6, which progressToValue turns back into 3.0.
            return Math.round((value - minValue) * stepInverse);
        }

        public void setValue(float value) {
            seekBar.setProgress(valueToProgress(value));
        }
    }

}
