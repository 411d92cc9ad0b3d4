package tiling.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import androidx.annotation.NonNull;

/**
 * One worker's decoder on the image. Each worker owns one, so calls on it never overlap.
 */
public final class RegionDecoder {
    private final BitmapRegionDecoder decoder;

    public RegionDecoder(@NonNull BitmapRegionDecoder decoder) {
        this.decoder = decoder;
    }

    int getWidth() {
        return decoder.getWidth();
    }

    int getHeight() {
        return decoder.getHeight();
    }

    /**
     * Callers must not overlap calls on one decoder. The platform decoder returns null when the
     * region cannot be decoded.
     */
    Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
        return decoder.decodeRegion(rect, options);
    }

    /**
     * This recycles the platform decoder, so no other method may be called on it afterwards.
     */
    void release() {
        decoder.recycle();
    }
}
