/*
 * Holds one user-supplied image for cropping: open copies the stream into an unlinked temporary
 * file, validates it and keeps the read/write descriptor as the only handle to those bytes.
 * preview and edited both go through render, which maps a crop given in displayed coordinates back
 * to raw pixels with NativeOcrRegion, decodes just that area at a power-of-two sample size and
 * redraws it upright. Each render uses its own duplicate of the descriptor, and duplicates share
 * one file offset, so every reader rewinds first. Once close runs, further renders fail.
 */
package se.pelridex.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class NativeOcrImage implements AutoCloseable {
    static final long MAX_DECODED_PIXELS = NativeOcrRegion.MAX_OCR_PIXELS;
    static final int MAX_BYTES = 20 * 1024 * 1024;

    /**
     * Raw EXIF orientation value, kept so edited can combine it with the snapshot's quarter turns.
     */
    private final int orientation;
    /**
     * Region with no extra turns; its width and height are the displayed size that snapshots must
     * match.
     */
    private final NativeOcrRegion base;
    /**
     * Guarded by this object's lock; null after close.
     */
    private ParcelFileDescriptor owner;

    private NativeOcrImage(ParcelFileDescriptor owner, int width, int height, int orientation) {
        this.owner = owner;
        this.orientation = orientation;
        this.base = new NativeOcrRegion(width, height, orientation, 0);
    }

    static NativeOcrImage open(File directory, InputStream input) throws IOException {
        File temp = File.createTempFile("ocr-source-", ".tmp", directory);
        boolean deleted = false;
        ParcelFileDescriptor descriptor = null;
        try {
            descriptor = ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_WRITE);
            // Deleting the name right after opening leaves the bytes reachable only through the
            // descriptor, so the storage goes away once the last descriptor closes, whatever path
            // exits this method.
            if (!temp.delete()) throw new IOException("Bildens tillfälliga lagring kunde inte användas.");
            deleted = true;
            int length;
            // A duplicate is written and closed, so the original descriptor stays open for the
            // reads below.
            try (OutputStream sink = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor.dup())) {
                length = NativeOcrContainer.copy(input, sink);
            }
            rewind(descriptor);
            NativeOcrContainer.Header header;
            try (InputStream copy = new BufferedInputStream(
                    new ParcelFileDescriptor.AutoCloseInputStream(descriptor.dup()))) {
                header = NativeOcrContainer.validate(copy, length);
            }
            // When validation reports a length other than what was copied, the file is set to that
            // length so later decoders read exactly the bytes validation measured.
            if (header.length != length) {
                Os.ftruncate(descriptor.getFileDescriptor(), header.length);
            }
            rewind(descriptor);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor(), null, options);
            // The platform decoder must agree with validation on the MIME type, and the bounds it
            // reports must pass the same dimension check NativeOcrRegion applies.
            if (!header.mime.equals(options.outMimeType)
                    || !NativeOcrContainer.validDimensions(options.outWidth, options.outHeight)) {
                throw new IOException("Bilden måste vara minst 16 × 16 pixlar och högst 64 megapixlar.");
            }
            rewind(descriptor);
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                orientation = new ExifInterface(descriptor.getFileDescriptor())
                        .getAttributeInt(ExifInterface.TAG_ORIENTATION, orientation);
            } catch (IOException | RuntimeException ignored) {
                // Invalid orientation metadata should not make the validated image unusable.
            }
            NativeOcrImage image = new NativeOcrImage(descriptor, options.outWidth, options.outHeight, orientation);
            // Ownership moves to the new object; clearing the local stops the finally block from
            // closing it.
            descriptor = null;
            return image;
        } catch (ErrnoException e) {
            throw new IOException("Bildens tillfälliga lagring kunde inte användas.", e);
        } finally {
            // Only reached with a non-null descriptor on failure; deletion there covers a failure
            // before the early delete succeeded.
            closeFd(descriptor);
            if (!deleted) temp.delete();
        }
    }

    NativeOcrEdit geometry() {
        return new NativeOcrEdit(base.width, base.height);
    }

    Bitmap preview() throws IOException {
        // Whole image with turns 0, held to 409,600 pixels and 640 per side, so a 4000 × 3000
        // source decodes at sample 8 as 500 × 375.
        return render(base, 0, 0, base.width, base.height, 640L * 640L, 640);
    }

    byte[] edited(NativeOcrEdit.Snapshot snapshot) throws IOException {
        // Comparing against the displayed size rejects a snapshot made for a differently sized
        // image.
        if (snapshot == null || snapshot.sourceWidth != base.width || snapshot.sourceHeight != base.height) {
            throw new IOException("Bildens storlek ändrades.");
        }
        // Crop coordinates in the snapshot are in the space after EXIF orientation and its quarter
        // turns, which this region maps back to raw pixels.
        NativeOcrRegion region = new NativeOcrRegion(base.rawWidth, base.rawHeight, orientation,
                snapshot.turns);
        Bitmap bitmap = null;
        try {
            bitmap = render(region, snapshot.left, snapshot.top, snapshot.right, snapshot.bottom,
                    NativeOcrRegion.MAX_OCR_PIXELS, NativeOcrRegion.MAX_OCR_SIDE);
            BoundedOutput output = new BoundedOutput();
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output)) throw invalid();
            byte[] bytes = output.data.toByteArray();
            // The encoded JPEG passes the same validation as input and must be accepted in full,
            // with no trailing bytes.
            NativeOcrContainer.Header header = NativeOcrContainer.validate(
                    new ByteArrayInputStream(bytes), bytes.length);
            if (!"image/jpeg".equals(header.mime) || header.length != bytes.length) throw invalid();
            return bytes;
        } catch (OutOfMemoryError | RuntimeException e) {
            throw invalid();
        } finally {
            if (bitmap != null) bitmap.recycle();
        }
    }

    private Bitmap render(NativeOcrRegion region, int left, int top, int right, int bottom,
            long pixelBudget, int sideBudget) throws IOException {
        int[] raw = region.rawRect(left, top, right, bottom);
        int rawWidth = raw[2] - raw[0];
        int rawHeight = raw[3] - raw[1];
        int sample = NativeOcrRegion.sample(rawWidth, rawHeight, pixelBudget, sideBudget);
        Bitmap decoded = null;
        Bitmap output = null;
        BitmapRegionDecoder decoder = null;
        try (ParcelFileDescriptor descriptor = borrow()) {
            rewind(descriptor);
            decoder = BitmapRegionDecoder.newInstance(descriptor.getFileDescriptor(), false);
            // Dimensions must equal those recorded at open, so crop rectangles computed from base
            // address the same pixels.
            if (decoder == null || decoder.getWidth() != base.rawWidth
                    || decoder.getHeight() != base.rawHeight) {
                throw invalid();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);
            decoded = decoder.decodeRegion(new Rect(raw[0], raw[1], raw[2], raw[3]), options);
            // The decoded size is checked again against both budgets, and at sample 1 it must
            // match the requested rectangle exactly.
            if (decoded == null
                    || (long) decoded.getWidth() * decoded.getHeight() > pixelBudget
                    || Math.max(decoded.getWidth(), decoded.getHeight()) > sideBudget
                    || (sample == 1
                            && (decoded.getWidth() != rawWidth || decoded.getHeight() != rawHeight))) {
                throw invalid();
            }
            if (Build.VERSION.SDK_INT >= 34) decoded.setGainmap(null);
            int decodedWidth = decoded.getWidth();
            int decodedHeight = decoded.getHeight();
            // Translation uses decoded, not raw, sizes because sampling has shrunk the bitmap; for
            // EXIF 6 (ay = -1) a 500 × 375 decode gets tx = 375 and a 375 × 500 output.
            int tx = (region.ax < 0 ? decodedWidth : 0) + (region.ay < 0 ? decodedHeight : 0);
            int ty = (region.bx < 0 ? decodedWidth : 0) + (region.by < 0 ? decodedHeight : 0);
            output = Bitmap.createBitmap(region.ax == 0 ? decodedHeight : decodedWidth,
                    region.ax != 0 ? decodedHeight : decodedWidth, Bitmap.Config.ARGB_8888);
            output.setDensity(decoded.getDensity());
            Canvas canvas = new Canvas(output);
            // Transparent source pixels end up over white instead of empty pixels before JPEG
            // encoding.
            canvas.drawColor(Color.WHITE);
            Matrix matrix = new Matrix();
            matrix.setValues(new float[]{
                    region.ax, region.ay, tx, region.bx, region.by, ty, 0f, 0f, 1f});
            canvas.drawBitmap(decoded, matrix, null);
            return output;
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            if (output != null) output.recycle();
            throw invalid();
        } finally {
            if (decoder != null) decoder.recycle();
            if (decoded != null) decoded.recycle();
        }
    }

    /**
     * Hands out a duplicate so the caller's try-with-resources closes its own copy, not owner;
     * holding the lock orders this against close.
     */
    private synchronized ParcelFileDescriptor borrow() throws IOException {
        ParcelFileDescriptor descriptor = owner;
        if (descriptor == null) throw invalid();
        return descriptor.dup();
    }

    @Override
    public synchronized void close() {
        // Repeated calls are harmless because closeFd ignores null.
        closeFd(owner);
        owner = null;
    }

    private static void closeFd(ParcelFileDescriptor descriptor) {
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void rewind(ParcelFileDescriptor descriptor) throws IOException {
        try {
            Os.lseek(descriptor.getFileDescriptor(), 0, OsConstants.SEEK_SET);
        } catch (ErrnoException e) {
            throw invalid();
        }
    }

    private static IOException invalid() {
        return new IOException("Beskärningen kunde inte förberedas.");
    }

    private static final class BoundedOutput extends OutputStream {
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        @Override
        public void write(int value) throws IOException {
            if (data.size() >= MAX_BYTES) throw invalid();
            data.write(value);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // Comparing against the remaining space instead of adding to size avoids int overflow;
            // output is capped at 20 MiB.
            if (length < 0 || length > MAX_BYTES - data.size()) throw invalid();
            data.write(buffer, offset, length);
        }
    }
}
