/*
 * Maps between raw image pixels and the displayed frame produced by an EXIF orientation plus extra
 * quarter turns, as a 2 × 2 matrix of −1, 0 and 1 with a translation. rawRect inverts the mapping
 * for crops, and sample picks a decode divisor within pixel and side budgets.
 */
package se.pelridex.app;

final class NativeOcrRegion {
    static final long MAX_OCR_PIXELS = 4_000_000L;
    static final int MAX_OCR_SIDE = 8192;

    /**
     * One row per EXIF orientation 1–8, each being a, b, c and d of the matrix.
     */
    private static final int[][] EXIF = {
            {1, 0, 0, 1}, {-1, 0, 0, 1}, {-1, 0, 0, -1}, {1, 0, 0, -1},
            {0, 1, 1, 0}, {0, -1, 1, 0}, {0, -1, -1, 0}, {0, 1, -1, 0}};

    final int rawWidth, rawHeight;
    final int ax, ay, bx, by, tx, ty;
    final int width, height;

    NativeOcrRegion(int rawWidth, int rawHeight, int exifOrientation, int turns) {
        if (!NativeOcrContainer.validDimensions(rawWidth, rawHeight)) {
            throw new IllegalArgumentException("Source dimensions");
        }
        this.rawWidth = rawWidth;
        this.rawHeight = rawHeight;
        int[] orientation = exifOrientation < 1 || exifOrientation > 8 ? EXIF[0]
                : EXIF[exifOrientation - 1];
        int a = orientation[0], b = orientation[1], c = orientation[2], d = orientation[3];
        // Each turn maps (a, b, c, d) to (−c, −d, a, b), so (x, y) becomes (−y, x); turns & 3
        // wraps negative and large counts.
        for (int i = 0, count = turns & 3; i < count; i++) {
            int oldA = a, oldB = b, oldC = c, oldD = d;
            a = -oldC; b = -oldD; c = oldA; d = oldB;
        }
        ax = a; ay = b; bx = c; by = d;
        // Shifts negative axes back so displayed coordinates start at 0.
        tx = (ax < 0 ? rawWidth : 0) + (ay < 0 ? rawHeight : 0);
        ty = (bx < 0 ? rawWidth : 0) + (by < 0 ? rawHeight : 0);
        width = Math.abs(ax) * rawWidth + Math.abs(ay) * rawHeight;
        height = Math.abs(bx) * rawWidth + Math.abs(by) * rawHeight;
    }

    /**
     * The matrix is orthogonal, so applying its transpose to the crop corners undoes the mapping.
     */
    int[] rawRect(int left, int top, int right, int bottom) {
        if (left < 0 || top < 0 || right > width || bottom > height
                || right <= left || bottom <= top) {
            throw new IllegalArgumentException("Crop outside image");
        }
        int[] out = new int[4];
        int corners0X = ax * (left - tx) + bx * (top - ty);
        int corners0Y = ay * (left - tx) + by * (top - ty);
        int corners1X = ax * (right - tx) + bx * (bottom - ty);
        int corners1Y = ay * (right - tx) + by * (bottom - ty);
        out[0] = Math.min(corners0X, corners1X);
        out[1] = Math.min(corners0Y, corners1Y);
        out[2] = Math.max(corners0X, corners1X);
        out[3] = Math.max(corners0Y, corners1Y);
        return out;
    }

    static int sample(int width, int height, long pixels, int maximumSide) {
        if (width <= 0 || height <= 0 || pixels <= 0 || maximumSide <= 0) {
            throw new IllegalArgumentException("Sample bounds");
        }
        int sample = 1;
        // For 4000 × 3000 under 4,000,000 pixels, sample 2 gives 2000 × 1500 and stops.
        while (ceil(width, sample) * ceil(height, sample) > pixels
                || ceil(Math.max(width, height), sample) > maximumSide) {
            sample <<= 1;
        }
        return sample;
    }

    private static long ceil(int value, int divisor) {
        // Long arithmetic keeps value + divisor from overflowing.
        return (value + (long) divisor - 1) / divisor;
    }
}
