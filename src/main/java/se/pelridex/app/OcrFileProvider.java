/*
 * An empty FileProvider subclass; all behaviour is inherited unchanged.
 */
package se.pelridex.app;

import androidx.core.content.FileProvider;

public final class OcrFileProvider extends FileProvider {
}
