package tiling.main;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands decoded tiles to the looper's thread, in order with the other posts to that looper.
 */
final class MainHandler extends Handler {

    MainHandler(Looper looper) {
        super(looper);
    }

    /**
     * Posts run on the looper's thread in the order they were posted, after any earlier posts.
     */
    void postTask(Runnable task) {
        post(task);
    }
}
