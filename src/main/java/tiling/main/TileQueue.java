package tiling.main;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The unbounded FIFO queue of tiles that the workers take from.
 */
final class TileQueue<E> extends LinkedBlockingQueue<E> {
}
