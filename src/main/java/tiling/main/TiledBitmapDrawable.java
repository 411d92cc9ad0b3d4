/*
 * Draws a very large image by decoding square tiles of it on background threads and painting each
 * tile, scaled up by its sample size, in image coordinates under a fixed rotation. updateViewport
 * must run before draw: it sizes tiles once, maps the visible view area back into image space,
 * picks a power-of-two sample size, snaps that area to the tile grid, publishes it as
 * currentRegion and starts one decode loop per RegionDecoder. draw walks the region's grid, paints
 * tiles from visibleTiles or the LRU cache, fills gaps with tiles kept from the previous sample
 * size, and puts missing keys on tileQueue. The decode loops take keys, drop those no longer
 * wanted, decode the rest and post the bitmaps through frameHandler, whose runnable stores them in
 * visibleTiles; they also post repaints. A bitmap moves between visibleTiles, previousTiles, the
 * LRU cache and a pool of reusable decode targets, and is recycled when it leaves them.
 */
package tiling.main;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.LruCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

public final class TiledBitmapDrawable extends Drawable {
    private static final String TAG = "BitmapRegionDecoder";
    /**
     * Turns on logging, tile borders, index labels, a background tint and per-scale fill timing;
     * setDebug invalidates so the overlay shows at once.
     */
    private boolean debug = false;

    /**
     * Carries repaints, rethrown decoder errors and out-of-memory cleanup to the main thread, so
     * the decoder threads never write visibleTiles or previousTiles themselves.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MainHandler frameHandler = new MainHandler(Looper.getMainLooper());

    /**
     * Each decoder gets its own decode loop; the image size is read from the first decoder only.
     */
    private final List<RegionDecoder> regions;
    private final ExecutorService decodeExecutor;
    private final int imageWidth;
    private final int imageHeight;
    /**
     * Degrees applied through baseMatrix; getIntrinsicWidth and getIntrinsicHeight swap the sides
     * for any value other than 0 and 180.
     */
    private final int rotation;
    /**
     * Scratch matrix: updateViewport first builds the full image-to-view chain in it, then reuses
     * it for the user and display transform alone.
     */
    private final Matrix tempMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();
    /**
     * The visible view area mapped back into unrotated image coordinates; it may reach past the
     * image until updateViewport clamps it.
     */
    private final RectF visibleRect = new RectF();
    private final RectF viewRect = new RectF();
    /**
     * Rotation plus a translate that brings the rotated image back to the origin; it stays
     * identity when rotation is 0.
     */
    private final Matrix baseMatrix = new Matrix();
    private final boolean rotated;

    /**
     * Carries the alpha and colour filter set on the drawable; the three paints below are
     * translucent debug fills.
     */
    private final Paint bitmapPaint = new Paint();
    private final Paint backgroundPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint overlayPaint = new Paint();
    private final Rect tmpRect = new Rect();

    private final Matrix tileMatrix = new Matrix();

    /**
     * Stays -1 until the first viewport arrives, then holds scale × 256 with scale clamped to
     * 1..4, so 256, 512, 768 or 1024.
     */
    private int tileSize = -1;

    /**
     * Written by updateViewport and read by every decode loop before and after each decode, so it
     * is held atomically.
     */
    private final AtomicReference<Region> currentRegion = new AtomicReference<>();

    /**
     * Unbounded and shared by all decode loops: draw adds visible keys, prefetchInvisibleArea adds
     * prefetch keys, and each loop blocks on take.
     */
    private final BlockingQueue<TileKey> tileQueue = new LinkedBlockingQueue<>();

    /**
     * Non-null once the decode loops have been started; submitDecodeTasks uses it to start them
     * only once.
     */
    private List<Future<?>> decodeTasks;

    private boolean cacheSameScale = false;
    private boolean cacheAllScales = false;
    private boolean recycleEnabled = false;

    /**
     * Tiles at the current region's sample size, keyed by tile bounds; draw paints from this map.
     */
    private TileMap visibleTiles = null;
    /**
     * Tiles from the sample size used before the last scale change, drawn only as placeholders
     * under missing tiles and freed once every visible tile is present.
     */
    private TileMap previousTiles = null;
    /**
     * Created on the first viewport; holds tiles that left the region at the current scale and
     * prefetched tiles. TileCache does not override sizeOf, so each entry counts as one toward the
     * size from computeCacheSize.
     */
    private LruCache<TileKey, Bitmap> tileLruCache = null;

    private final ReusePool<Bitmap> reusePool = new ReusePool<>(10);

    /**
     * Keys that are being decoded or are waiting for the main-thread handoff, so draw does not
     * queue them again; copies are stored because the keys themselves go back through
     * TileKey.recycle.
     */
    private final Set<TileKey> inFlightTiles = Collections.newSetFromMap(new ConcurrentHashMap<TileKey, Boolean>());

    /**
     * Set by release and read by the decoder threads, so it is volatile.
     */
    private volatile boolean destroyed = false;

    /**
     * Once set, draw stops queuing tiles and the decode loops skip every key they take.
     */
    private volatile boolean disappearing = false;

    private final PerformanceTracker scaleStats = new PerformanceTracker();

    /**
     * computeTileSize may lower ARGB_8888 to RGB_565 when memory is short, which then applies to
     * every later decode and every new inBitmap.
     */
    private Bitmap.Config decodeConfig = null;

