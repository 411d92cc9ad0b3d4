package tiling.main;

import android.graphics.Bitmap;

import androidx.collection.ArrayMap;

/**
 * The decoded tiles of one sample size.
 */
final class TileMap {
    final int scale;
    /**
     * ArrayMap is not synchronized, so all access must stay on one thread or be guarded.
     */
    final ArrayMap<TileKey, Bitmap> tiles = new ArrayMap<>();

    TileMap(int scale) {
        this.scale = scale;
    }
}
