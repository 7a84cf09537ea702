/*
 * Reads the EXIF orientation tag of an image file through ExifInterface. It returns
 * ORIENTATION_UNDEFINED, which is 0, when the tag is missing or the file cannot be read.
 */
package cn.soldalix.groups.util;

import android.media.ExifInterface;

import java.io.IOException;

/**
 * 读取图片的 EXIF 信息。
 */
public final class ExifUtils {

    private ExifUtils() {
    }

    /**
     * @return EXIF 方向值（1-8），文件不可读或没有方向时为 0
     */
    public static int getOrientation(String path) {
        // An IOException is logged with the path and treated like a missing tag, so callers can
        // compare the result directly.
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            Logger.warn("ExifUtils", "read exif failed: " + path);
            return ExifInterface.ORIENTATION_UNDEFINED;
        }
    }
}