    /**
     * The list is copied and must hold at least one decoder, since the image size comes from its
     * first entry. For rotation 90 on a 4000 × 3000 image, rotating maps the bounds to (-3000, 0,
     * 0, 4000), and the translate by +3000 moves them to (0, 0, 3000, 4000).
     */
    public TiledBitmapDrawable(@NonNull List<RegionDecoder> regions, int rotation, @NonNull Bitmap.Config config, @NonNull ExecutorService decodeExecutor) {
        this.regions = new ArrayList<>(regions);
        this.imageWidth = this.regions.get(0).getWidth();
        this.imageHeight = this.regions.get(0).getHeight();
        this.rotation = rotation;
        this.decodeConfig = config;
        this.decodeExecutor = decodeExecutor;
        backgroundPaint.setColor(0x36FFFF00);
        borderPaint.setColor(0x36FF0000);
        overlayPaint.setColor(0x360000FF);
        if (this.rotation != 0) {
            baseMatrix.setRotate(this.rotation);
            RectF rect = new RectF(0, 0, imageWidth, imageHeight);
            baseMatrix.mapRect(rect, rect);
            baseMatrix.postTranslate(-rect.left, -rect.top);
            rotated = true;
        } else {
            rotated = false;
        }
    }

    /**
     * Runs only until tileSize is set. For an 8000 × 6000 image in a 1080 × 1920 view: min(8000 /
     * 4, 1920 / 2) = 960, and 960 / 256 rounds to 4, so tiles are 1024 px unless the memory check
     * lowers the scale.
     */
    private void computeTileSize() {
        if (tileSize != -1) {
            return;
        }
        int scale = Math.max(1,
                Math.round(Math.min(
                        Math.max(imageWidth, imageHeight) / 4f
                        , Math.max(viewRect.width(), viewRect.height()) / 2f) / 256)
        );
        scale = Math.min(scale, 4);
        if (scale <= 0) {
            throw new IllegalArgumentException("tileScaleValue must > 0");
        }
        // The heap check runs only from API 11 up to, but not including, API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            long freeMemory = availableHeapBytes();
            // Steps the scale down until the estimate for ARGB tiles fits the free heap or the
            // scale reaches 1; if even that does not fit, decoding switches to 2-byte pixels.
            while (freeMemory < estimateTileBytes(scale * 256, 4) && (scale - 1) >= 1) {
                scale--;
            }
            if (freeMemory < estimateTileBytes(scale * 256, 4)) {
                logDebug("current free memory " + freeMemory / 1024 / 1024 + " mb is < " + estimateTileBytes(scale * 256, 4) / 1024 / 1024 + " mb, use RGB_565 to decode");
                if (decodeConfig == Bitmap.Config.ARGB_8888) {
                    decodeConfig = Bitmap.Config.RGB_565;
                }
                if (freeMemory < estimateTileBytes(scale * 256, 2)) {
                    logDebug("free memory is too small, even use RGB_565, will throw OOM");
                }
            }
            if (scale <= 0) {
                throw new IllegalArgumentException("tileScaleValue must > 0");
            }
        }
        tileSize = scale * 256;
        logDebug("Tile size " + tileSize);
    }

    /**
     * Counts the tiles that cover up to twice the view, plus one extra row and one extra column.
     * For a 1080 × 1920 view of an 8000 × 6000 image with 1024 px tiles: (3 + 1) × (4 + 1) = 20
     * tiles, and 20 × 1024² × 4 bytes is 80 MiB.
     */
    private long estimateTileBytes(int tileSize, int bytesPerPixel) {
        float estimateViewWidth = Math.min(getIntrinsicWidth(), viewRect.width() * 2);
        float estimateViewHeight = Math.min(getIntrinsicHeight(), viewRect.height() * 2);
        return ((int) Math.ceil(estimateViewWidth / tileSize) + 1)
                * ((int) Math.ceil(estimateViewHeight / tileSize) + 1)
                * tileSize
                * tileSize
                * bytesPerPixel;
    }

    /**
     * Maximum heap minus what is in use now, which is the room the VM can still grow into.
     */
    private static long availableHeapBytes() {
        final Runtime rt = Runtime.getRuntime();
        final long used = rt.totalMemory() - rt.freeMemory();
        return rt.maxMemory() - used;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
        invalidateSelf();
    }

    /**
     * Turning recycling off drains the pool at once; turning it on only affects later decodes and
     * removals.
     */
    public void setRecycleEnabled(boolean enabled) {
        if (recycleEnabled == enabled) {
            return;
        }
        recycleEnabled = enabled;
        if (!recycleEnabled) {
            clearReusePool();
        }
    }

    /**
     * Shrinking the cache through resize evicts entries, and eviction sends their bitmaps through
     * recycleTile.
     */
    public void setCacheSameScale(boolean enabled) {
        if (cacheSameScale == enabled) {
            return;
        }
        cacheSameScale = enabled;
        if (tileLruCache != null) {
            tileLruCache.resize(computeCacheSize());
        }
    }

    public void setCacheAllScales(boolean enabled) {
        if (cacheAllScales == enabled) {
            return;
        }
        cacheAllScales = enabled;
        if (tileLruCache != null) {
            tileLruCache.resize(computeCacheSize());
        }
    }

    /**
     * Must be called before the first draw, because it creates the cache, visibleTiles and
     * currentRegion that draw reads.
     */
    public void updateViewport(
            @NonNull Matrix userMatrix
            , @NonNull Matrix displayMatrix
            , @NonNull RectF viewRect
            , @Nullable RectF visibleRect
    ) {
        if (!this.viewRect.equals(viewRect)) {
            this.viewRect.set(viewRect);
            // computeTileSize reads viewRect, so it runs after viewRect is set, and before the
            // cache is sized and the region is snapped below, which read tileSize. It only has
            // effect on the first call.
            computeTileSize();
            if (tileLruCache == null) {
                tileLruCache = new TileCache(computeCacheSize());
            } else {
                tileLruCache.resize(computeCacheSize());
            }
        }
        // The chain goes from the unrotated image to the view, so its inverse maps view
        // coordinates back to image pixels.
        tempMatrix.set(baseMatrix);
        tempMatrix.postConcat(userMatrix);
        tempMatrix.postConcat(displayMatrix);
        tempMatrix.invert(inverseMatrix);
        // When visibleRect is given, only its overlap with the view counts; with no overlap the
        // area is empty, the region shrinks to zero size and draw creates no tiles.
        if (visibleRect != null) {
            RectF rectF = new RectF(viewRect);
            if (rectF.intersect(visibleRect)) {
                inverseMatrix.mapRect(this.visibleRect, rectF);
            } else {
                this.visibleRect.set(0, 0, 0, 0);
            }
        } else {
            inverseMatrix.mapRect(this.visibleRect, viewRect);
        }

        // The sample size is measured without baseMatrix, since rotation does not change the
        // scale.
        tempMatrix.set(userMatrix);
        tempMatrix.postConcat(displayMatrix);

        int newScale = 1;
        float scale = 1f;
        float matrixScale = MatrixScale.getScale(tempMatrix);
        // Doubles the sample size while the image is still shrunk at least twice as far. For
        // matrixScale 0.3: 0.5 ≥ 0.3 gives 2, then 0.25 < 0.3 stops, so the sample size is 2. At 1
        // or more it stays 1.
        if (scale > matrixScale) {
            while (scale / 2 / newScale >= matrixScale) {
                newScale *= 2;
            }
        }
        final int scaledTileSize = tileSize * newScale;

        // Clamped to the image, so the region never asks for pixels outside it.
        float visibleLeft = Math.min(Math.max(0, this.visibleRect.left), imageWidth);
        float visibleTop = Math.min(Math.max(0, this.visibleRect.top), imageHeight);
        float visibleRight = Math.max(Math.min(imageWidth, this.visibleRect.right), 0);
        float visibleBottom = Math.max(Math.min(imageHeight, this.visibleRect.bottom), 0);

        // Snaps outward to the grid. With 512 px tiles at sample size 2 the step is 1024: left
        // 1500 becomes 1024, and right 3100 becomes 4096.
        int left = (int) (scaledTileSize * Math.floor(visibleLeft / scaledTileSize));
        int top = (int) (scaledTileSize * Math.floor(visibleTop / scaledTileSize));
        int right = (int) (scaledTileSize * Math.ceil(visibleRight / scaledTileSize));
        int bottom = (int) (scaledTileSize * Math.ceil(visibleBottom / scaledTileSize));

        Region prevRegion = this.currentRegion.get();
        // An unchanged region leaves the tile maps as they are; draw later moves tiles that left a
        // changed region into the cache.
        if (prevRegion == null || prevRegion.left != left
                || prevRegion.top != top
                || prevRegion.right != right
                || prevRegion.bottom != bottom
                || prevRegion.scale != newScale) {
            // On a scale change the older placeholders are freed, the current tiles become
            // placeholders, and a fresh map starts. On the first call visibleTiles is null, so
            // previousTiles stays null.
            if (prevRegion == null || prevRegion.scale != newScale) {
                clearPreviousTiles();
                previousTiles = visibleTiles;
                visibleTiles = new TileMap(newScale);
            }
            currentRegion.set(new Region(left, top, right, bottom, newScale));
        }

        // After the first call this returns at once, because the loops keep running.
        submitDecodeTasks();
    }

    /**
     * LRU cache of tiles that recycles bitmaps when they leave it on their own, but not when a
     * caller removes them.
     */
    class TileCache extends LruCache<TileKey, Bitmap> {

        private TileCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, TileKey key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            // evicted is false for remove() and for a put() that replaces a value. After remove()
            // the caller owns the bitmap, so nothing is recycled; a replaced bitmap is recycled
            // directly and never pooled. Trimming, resize and evictAll arrive with evicted true
            // and go through recycleTile.
            if (!evicted) {
                if (oldValue != null && newValue != null) {
                    oldValue.recycle();
                }
                return;
            }
            recycleTile(key, oldValue);
        }
    }

    /**
     * Only mutable bitmaps of exactly tileSize × tileSize can be used as decode targets again;
     * edge tiles and others are recycled. The key always goes back through TileKey.recycle.
     */
    private void recycleTile(TileKey key,
                             final Bitmap bitmap) {
        if (recycleEnabled && bitmap.isMutable() && bitmap.getWidth() == tileSize && bitmap.getHeight() == tileSize) {
            logDebug("inBitmap try to recycle invisible Bitmap to pool " + bitmap.toString() + " tile " + key.toString());
            // When release returns false the pool did not take the bitmap, so it is recycled
            // instead.
            boolean recycleSuccess = reusePool.release(bitmap);
            if (recycleSuccess) {
                logDebug("inBitmap recycle invisible Bitmap to pool success " + bitmap.toString() + " tile " + key.toString());
            } else {
                logDebug("inBitmap recycle invisible Bitmap to pool fail, call Bitmap recycle");
                bitmap.recycle();
            }
        } else {
            bitmap.recycle();
        }
        TileKey.recycle(key);
    }

    /**
     * Returns 1 when neither caching mode is on. With all scales for an 8000 × 6000 image and 1024
     * px tiles it is (8 + 1) × (6 + 1) = 63; the same-scale mode sizes for twice the view.
     */
    private int computeCacheSize() {
        if (!cacheSameScale && !cacheAllScales) {
            return 1;
        }
        if (cacheAllScales) {
            float fullWidth = getIntrinsicWidth();
            float fullHeight = getIntrinsicHeight();
            return (Math.round(fullWidth / tileSize) + 1)
                    * (Math.round(fullHeight / tileSize) + 1);
        }
        float estimateViewWidth = Math.min(getIntrinsicWidth(), viewRect.width() * 2);
        float estimateViewHeight = Math.min(getIntrinsicHeight(), viewRect.height() * 2);
        return (Math.round(estimateViewWidth / tileSize) + 1)
                * (Math.round(estimateViewHeight / tileSize) + 1);
    }

    /**
     * Uses strict comparisons, so a tile that only touches the region's edge is not visible: with
     * region left 1024, a key whose right is 1024 fails.
     */
    private static boolean isTileVisible(Region region, TileKey key) {
        final int leftLimit = region.left;
        final int topLimit = region.top;
        final int rightLimit = region.right;
        final int bottomLimit = region.bottom;
        final int scaleLimit = region.scale;
        return key.scale == scaleLimit
                && key.right > leftLimit && key.bottom > topLimit
                && key.left < rightLimit && key.top < bottomLimit;
    }

    /**
     * Starts one long-running loop per decoder on the executor; they all share tileQueue.
     */
    private void submitDecodeTasks() {
        if (decodeTasks != null) {
            return;
        }
        logDebug("submit decode task");

        decodeTasks = new ArrayList<>();
        for (RegionDecoder decoder : regions) {
            decodeTasks.add(decodeExecutor.submit(new TileDecoder(decoder)));
        }
    }

    /**
     * Holds one bounds rectangle and one options object per loop, reused for every decode on that
     * thread.
     */
    class TileDecoder implements Runnable {

        final Rect bounds = new Rect();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        final RegionDecoder regionDecoder;

        private TileDecoder(RegionDecoder regionDecoder) {
            this.regionDecoder = regionDecoder;
        }

        @Override
        public void run() {
            // Any error ends the loop and is thrown again on the main thread, so it surfaces
            // there.
            try {
                decodeLoop();
            }  catch (final Throwable error) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        throw new RuntimeException(error);
                    }
                });
            }
            // release cancels with interruption, which ends the loop; the decoder is then released
            // here.
            if (destroyed) {
                regionDecoder.release();
            }
        }

        private void decodeLoop() {
            // After at most four delivered tiles, or whenever the queue runs empty, the loop posts
            // a repaint.
            final int MAX_TILES_PER_BATCH = 4;
            int tileBatchRemaining = MAX_TILES_PER_BATCH;

            while (!Thread.currentThread().isInterrupted()) {
                // Keys skipped below do not reach the batch check at the end of the loop, so tiles
                // delivered before them are repainted here once the queue has drained.
                if (tileBatchRemaining < MAX_TILES_PER_BATCH && tileQueue.isEmpty()) {
                    mainHandler.post(invalidateTask);
                    tileBatchRemaining = MAX_TILES_PER_BATCH;
                }
                TileKey tileKey;
                try {
                    // Blocks until a key arrives. On interruption the flag is set again so the
                    // while condition ends the loop.
                    tileKey = tileQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    continue;
                }
                if (disappearing) {
                    logDebug("TouchBaseImageView is in disappear animation, skip decode");
                    continue;
                }
                final Region region = currentRegion.get();

                // Prefetch keys lie outside the region on purpose, so only their scale is checked.
                if (tileKey.prefetch && tileKey.scale != region.scale) {
                    TileKey.recycle(tileKey);
                    continue;
                }
                if (!tileKey.prefetch && !isTileVisible(region, tileKey)) {
                    logDebug("before decode, tile is not in visible area or scale changed, skip");
                    TileKey.recycle(tileKey);
                    continue;
                }

                inFlightTiles.add(TileKey.copy(tileKey));

                Bitmap bitmap = decodeTile(regionDecoder, tileKey, bounds, options);
                // The decode is over, whatever its outcome, so a failed tile is queued again by a
                // later draw().
                inFlightTiles.remove(tileKey);

                // After release the fresh bitmap is recycled; the null bitmap then skips the
                // delivery steps.
                if (destroyed && bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                    TileKey.recycle(tileKey);
                }
                if (bitmap != null) {
                    // The region is checked again because it may have moved during the decode.
                    // Prefetch keys always fail this check and go to returnTile, which puts them
                    // in the cache when caching is on.
                    if (!isTileVisible(currentRegion.get(), tileKey)) {
                        logDebug("after decode, tile is not in visible area or scale changed, recycle");
                        returnTile(tileKey, bitmap);
                    } else {
                        // The key stays in flight until the main-thread runnable has stored the
                        // bitmap, so a draw in between does not queue it again.
                        inFlightTiles.add(TileKey.copy(tileKey));
                        final Bitmap decoded = bitmap;
                        frameHandler.postTask(new Runnable() {
                            @Override
                            public void run() {
                                inFlightTiles.remove(tileKey);
                                if (destroyed) {
                                    TileKey.recycle(tileKey);
                                    decoded.recycle();
                                    return;
                                }
                                // Runs on the main thread. A tile from a scale that has since
                                // changed, or one already stored by an earlier duplicate request,
                                // is given up.
                                if (visibleTiles == null
                                        || visibleTiles.scale != tileKey.scale
                                        || visibleTiles.tiles.get(tileKey) != null) {
                                    recycleTile(tileKey, decoded);
                                    return;
                                }
                                visibleTiles.tiles.put(tileKey, decoded);
                            }
                        });
                        logDebug("put Tile to tileMap" + tileKey.toString());
                        // Only delivered tiles count toward the batch.
                        tileBatchRemaining--;
                    }
                }

                // With ten visible keys queued, repaints are posted after the 4th and the 8th
                // tile, and after the 10th because the queue is then empty.
                if (tileBatchRemaining > 0 && !tileQueue.isEmpty()) {
                    continue;
                }
                mainHandler.post(invalidateTask);
                tileBatchRemaining = MAX_TILES_PER_BATCH;
            }
        }
    }

    private Runnable invalidateTask = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
            logDebug("invalidateSelf");
        }
    };

    /**
     * Checks the cache first; remove() hands ownership of the bitmap to the caller without
     * recycling it. Otherwise it decodes the key's bounds clipped to the image at inSampleSize
     * equal to the key's scale.
     */
    private Bitmap decodeTile(RegionDecoder regionDecoder, TileKey tileKey, Rect reuseBounds, BitmapFactory.Options reuseOptions) {
        logDebug("decode Tile " + tileKey.toString());
        if (tileLruCache != null) {
            Bitmap cachedBitmap = tileLruCache.remove(tileKey);
            if (cachedBitmap != null) {
                logDebug("find tile from lrucache, return");
                return cachedBitmap;
            }
        }

        // Edge tiles are clipped: with a 3000 px wide image and 1024 px tiles at sample size 1,
        // the tile at 2048 decodes 2048..3000, which is 952 px wide.
        final int right = Math.min(imageWidth, tileKey.right);
        final int bottom = Math.min(imageHeight, tileKey.bottom);
        reuseBounds.set(tileKey.left, tileKey.top, right, bottom);

        reuseOptions.inSampleSize = tileKey.scale;
        reuseOptions.inPreferredConfig = decodeConfig;
        reuseOptions.inMutable = false;
        reuseOptions.inBitmap = null;
        boolean isHandleInBitmap = false;
        // Key bounds span tileSize × scale, so only full, unclipped tiles at sample size 1 meet
        // this test and get a pooled or new target bitmap.
        if (recycleEnabled && reuseBounds.width() == tileSize && reuseBounds.height() == tileSize) {
            isHandleInBitmap = true;
            reuseOptions.inBitmap = acquireInBitmap(tileKey, reuseOptions);
            if (reuseOptions.inBitmap != null) {
                reuseOptions.inMutable = true;
            }
        }

        Bitmap tile = null;
        try {
            tile = regionDecoder.decodeRegion(reuseBounds, reuseOptions);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            releaseOnOom();
        }
        if (tile != null) {
            logDebug("decode Tile success " + tile.toString() + " tile " + tileKey.toString());
            // The decoder returned a different bitmap than the target it was offered, so the
            // unused target is recycled.
            if (isHandleInBitmap && reuseOptions.inBitmap != null && tile != reuseOptions.inBitmap) {
                reuseOptions.inBitmap.recycle();
                reuseOptions.inBitmap = null;
            }
            return tile;
        } else {
            logDebug("decode Tile failed  tile " + tileKey.toString());
            // A failed decode into a target bitmap is tried once more without one.
            if (isHandleInBitmap) {
                logDebug("decode Tile failed, retry without inBitmap  tile " + tileKey.toString());
                if (reuseOptions.inBitmap != null) {
                    reuseOptions.inBitmap.recycle();
                    reuseOptions.inBitmap = null;
                }
                try {
                    tile = regionDecoder.decodeRegion(reuseBounds, reuseOptions);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    releaseOnOom();
                }
                if (tile != null) {
                    logDebug("decode Tile failed, retry without inBitmap success " + tile.toString() + " tile " + tileKey.toString());
                } else {
                    logDebug("decode Tile failed, retry without inBitmap failed  tile " + tileKey.toString());
                }
                return tile;
            }
        }
        return tile;
    }

    /**
     * Drains the pool on the calling thread, then frees the placeholders, the cache and the pool
     * again on the main thread, where the tile maps are handled.
     */
    private void releaseOnOom() {
        clearReusePool();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                logDebug("releaseCacheBecauseOfOOM");
                clearPreviousTiles();
                clearLruCache();
                clearReusePool();
            }
        });
    }

    private TextPaint labelPaint = new TextPaint();
    private Rect labelBounds = new Rect();

    /**
     * Draws the tile's index in red, centered in the tile's full scaled square, only in debug
     * mode.
     */
    private void drawTileLabel(Canvas canvas, TileKey tileKey, int index) {
        if (!debug) {
            return;
        }
        int left = tileKey.left;
        int top = tileKey.top;
        int scale = tileKey.scale;
        labelPaint.setColor(Color.RED);
        labelPaint.setTextSize(2 * 85f);
        String text = String.valueOf(index);
        labelPaint.getTextBounds(text, 0, text.length(), labelBounds);
        canvas.drawText(text,
                left + tileSize * scale / 2 - labelBounds.centerX(),
                top + tileSize * scale / 2 - labelBounds.centerY(),
                labelPaint);
    }

    /**
     * Queues prefetch keys over the grid from (x1, y1) and returns how many it added, never more
     * than remaining. Keys already cached are skipped, and get marks those entries as recently
     * used.
     */
    private int queueInvisibleTiles(int x1, int y1, int x2, int y2, int scale, int remaining) {
        if (remaining <= 0) {
            return 0;
        }

        if (x1 >= x2) {
            return 0;
        }
        if (y1 >= y2) {
            return 0;
        }

        final int scaledTileSize = tileSize * scale;
        int count = 0;
        for (int y = y1; y < y2; y += scaledTileSize) {
            for (int x = x1; x < x2; x += scaledTileSize) {
                if (count >= remaining) {
                    return count;
                }
                int tileX2 = x + scaledTileSize;
                int tileY2 = y + scaledTileSize;
                // This check guards against int overflow of x + scaledTileSize.
                if (x >= tileX2 || y >= tileY2) {
                    continue;
                }

                TileKey key = TileKey.obtain(x, y, tileX2, tileY2, scale, true);

                if (tileLruCache.get(key) != null) {
                    TileKey.recycle(key);
                    continue;
                }
                tileQueue.add(key);
                logDebug("add Tile to queue for fill invisible area prefetch, current size " + tileQueue.size());
                count++;
            }
        }
        return count;
    }

    /**
     * Times, for each sample size, from its first debug draw to the first draw that found every
     * tile present; each timer is logged once and never removed.
     */
    class PerformanceTracker {

        private ArrayMap<Integer, ScaleTimer> scaleTimers = new ArrayMap<>();

        class ScaleTimer {
            final long startTime;
            long endTime;

            private ScaleTimer(long startTime) {
                this.startTime = startTime;
            }

            boolean logged = false;
        }

        private void recordStart(int scale, long timestamp) {
            // Only the first start time for a scale is kept.
            if (scaleTimers.get(scale) == null) {
                ScaleTimer scaleTimer = new ScaleTimer(timestamp);
                scaleTimers.put(scale, scaleTimer);
            }
        }

        private void recordEnd(int scale, long timestamp) {
            ScaleTimer timer = scaleTimers.get(scale);
            // Only the first completion time for a scale is kept.
            if (timer != null && timer.endTime == 0) {
                timer.endTime = timestamp;
            }
        }

        private void logPerformance() {
            for (Integer scale : scaleTimers.keySet()) {
                ScaleTimer timer = scaleTimers.get(scale);
                if (timer.endTime != 0 && !timer.logged) {
                    logDebug("performance scale " + scale + " fill cost "
                            + (timer.endTime - timer.startTime));
                    timer.logged = true;
                }
            }
        }
    }

    /**
     * Requires updateViewport first, since it reads currentRegion, visibleTiles and the cache.
     * With rotation the canvas is turned by baseMatrix, so tiles are drawn in unrotated image
     * coordinates.
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
        logDebug("draw");
        if (rotated) {
            canvas.save();
            canvas.concat(baseMatrix);
        }
        if (debug) {
            canvas.drawRect(0, 0, imageWidth, imageHeight, backgroundPaint);
        }
        final Region region = currentRegion.get();
        final int leftLimit = region.left;
        final int topLimit = region.top;
        final int rightLimit = region.right;
        final int bottomLimit = region.bottom;
        final int scaleLimit = region.scale;
        if (debug) {
            scaleStats.recordStart(scaleLimit, System.currentTimeMillis());
        }

        // Drops tiles outside the region first, so visibleTiles holds only tiles draw may paint.
        releaseStaleTiles(leftLimit, topLimit, rightLimit, bottomLimit, scaleLimit);

        final Map<TileKey, Bitmap> tileMap = visibleTiles.tiles;
        int tileIndex = 0;
        int remainingBatch = 4;
        int previousTileDrawnCount = 0;
        boolean allTilesPresent = true;
        for (TileKey tileKey : createTiles(leftLimit, topLimit, rightLimit, bottomLimit, scaleLimit)) {
            final int tileX1 = tileKey.left;
            final int tileY1 = tileKey.top;
            final int tileX2 = tileKey.right;
            final int tileY2 = tileKey.bottom;

            // A cached tile is taken out of the LRU cache and kept under a copied key, because the
            // loop key is recycled at the end of each pass.
            Bitmap tile = tileMap.get(tileKey);
            if (tile == null) {
                tile = tileLruCache.remove(tileKey);
                if (tile != null) {
                    tileMap.put(TileKey.copy(tileKey), tile);
                    logDebug("reuse LruCache bitmap, put to TileMap");
                }
            }
            if (tile != null) {
                // Places the tile at its image position and scales it by the sample size: a 512 px
                // bitmap at sample size 2 covers 1024 image pixels.
                tileMatrix.reset();
                tileMatrix.postTranslate(tileKey.left, tileKey.top);
                tileMatrix.preScale(tileKey.scale, tileKey.scale);
                canvas.drawBitmap(tile, tileMatrix, bitmapPaint);
            } else {
                allTilesPresent = false;
                // Larger or smaller tiles from the previous scale fill the gap until the new tile
                // arrives.
                previousTileDrawnCount += drawPreviousTiles(canvas, tileX1, tileY1, tileX2, tileY2, scaleLimit);
                // The counter starts at 4 and the test is ≥ 0, so at most five missing keys are
                // queued per draw. Keys still in the queue but not yet taken are not in flight and
                // may be queued again by the next draw.
                if (remainingBatch >= 0 && !inFlightTiles.contains(tileKey)) {
                    if (disappearing) {
                        logDebug("TouchBaseImageView is in disappear animation, skip add Tile to queue");
                    } else {
                        TileKey newTileKey = TileKey.obtain(tileX1, tileY1, tileX2, tileY2, scaleLimit, false);
                        tileQueue.add(newTileKey);
                        logDebug("add Tile to queue for fill visible area, current size " + tileQueue.size());
                    }
                    remainingBatch--;
                }

                if (debug) {
                    int tileXSize = tileX2 - tileX1;
                    int tileYSize = tileY2 - tileY1;
                    tileMatrix.reset();
                    tileMatrix.postTranslate(tileX1, tileY1);
                    tmpRect.set(0, 0, tileXSize, tileYSize);

                    canvas.save();
                    canvas.concat(tileMatrix);
                    canvas.drawRect(tmpRect, borderPaint);
                    canvas.restore();
                }
            }
            drawTileLabel(canvas, tileKey, tileIndex);
            tileIndex++;
            // Every key from createTiles goes back through TileKey.recycle after use.
            TileKey.recycle(tileKey);
        }

        logDebug("reuse " + previousTileDrawnCount + " previous tiles to fill visible area");
        // Only when every visible tile was drawn, none missing or still in flight, are
        // previous-scale tiles freed and the invisible area prefetched.
        if (allTilesPresent) {
            clearPreviousTiles();
        }

        // Prefetching runs only when the cache is sized for every scale.
        if (allTilesPresent && cacheAllScales) {
            prefetchInvisibleArea(leftLimit, topLimit, rightLimit, bottomLimit, scaleLimit);
        }

        if (rotated) {
            canvas.restore();
        }
        if (allTilesPresent && debug) {
            scaleStats.recordEnd(scaleLimit, System.currentTimeMillis());
            scaleStats.logPerformance();
        }
        logTileStats();
    }

    /**
     * The region's limits are multiples of the step, so the array is filled exactly: for
     * 1024..4096 × 0..2048 with step 1024 that is 3 × 2 = 6 keys. An empty region gives an empty
     * array.
     */
    private TileKey[] createTiles(int leftLimit, int topLimit, int rightLimit, int bottomLimit, int scale) {
        final int scaledTileSize = tileSize * scale;
        TileKey[] tileKeys = new TileKey[(
                (int) Math.ceil((float) (rightLimit - leftLimit) / scaledTileSize)
                * (int) Math.ceil((float) (bottomLimit - topLimit) / scaledTileSize))];
        int index = 0;
        for (int y = topLimit; y < bottomLimit; y += scaledTileSize) {
            for (int x = leftLimit; x < rightLimit; x += scaledTileSize) {
                TileKey key = TileKey.obtain(x, y, x + scaledTileSize, y + scaledTileSize, scale, false);
                tileKeys[index++] = key;
            }
        }
        return  tileKeys;
    }

    /**
     * Finds the previous-scale tiles under one current tile, starting at the enclosing grid cell.
     * For a tile at x 1536 with 512 px tiles and a previous sample size of 2, the cell is
     * 1024..2048.
     */
    private int drawPreviousTiles(Canvas canvas
            , int tileX1, int tileY1, int tileX2, int tileY2, int currentScale) {
        if (previousTiles == null) {
            return 0;
        }
        int drawCounter = 0;
        int previousScale = previousTiles.scale;
        int previousScaledTileSize = tileSize * previousScale;
        int startX = tileX1 / previousScaledTileSize * previousScaledTileSize;
        int startY = tileY1 / previousScaledTileSize * previousScaledTileSize;
        canvas.save();
        // The clip keeps large previous tiles from painting over neighbours already drawn at the
        // current scale.
        canvas.clipRect(tileX1, tileY1, tileX2, tileY2);
        for (int y = startY; y < tileY2; y += previousScaledTileSize) {
            for (int x = startX; x < tileX2; x += previousScaledTileSize) {
                TileKey key = TileKey.obtain(
                        x, y, x + previousScaledTileSize, y + previousScaledTileSize, previousScale, false);
                Bitmap tile = previousTiles.tiles.get(key);
                if (tile != null) {
                    tileMatrix.reset();
                    tileMatrix.postTranslate(key.left, key.top);
                    tileMatrix.preScale(key.scale, key.scale);
                    canvas.drawBitmap(tile, tileMatrix, bitmapPaint);
                    drawCounter++;
                }
                TileKey.recycle(key);
            }
        }
        canvas.restore();
        return drawCounter;
    }

    /**
     * Visible tiles outside the region or at another scale go to cacheTile; placeholders outside
     * the region are freed. Placeholders are checked only by position, since their scale is the
     * previous one.
     */
    private void releaseStaleTiles(int leftLimit, int topLimit, int rightLimit, int bottomLimit, int scaleLimit) {
        if (visibleTiles != null && visibleTiles.tiles.size() > 0) {
            Iterator<Map.Entry<TileKey, Bitmap>> iterator = visibleTiles.tiles.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<TileKey, Bitmap> entry = iterator.next();
                TileKey key = entry.getKey();
                Bitmap tile = entry.getValue();
                if (key.right <= leftLimit
                        || key.bottom <= topLimit
                        || key.left >= rightLimit
                        || key.top >= bottomLimit
                        || key.scale != scaleLimit) {
                    cacheTile(key, tile);
                    iterator.remove();
                }
            }
        }
        if (previousTiles != null && previousTiles.tiles.size() > 0) {
            Iterator<Map.Entry<TileKey, Bitmap>> iterator = previousTiles.tiles.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<TileKey, Bitmap> entry = iterator.next();
                TileKey key = entry.getKey();
                Bitmap tile = entry.getValue();
                if (key.right <= leftLimit
                        || key.bottom <= topLimit
                        || key.left >= rightLimit
                        || key.top >= bottomLimit) {
                    discardTile(key, tile);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Covers the rest of the image in four bands, top, left, right and bottom, sharing one budget
     * of four keys. For a 4000 × 3000 image and region 1024..3072 × 1024..2048, the top band is
     * 0..4000 × 0..1024 and the bottom band is 1024..3072 × 2048..3000.
     */
    private void prefetchInvisibleArea(int leftLimit, int topLimit, int rightLimit, int bottomLimit, int scaleLimit) {
        final int INVISIBLE_PREFETCH_BATCH = 4;
        int remain = INVISIBLE_PREFETCH_BATCH;
        remain -= queueInvisibleTiles(0, 0, imageWidth, topLimit, scaleLimit, remain);
        remain -= queueInvisibleTiles(0, topLimit, leftLimit, imageHeight, scaleLimit, remain);
        remain -= queueInvisibleTiles(rightLimit, topLimit, imageWidth, imageHeight, scaleLimit, remain);
        remain -= queueInvisibleTiles(leftLimit, bottomLimit, rightLimit, imageHeight, scaleLimit, remain);
    }

    @Override
    public void setAlpha(int alpha) {
        // Repaints only when the alpha actually changes.
        if (alpha != bitmapPaint.getAlpha()) {
            bitmapPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public int getAlpha() {
        return bitmapPaint.getAlpha();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public int getIntrinsicWidth() {
        // For 90 or 270 degrees the drawable is as wide as the image is high.
        return rotation == 0 || rotation == 180 ? imageWidth : imageHeight;
    }

    @Override
    public int getIntrinsicHeight() {
        return rotation == 0 || rotation == 180 ? imageHeight : imageWidth;
    }

    /**
     * Stops the loops first, then frees the visible tiles, the placeholders, the cache and the
     * pool.
     */
    public void release() {
        destroyed = true;
        if (decodeTasks != null) {
            for (Future<?> task : decodeTasks) {
                task.cancel(true);
            }
            decodeTasks = null;
        }
        if (visibleTiles != null) {
            // Visible tiles are recycled directly and never pooled.
            for (int i = 0; i < visibleTiles.tiles.size(); i++) {
                TileKey key = visibleTiles.tiles.keyAt(i);
                Bitmap tile = visibleTiles.tiles.valueAt(i);
                TileKey.recycle(key);
                tile.recycle();
            }
            visibleTiles = null;
        }
        clearPreviousTiles();
        clearLruCache();
        clearReusePool();
    }

    private void clearLruCache() {
        logDebug("clearInvisibleSameScaleTileCache");
        if (tileLruCache != null) {
            // evictAll reaches entryRemoved with evicted true, so these bitmaps go to the pool
            // when recycling is on.
            tileLruCache.evictAll();
        }
    }

    private void clearPreviousTiles() {
        logDebug("clearVisibleDifferentScaleTileMap");
        if (previousTiles != null) {
            // Placeholders go through recycleTile, so full-size ones may be pooled.
            for (int i = 0; i < previousTiles.tiles.size(); i++) {
                TileKey key = previousTiles.tiles.keyAt(i);
                Bitmap tile = previousTiles.tiles.valueAt(i);
                recycleTile(key, tile);
            }
            previousTiles = null;
        }
    }

    private void clearReusePool() {
        logDebug("clearInBitmapReusePool");
        Bitmap bitmap;
        // Empties the pool and recycles each bitmap it held.
        while ((bitmap = reusePool.acquire()) != null) {
            bitmap.recycle();
        }
    }

    /**
     * Uses a pooled bitmap, cleared to transparent, or creates a new tileSize square in the decode
     * config. On out-of-memory it returns null and the decode goes ahead without a target.
     */
    private Bitmap acquireInBitmap(TileKey tileKey, BitmapFactory.Options options) {
        Bitmap bitmap = reusePool.acquire();
        if (bitmap != null) {
            logDebug("inBitmap acquire " + bitmap.toString() + " tile " + tileKey.toString());
            bitmap.eraseColor(Color.TRANSPARENT);
        } else {
            try {
                bitmap = Bitmap.createBitmap(tileSize, tileSize, options.inPreferredConfig);
                if (bitmap != null) {
                    logDebug("inBitmap create new Bitmap " + bitmap.toString() + " tile " + tileKey.toString());
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                releaseOnOom();
            }
        }
        return bitmap;
    }

    /**
     * With caching on, the cache gets its own copy of the key and the original is recycled;
     * otherwise the tile is freed.
     */
    private void cacheTile(TileKey tileKey, Bitmap bitmap) {
        if (cacheSameScale || cacheAllScales) {
            tileLruCache.put(TileKey.copy(tileKey), bitmap);
            TileKey.recycle(tileKey);
        } else {
            recycleTile(tileKey, bitmap);
        }
    }

    private void discardTile(TileKey tileKey, Bitmap bitmap) {
        recycleTile(tileKey, bitmap);
    }

    /**
     * A decoded tile that is no longer visible is cached only at the current scale; tiles from
     * another scale are freed.
     */
    private void returnTile(TileKey tileKey, Bitmap bitmap) {
        if (tileKey.scale != currentRegion.get().scale) {
            recycleTile(tileKey, bitmap);
        } else if (cacheSameScale || cacheAllScales) {
            tileLruCache.put(TileKey.copy(tileKey), bitmap);
            TileKey.recycle(tileKey);
        } else {
            recycleTile(tileKey, bitmap);
        }
    }

    /**
     * Once set, draw stops queuing tiles and the decode loops skip every key they take.
     */
    public void setDisappearing() {
        disappearing = true;
    }

    /**
     * The heap figure assumes each counted bitmap is a full tile at 4 bytes per pixel.
     */
    private void logTileStats() {
        if (!debug) {
            return;
        }
        int visibleCount = visibleTiles.tiles.size();
        int previousCount = previousTiles != null ? previousTiles.tiles.size() : 0;
        int cacheCount = tileLruCache != null ? tileLruCache.size() : 0;
        int poolCount = reusePool.size();
        int total = visibleCount + previousCount + cacheCount + poolCount;
        int heapMb = total * tileSize * tileSize * 4 / 1024 / 1024;
        logDebug("current tile count visible " + visibleCount + " visibleDifferentScaleTileCount " + previousCount + " lruCache " + cacheCount + " inBitmap pool " + poolCount + " total " + total + " heap " + heapMb + " mb");
    }

    /**
     * All debug output goes through this check.
     */
    private void logDebug(String message) {
        if (debug) {
            Log.d(TAG, message);
        }
    }
}
