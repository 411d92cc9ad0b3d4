package tiling.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TiledBitmapDrawableTest {
    static final int IMAGE_WIDTH = 3000;
    static final int IMAGE_HEIGHT = 2000;
    static final int BLOCK = 500;
    static final RectF VIEW = new RectF(0, 0, 900, 600);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Bitmap source;
    final List<BitmapRegionDecoder> bitmapRegionDecoders = new ArrayList<>();
    ExecutorService executor;
    TiledBitmapDrawable drawable;

    /**
     * Writes a PNG of 500x500 blocks, each in its own colour, to a temporary file and opens two
     * decoders on it.
     */
    @Before
    public void setUp() throws Exception {
        source = Bitmap.createBitmap(IMAGE_WIDTH, IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        for (int row = 0; row < IMAGE_HEIGHT / BLOCK; row++) {
            for (int column = 0; column < IMAGE_WIDTH / BLOCK; column++) {
                canvas.save();
                canvas.clipRect(column * BLOCK, row * BLOCK, (column + 1) * BLOCK, (row + 1) * BLOCK);
                canvas.drawColor(Color.rgb(40 * column + 20, 60 * row + 20, 230 - 40 * column));
                canvas.restore();
            }
        }
        File file = folder.newFile("image.png");
        try (OutputStream out = new FileOutputStream(file)) {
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
        matrix.setRectToRect(new RectF(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT), VIEW, Matrix.ScaleToFit.CENTER);
        return matrix;
    }

    /**
     * Draws the drawable once into a VIEW-sized bitmap through the view's matrix.
     */
    Bitmap drawOnce(Matrix viewMatrix) {
        Bitmap view = Bitmap.createBitmap((int) VIEW.width(), (int) VIEW.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(view);
        canvas.concat(viewMatrix);
        drawable.draw(canvas);
        return view;
    }

    /**
     * Draws, idling the main looper between draws, until every given point of the image shows its
     * colour at its place in the view. imageToView maps unrotated image pixels to the view.
     */
    Bitmap drawUntilShown(Matrix viewMatrix, Matrix imageToView, int... imagePoints) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            Bitmap view = drawOnce(viewMatrix);
            if (shows(view, imageToView, imagePoints)) {
                return view;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("the tiles did not arrive");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Whether each image point (x, y pairs) is painted in its colour where imageToView puts it.
     */
    boolean shows(Bitmap view, Matrix imageToView, int... imagePoints) {
        for (int i = 0; i < imagePoints.length; i += 2) {
            float[] point = {imagePoints[i] + 0.5f, imagePoints[i + 1] + 0.5f};
            imageToView.mapPoints(point);
            int painted = view.getPixel((int) point[0], (int) point[1]);
            int expected = source.getPixel(imagePoints[i], imagePoints[i + 1]);
            if (!near(painted, expected)) {
                return false;
            }
        }
        return true;
    }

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
                tiles.add(item.msg.substring("decode Tile ".length()));
            }
        }
        return tiles;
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
        Matrix panned = new Matrix();
        panned.setTranslate(-137, -55);
        drawable.updateViewport(panned, new Matrix(), VIEW, null);
        drawUntilShown(panned, panned, 140, 60, 1030, 650);
        Set<String> decoded = decodedTiles();

        drawable.updateViewport(panned, new Matrix(), VIEW, null);
        drawUntilShown(panned, panned, 140, 60, 1030, 650);
        assertEquals(decoded, decodedTiles());
    }
}
