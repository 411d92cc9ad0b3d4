/*
 * Robolectric tests, drawn with native graphics, that drive TiledBitmapDrawable through its public
 * calls and check the pixels it paints. setUp writes a 3000x2000 PNG of coloured 500-pixel blocks
 * with a one-pixel black and white line pair at x 1600, then opens two BitmapRegionDecoders and a
 * two-thread executor for the workers. Most tests create the drawable, call updateViewport, then
 * redraw through drawUntil, which idles the main looper between frames so tiles posted by the
 * workers arrive, until shows finds the source colours at their mapped view pixels. Tests that
 * call setDebug(true) also read the drawable's log lines under the tag "BitmapRegionDecoder" to
 * see which tile keys were decoded and what the cache and pool hold.
 */
package tiling.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TiledBitmapDrawableTest {
    /**
     * 3000x2000 in 500-pixel blocks makes 6 columns by 4 rows, 24 blocks; VIEW is 900x600, so
     * fitting the image takes 900/3000 = 600/2000 = 0.3 on both axes.
     */
    static final int IMAGE_WIDTH = 3000;
    static final int IMAGE_HEIGHT = 2000;
    static final int BLOCK = 500;
    static final RectF VIEW = new RectF(0, 0, 900, 600);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Bitmap source;
    /**
     * One decoder per executor thread; createDrawable wraps each in a RegionDecoder.
     */
    final List<BitmapRegionDecoder> bitmapRegionDecoders = new ArrayList<>();
    ExecutorService executor;
    /**
     * Kept in a field so tearDown can release whatever drawable a test created.
     */
    TiledBitmapDrawable drawable;

    /**
     * Writes a PNG of 500x500 blocks, each in its own colour, to a temporary file and opens two
     * decoders on it.
     */
    @Before
    public void setUp() throws Exception {
        source = Bitmap.createBitmap(IMAGE_WIDTH, IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        // Column c gets red 40c+20 and blue 230-40c, row r gets green 60r+20; neighbouring blocks
        // differ by 40 or more in a channel, well past near()'s tolerance of 8, so a block centre
        // painted from the wrong block fails the check.
        for (int row = 0; row < IMAGE_HEIGHT / BLOCK; row++) {
            for (int column = 0; column < IMAGE_WIDTH / BLOCK; column++) {
                // The clip limits drawColor to one block; restore drops it before the next block.
                canvas.save();
                canvas.clipRect(column * BLOCK, row * BLOCK, (column + 1) * BLOCK, (row + 1) * BLOCK);
                canvas.drawColor(Color.rgb(40 * column + 20, 60 * row + 20, 230 - 40 * column));
                canvas.restore();
            }
        }
        // A detail that only full resolution shows: a black and a white line, one pixel each.
        Paint line = new Paint();
        line.setColor(Color.BLACK);
        // The pair sits inside block column 3 (x 1500 to 2000), away from any block edge.
        canvas.drawRect(1600, 0, 1601, IMAGE_HEIGHT, line);
        line.setColor(Color.WHITE);
        canvas.drawRect(1601, 0, 1602, IMAGE_HEIGHT, line);
        File file = folder.newFile("image.png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so decoded pixels match source up to near()'s tolerance.
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (int i = 0; i < 2; i++) {
            bitmapRegionDecoders.add(BitmapRegionDecoder.newInstance(file.getPath()));
        }
        executor = Executors.newFixedThreadPool(2);
    }

    @After
    public void tearDown() {
        if (drawable != null) {
            drawable.release();
        }
        // shutdownNow interrupts workers still decoding or waiting, so no task outlives the test.
        executor.shutdownNow();
    }

    TiledBitmapDrawable createDrawable(int rotation) {
        List<RegionDecoder> decoders = new ArrayList<>();
        for (BitmapRegionDecoder decoder : bitmapRegionDecoders) {
            decoders.add(new RegionDecoder(decoder));
        }
        drawable = new TiledBitmapDrawable(decoders, rotation, Bitmap.Config.ARGB_8888, executor);
        return drawable;
    }

    /**
     * The matrix that fits the image into VIEW: a zoom of 0.3.
     */
    static Matrix fitMatrix() {
        Matrix matrix = new Matrix();
        // The image's aspect ratio equals VIEW's, so CENTER adds no offset: image (250, 250) lands
        // on view (75, 75).
        matrix.setRectToRect(new RectF(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT), VIEW, Matrix.ScaleToFit.CENTER);
        return matrix;
    }

    /**
     * Draws the drawable once into a VIEW-sized bitmap through the view's matrix.
     */
    Bitmap drawOnce(Matrix viewMatrix) {
        Bitmap view = Bitmap.createBitmap((int) VIEW.width(), (int) VIEW.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(view);
        // The drawable paints in image space; the canvas matrix places it in the view, as a view's
        // canvas would.
        canvas.concat(viewMatrix);
        drawable.draw(canvas);
        return view;
    }

    interface Check {
        boolean met(Bitmap view);
    }

    /**
     * Draws, idling the main looper between draws, until the check is met by what was drawn.
     */
    Bitmap drawUntil(Matrix viewMatrix, Check check) throws InterruptedException {
        // A 20 second limit; fail throws, which ends the loop.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            Bitmap view = drawOnce(viewMatrix);
            if (check.met(view)) {
                return view;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("the drawable never got there");
            }
            // Each frame is checked before the looper is idled, so a tile counts only once a later
            // draw has painted it.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Draws until every given point of the image shows its colour at its place in the view.
     * imageToView maps unrotated image pixels to the view.
     */
    Bitmap drawUntilShown(Matrix viewMatrix, final Matrix imageToView, final int... imagePoints) throws InterruptedException {
        return drawUntil(viewMatrix, new Check() {
            @Override
            public boolean met(Bitmap view) {
                return shows(view, imageToView, imagePoints);
            }
        });
    }

    /**
     * Whether each image point (x, y pairs) is painted in its colour where imageToView puts it.
     */
    boolean shows(Bitmap view, Matrix imageToView, int... imagePoints) {
        for (int i = 0; i < imagePoints.length; i += 2) {
            // Mapping the pixel centre keeps truncation inside the target pixel: with the fit
            // matrix, 250.5 * 0.3 = 75.15, read from view pixel 75.
            float[] point = {imagePoints[i] + 0.5f, imagePoints[i + 1] + 0.5f};
            imageToView.mapPoints(point);
            int painted = view.getPixel((int) point[0], (int) point[1]);
            // Compared with the in-memory source, not with a decode of the file.
            int expected = source.getPixel(imagePoints[i], imagePoints[i + 1]);
            if (!near(painted, expected)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every ARGB channel must be within 8 of the expected one.
     */
    static boolean near(int painted, int expected) {
        return Math.abs(Color.alpha(painted) - Color.alpha(expected)) <= 8
                && Math.abs(Color.red(painted) - Color.red(expected)) <= 8
                && Math.abs(Color.green(painted) - Color.green(expected)) <= 8
                && Math.abs(Color.blue(painted) - Color.blue(expected)) <= 8;
    }

    /**
     * The centre of every block.
     */
    static int[] blockCentres() {
        int columns = IMAGE_WIDTH / BLOCK;
        int rows = IMAGE_HEIGHT / BLOCK;
        int[] points = new int[columns * rows * 2];
        for (int i = 0; i < columns * rows; i++) {
            // Point i lies in column i % 6 and row i / 6; for i = 7 that is column 1, row 1,
            // centre (750, 750).
            points[2 * i] = (i % columns) * BLOCK + BLOCK / 2;
            points[2 * i + 1] = (i / columns) * BLOCK + BLOCK / 2;
        }
        return points;
    }

    /**
     * The tiles that the drawable has logged as decoded (with setDebug(true)), each named once.
     */
    static Set<String> decodedTiles() {
        Set<String> tiles = new HashSet<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BitmapRegionDecoder")) {
            if (item.msg.startsWith("decode Tile TileKey")) {
                // Stripping the prefix leaves the key's toString text, such as
                // "TileKey[1024,0,2048,1024 scale 2]"; the set drops repeated decodes of one key.
                tiles.add(item.msg.substring("decode Tile ".length()));
            }
        }
        return tiles;
    }

    /**
     * The drawable's last log message that holds the text, or null.
     */
    static String lastLog(String text) {
        // The last match, so callers see the latest logged state.
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BitmapRegionDecoder")) {
            if (item.msg.contains(text)) {
                last = item.msg;
            }
        }
        return last;
    }

    /**
     * How many of the drawable's log messages hold the text.
     */
    static int countLogs(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BitmapRegionDecoder")) {
            if (item.msg.contains(text)) {
                count++;
            }
        }
        return count;
    }

    static Matrix translate(float dx, float dy) {
        Matrix matrix = new Matrix();
        matrix.setTranslate(dx, dy);
        return matrix;
    }

    @Test
    public void showsTheImage() throws Exception {
        createDrawable(0);
        Matrix fit = fitMatrix();
        drawable.updateViewport(new Matrix(), fit, VIEW, null);
        drawUntilShown(fit, fit, blockCentres());
    }

    @Test
    public void firstViewportSnapsToTheTileGrid() throws Exception {
        createDrawable(0);
        drawable.setDebug(true);
        // With this pan view x equals image x minus 137, so the points from 140 to 1030 and 60 to
        // 650 land just inside all four edges of the 900x600 view.
        Matrix panned = translate(-137, -55);
        int[] corners = {140, 60, 600, 60, 1030, 60, 140, 650, 600, 650, 1030, 650};
        drawable.updateViewport(panned, new Matrix(), VIEW, null);
        drawUntilShown(panned, panned, corners);
        Set<String> decoded = decodedTiles();

        // The same viewport a second time must add no tile key beyond those already decoded.
        drawable.updateViewport(panned, new Matrix(), VIEW, null);
        drawUntilShown(panned, panned, corners);
        assertEquals(decoded, decodedTiles());
    }

    @Test
    public void aDeliveredTileIsRepaintedWhenTheKeysAfterItAreStale() throws Exception {
        // One worker, held back until the queue holds four keys of which only the first is still
        // visible.
        executor.shutdownNow();
        executor = Executors.newSingleThreadExecutor();
        final CountDownLatch start = new CountDownLatch(1);
        // Submitted before the drawable exists, so on the single thread every decode the drawable
        // submits waits behind this task until the latch opens.
        executor.submit(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                start.await();
                return null;
            }
        });
        createDrawable(0);
        final int[] invalidated = {0};
        // Counts invalidations, the drawable's only way to ask the test for a repaint.
        drawable.setCallback(new Drawable.Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                invalidated[0]++;
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
            }
        });
        Matrix origin = new Matrix();
        drawable.updateViewport(origin, new Matrix(), VIEW, null);
        drawOnce(origin);
        // With an identity matrix the visible rect covers image pixels 0 to 300 on both axes, all
        // inside the first tile.
        drawable.updateViewport(origin, new Matrix(), VIEW, new RectF(0, 0, 300, 300));
        start.countDown();

        long deadline = System.currentTimeMillis() + 5000;
        // The looper is idled so the delivered tile's post runs and can trigger the invalidate.
        while (invalidated[0] == 0) {
            assertTrue("the delivered tile is never repainted", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // (250, 250) lies inside the visible rect.
        assertTrue(shows(drawOnce(origin), origin, 250, 250));
    }

    @Test
    public void zoomAndPanFollowTheSampleSize() throws Exception {
        createDrawable(0);
        // Zoomed in 3 times around the lines at x 1600 and 1601: only sample size 1 paints both.
        Matrix zoomed = new Matrix();
        zoomed.setScale(3, 3);
        // Image (1600, 1000) maps to 4800 - 4350 = 450 and 3000 - 2700 = 300, the view centre;
        // (1500, 950) maps to (150, 150).
        zoomed.postTranslate(-4350, -2700);
        drawable.updateViewport(zoomed, new Matrix(), VIEW, null);
        drawUntilShown(zoomed, zoomed, 1600, 1000, 1601, 1000, 1500, 950);

        // The view now spans image x 1750 to 2050 and y 900 to 1100; (2040, 1000) maps to (870,
        // 300).
        zoomed.postTranslate(-900, 0);
        drawable.updateViewport(zoomed, new Matrix(), VIEW, null);
        drawUntilShown(zoomed, zoomed, 2040, 1000, 1900, 1050);

        Matrix fit = fitMatrix();
        drawable.updateViewport(new Matrix(), fit, VIEW, null);
        // Drawn before any idle, so only tiles left from sample size 1 can paint (1900, 1050);
        // (250, 250) lay outside what they covered.
        Bitmap first = drawOnce(fit);
        assertTrue("the old scale's tiles fill the gap", shows(first, fit, 1900, 1050));
        assertFalse(shows(first, fit, 250, 250));
        // The debug log names the tiles decoded from here on; its overlay would tint the old tiles.
        drawable.setDebug(true);
        drawUntilShown(fit, fit, blockCentres());
        assertFalse(decodedTiles().isEmpty());
        for (String tile : decodedTiles()) {
            assertTrue(tile, tile.endsWith(" scale 2]"));
        }

        // Zoomed in to 1 again: in frames drawn while all four new tiles are decoded but not yet
        // on the main thread, the old scale's tiles still fill their place.
        Matrix origin = new Matrix();
        // At zoom 1 the 900x600 view spans two 512-pixel tile columns and two rows, four tiles.
        int delivered = countLogs("put Tile to tileMap") + 4;
        drawable.updateViewport(origin, new Matrix(), VIEW, null);
        Bitmap waiting = drawOnce(origin);
        // The loop idles no looper, so the count can only grow from the workers while their
        // results stay queued for the main thread.
        for (int i = 0; i < 2000 && countLogs("put Tile to tileMap") < delivered; i++) {
            Thread.sleep(10);
        }
        drawOnce(origin);
        assertEquals(waiting.getPixel(250, 250), drawOnce(origin).getPixel(250, 250));
    }

    @Test
    public void rotationTurnsTheImage() throws Exception {
        createDrawable(90);
        // A turn of 90 degrees swaps the intrinsic width and height.
        assertEquals(IMAGE_HEIGHT, drawable.getIntrinsicWidth());
        assertEquals(IMAGE_WIDTH, drawable.getIntrinsicHeight());
        Matrix display = new Matrix();
        // The turned 2000x3000 image fits at 600/3000 = 0.2: 400 pixels wide, centred with a
        // 250-pixel margin.
        display.setRectToRect(new RectF(0, 0, IMAGE_HEIGHT, IMAGE_WIDTH), VIEW, Matrix.ScaleToFit.CENTER);
        drawable.updateViewport(new Matrix(), display, VIEW, null);
        Matrix imageToView = new Matrix();
        imageToView.setRotate(90);
        // Rotating by 90 maps (x, y) to (-y, x); the translation makes it (2000 - y, x), so image
        // (250, 250) goes to (1750, 250) and then through display to (600, 50).
        imageToView.postTranslate(IMAGE_HEIGHT, 0);
        imageToView.postConcat(display);
        drawUntilShown(display, imageToView, blockCentres());
    }

    @Test
    public void visibleRectLimitsWhatIsDecodedAndShown() throws Exception {
        createDrawable(0);
        drawable.setDebug(true);
        Matrix fit = fitMatrix();
        // The left 307 pixels of the view are the image's first column of tiles at sample size 2.
        drawable.updateViewport(new Matrix(), fit, VIEW, new RectF(0, 0, 307, 600));
        // (750, 1750) maps to view (225, 525), inside the rect.
        Bitmap view = drawUntilShown(fit, fit, 250, 250, 750, 1750);
        // (1250, 250) maps to view (375, 75), beyond it.
        assertFalse(shows(view, fit, 1250, 250));
        for (String tile : decodedTiles()) {
            // Every decoded key must start at image left 0.
            assertTrue(tile, tile.startsWith("TileKey[0,"));
        }
    }

    @Test
    public void cacheSameScaleShowsTilesPannedBackWithoutDecoding() throws Exception {
        createDrawable(0);
        drawable.setCacheSameScale(true);
        Matrix origin = new Matrix();
        drawable.updateViewport(origin, new Matrix(), VIEW, null);
        drawUntilShown(origin, origin, 250, 250, 750, 550);
        // The view now spans image x 2000 to 2900 and y 1300 to 1900.
        Matrix away = translate(-2000, -1300);
        drawable.updateViewport(away, new Matrix(), VIEW, null);
        drawUntilShown(away, away, 2250, 1750);

        drawable.updateViewport(origin, new Matrix(), VIEW, null);
        // Drawn at once with no idle, so these tiles can only come from what the drawable kept.
        assertTrue(shows(drawOnce(origin), origin, 250, 250, 750, 550));
    }

    @Test
    public void cacheAllScalesPrefetchesTheRestOfTheImage() throws Exception {
        createDrawable(0);
        drawable.setCacheAllScales(true);
        drawable.setDebug(true);
        Matrix origin = new Matrix();
        drawable.updateViewport(origin, new Matrix(), VIEW, null);
        drawUntilShown(origin, origin, 100, 100);
        // 24 tiles of 512 make the image; the 20 that are not shown end up in the cache.
        drawUntil(origin, new Check() {
            @Override
            public boolean met(Bitmap view) {
                // The trailing space keeps "lruCache 20" from matching a larger count such as 200.
                return lastLog("lruCache 20 ") != null;
            }
        });

        // View spans image x 2100 to 3000 and y 1400 to 2000, none of it shown before.
        Matrix far = translate(-2100, -1400);
        drawable.updateViewport(far, new Matrix(), VIEW, null);
        // Drawn before any idle, so only prefetched tiles can paint these points.
        assertTrue(shows(drawOnce(far), far, 2200, 1450, 2600, 1950));
    }

    @Test
    public void recycleDecodesIntoPooledBitmaps() throws Exception {
        createDrawable(0);
        drawable.setRecycleEnabled(true);
        drawable.setDebug(true);
        // Each pan is a multiple of 512, so every viewport lines up with the tile grid.
        int[][] pans = {{0, 0}, {1024, 0}, {0, 512}, {1536, 1024}, {512, 0}};
        for (int[] pan : pans) {
            Matrix matrix = translate(-pan[0], -pan[1]);
            drawable.updateViewport(matrix, new Matrix(), VIEW, null);
            drawUntilShown(matrix, matrix, pan[0] + 100, pan[1] + 100, pan[0] + 800, pan[1] + 500);
        }
        assertNotNull(lastLog("inBitmap acquire"));
        // Panned to a corner with only a clipped tile, which takes nothing from the pool.
        Matrix corner = translate(-2600, -1600);
        drawable.updateViewport(corner, new Matrix(), VIEW, null);
        drawOnce(corner);
        assertFalse(lastLog("current tile count").contains("inBitmap pool 0 "));
        drawable.setRecycleEnabled(false);
        drawOnce(corner);
        // The trailing space makes the check mean a pool of exactly zero.
        assertTrue(lastLog("current tile count").contains("inBitmap pool 0 "));
    }

    @Test
    public void debugTintsMarksAndNumbersTheTiles() throws Exception {
        createDrawable(0);
        drawable.setDebug(true);
        Matrix fit = fitMatrix();
        drawable.updateViewport(new Matrix(), fit, VIEW, null);
        // Before any tile arrives, each tile of 1024 image pixels is tinted yellow and marked red.
        Bitmap first = drawOnce(fit);
        // View (75, 75), (375, 75) and (675, 375) show image (250, 250), (1250, 250) and (2250,
        // 1250), three different tiles of 1024 pixels; all must show one marking colour.
        int marked = first.getPixel(75, 75);
        assertTrue(Integer.toHexString(marked), Color.red(marked) > Color.green(marked) && Color.green(marked) > 0);
        assertEquals(marked, first.getPixel(375, 75));
        assertEquals(marked, first.getPixel(675, 375));

        Bitmap shown = drawUntilShown(fit, fit, blockCentres());
        // Tile 1 is numbered in red at its centre, image (1536, 512).
        boolean numbered = false;
        // A 40x40 box around view (461, 154), where the fit matrix puts image (1536, 512).
        for (int y = 134; y < 174; y++) {
            for (int x = 441; x < 481; x++) {
                int pixel = shown.getPixel(x, y);
                numbered |= Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.alpha(pixel) == 255;
            }
        }
        assertTrue(numbered);
        assertTrue(decodedTiles().contains("TileKey[1024,0,2048,1024 scale 2]"));
    }

    @Test
    public void alphaAndColorFilterChangeThePaint() throws Exception {
        createDrawable(0);
        Matrix fit = fitMatrix();
        drawable.updateViewport(new Matrix(), fit, VIEW, null);
        drawUntilShown(fit, fit, 250, 250);
        int expected = source.getPixel(250, 250);

        drawable.setAlpha(128);
        // Drawn on a transparent bitmap, so half alpha reads back as the block's colour at alpha
        // 128.
        int painted = drawOnce(fit).getPixel(75, 75);
        assertTrue(Integer.toHexString(painted), near(painted, Color.argb(128, Color.red(expected), Color.green(expected), Color.blue(expected))));

        drawable.setAlpha(255);
        // SRC_IN keeps the tile's alpha and takes the filter's colour, so an opaque tile paints
        // pure blue.
        drawable.setColorFilter(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN));
        painted = drawOnce(fit).getPixel(75, 75);
        assertTrue(Integer.toHexString(painted), near(painted, Color.BLUE));
    }

    @Test
    public void releaseEndsTheWorkersAndReleasesTheDecoders() throws Exception {
        createDrawable(0);
        Matrix fit = fitMatrix();
        drawable.updateViewport(new Matrix(), fit, VIEW, null);
        drawUntilShown(fit, fit, 250, 250);

        drawable.release();
        executor.shutdown();
        // The workers must finish within 10 seconds once the drawable is released.
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        for (BitmapRegionDecoder decoder : bitmapRegionDecoders) {
            // RegionDecoder.release recycles its decoder, so each must report recycled.
            assertTrue(decoder.isRecycled());
        }
    }

    @Test
    public void disappearingQueuesAndDecodesNothing() throws Exception {
        createDrawable(0);
        Matrix origin = new Matrix();
        drawable.updateViewport(origin, new Matrix(), VIEW, null);
        drawUntilShown(origin, origin, 250, 250);

        // Debug is turned on only now, so the log holds nothing from the tiles decoded before.
        drawable.setDebug(true);
        drawable.setDisappearing();
        Matrix away = translate(-2000, -1300);
        drawable.updateViewport(away, new Matrix(), VIEW, null);
        // Ten rounds of about 30 ms, each idling the looper, give any decode a chance to show.
        for (int i = 0; i < 10; i++) {
            assertFalse(shows(drawOnce(away), away, 2250, 1750));
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(decodedTiles().isEmpty());
    }

    @Test
    public void zoomOfARotatedMatrixAndReusePoolLimits() {
        Matrix matrix = new Matrix();
        matrix.setScale(0.25f, 0.25f);
        // After the turn the matrix holds 0 at MSCALE_X and 0.25 at MSKEW_Y, and their hypotenuse
        // is still 0.25.
        matrix.postRotate(90);
        assertEquals(0.25f, MatrixScale.getScale(matrix), 0.0001f);

        // The pool holds an item once, and no more items than its size.
        ReusePool<Object> pool = new ReusePool<>(1);
        Object item = new Object();
        assertTrue(pool.release(item));
        assertFalse(pool.release(item));
        assertFalse(pool.release(new Object()));
        assertSame(item, pool.acquire());
        assertNull(pool.acquire());
    }
}
