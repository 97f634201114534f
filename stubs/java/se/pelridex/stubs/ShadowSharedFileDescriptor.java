/*
 * STAND-IN for the device's dup(2) on a ParcelFileDescriptor. Robolectric's own dup reopens the
 * file by its path, which loses a file that the app has already unlinked; this one reopens the same
 * open file through /proc/self/fd, as a duplicate that reaches the same bytes.
 */
package se.pelridex.stubs;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowSharedFileDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    @Override
    protected ParcelFileDescriptor dup() throws IOException {
        return ParcelFileDescriptor.open(new File("/proc/self/fd/" + getFd()), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
