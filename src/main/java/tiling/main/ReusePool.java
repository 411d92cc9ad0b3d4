package tiling.main;

import java.util.ArrayList;

/**
 * A bounded, thread-safe pool of reusable objects.
 */
final class ReusePool<T> {
    private final ArrayList<T> items;
    private final int maxSize;

    ReusePool(int maxSize) {
        this.maxSize = maxSize;
        this.items = new ArrayList<>(maxSize);
    }

    /**
     * Returns a pooled item, or null when the pool is empty.
     */
    synchronized T acquire() {
        int size = items.size();
        // Takes from the end, so the last released item comes back first and no elements shift.
        return size == 0 ? null : items.remove(size - 1);
    }

    /**
     * Returns false when the pool is full or already holds this very item.
     */
    synchronized boolean release(T item) {
        // When the pool is full, the item is dropped and is not kept anywhere.
        if (items.size() >= maxSize) {
            return false;
        }
        // This is an identity check, not equals, so distinct but equal items can both be pooled.
        // The scan is linear in the pool size.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item) {
                return false;
            }
        }
        items.add(item);
        return true;
    }

    synchronized int size() {
        return items.size();
    }
}
