package tiling.main;

import android.graphics.Matrix;

final class MatrixScale {
    private MatrixScale() {
    }

    /**
     * The zoom of the matrix: the length of the unit x vector it maps, so a rotation keeps it.
     */
    static float getScale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // Example: scale 0.25 then rotate 90 leaves MSCALE_X 0 and MSKEW_Y 0.25, so hypot gives
        // 0.25.
        return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
    }
}
