package tiling.main;

/**
 * A tile's rect in unrotated image pixels and its sample size. Keys are pooled and shared by the
 * workers and the main thread. prefetch is left out of equals and hashCode, so a prefetched tile is
 * found in the cache with a plain key.
 */
final class TileKey {
    /**
     * At most 64 spare keys are kept, and recycled keys beyond that are dropped.
     */
    private static final ReusePool<TileKey> POOL = new ReusePool<>(64);

    /**
     * The fields are mutable, so changing one while the key sits in a map breaks lookups of it.
     */
    int left;
    int top;
    int right;
    int bottom;
    int scale;
    boolean prefetch;

    private TileKey() {
    }

    /**
     * Every field is overwritten, so a pooled key carries nothing over from its last use.
     */
    static TileKey obtain(int left, int top, int right, int bottom, int scale, boolean prefetch) {
        TileKey key = POOL.acquire();
        if (key == null) {
            key = new TileKey();
        }
        key.left = left;
        key.top = top;
        key.right = right;
        key.bottom = bottom;
        key.scale = scale;
        key.prefetch = prefetch;
        return key;
    }

    /**
     * The copy keeps prefetch too, and it can be recycled independently of the original.
     */
    static TileKey copy(TileKey key) {
        return obtain(key.left, key.top, key.right, key.bottom, key.scale, key.prefetch);
    }

    /**
     * After this call the key must not be used or held in a map, since obtain hands it out again
     * with new fields.
     */
    static void recycle(TileKey key) {
        POOL.release(key);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TileKey)) {
            return false;
        }
        TileKey other = (TileKey) o;
        return left == other.left && top == other.top && right == other.right
                && bottom == other.bottom && scale == other.scale;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals and leaves out prefetch, so keys that are equal hash
        // alike.
        int result = left;
        result = 31 * result + top;
        result = 31 * result + right;
        result = 31 * result + bottom;
        return 31 * result + scale;
    }

    @Override
    public String toString() {
        return "TileKey[" + left + "," + top + "," + right + "," + bottom + " scale " + scale
                + (prefetch ? " prefetch]" : "]");
    }
}
