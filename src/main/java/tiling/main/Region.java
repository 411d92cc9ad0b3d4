package tiling.main;

/**
 * The tile-aligned part of the image to show, in unrotated image pixels, and its sample size.
 * Immutable, since the workers read it.
 */
final class Region {
    final int left;
    final int top;
    final int right;
    final int bottom;
    final int scale;

    /**
     * All fields are final, so a region built here can be handed to the workers unchanged.
     */
    Region(int left, int top, int right, int bottom, int scale) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.scale = scale;
    }
}
