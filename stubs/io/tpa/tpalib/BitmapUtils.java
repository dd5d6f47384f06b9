// Stand-in for the crash-report library's bitmap helpers.
package io.tpa.tpalib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {
    public static final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

    /**
     * @return The image in the file, or null
     */
    public static Bitmap load(String path) {
        return path != null ? BitmapFactory.decodeFile(path) : null;
    }
}
