/*
 * Builds intents for camera capture, gallery pick and the system crop activity, names new image
 * files by timestamp, and prepares images for sending. Capture and crop carry their output file in
 * MediaStore.EXTRA_OUTPUT, the first place FileUtils.getPathFromResult looks. getImagePath either
 * returns the source path untouched or writes a downscaled, rotated JPEG copy to a send directory.
 */
package cn.soldalix.groups.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import cn.rallatra.android.framework.util.StringUtils;
import cn.soldalix.groups.MGApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 拍照、选图、裁剪的 Intent，以及拍照文件和待发送图片的路径。结果路径由 FileUtils.getPathFromResult 取得。
 */
public final class ImageIntents {

    /** 发送的图片长边不超过这个像素数 */
    private static final int SEND_MAX_SIDE = 1280;

    private ImageIntents() {
    }

    /**
     * 新的拍照（或裁剪输出）文件，在应用的公共图片目录，按时间命名；目录会被创建，文件本身不创建。
     */
    public static File getCaptureFile() {
        // Only the directory may be created, through getImagesDir. The returned File does not
        // exist until the camera or crop activity writes to it.
        return new File(getImagesDir(), newImageName("jpg"));
    }

    /**
     * 保存图片用的新路径，扩展名为空时用 jpg。
     */
    public static String createImagePath(String extension) {
        return new File(getImagesDir(), newImageName(StringUtils.isBlank(extension) ? "jpg" : extension)).getPath();
    }

    public static Intent createCaptureIntent(String path) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
        return intent;
    }

    public static Intent createPickImageIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        return intent;
    }

    /**
     * 裁剪成 640 x 640 的正方形。
     */
    public static Intent createCropIntent(Context context, Uri source, File output) {
        // Uses a 1:1 aspect ratio with a 640 x 640 output.
        return createCropIntent(context, source, 1, 1, 640, 640, output);
    }

    /**
     * 系统裁剪：按 aspectX:aspectY 选区，缩放成 outputX x outputY 的 JPEG 写入 output。
     */
    public static Intent createCropIntent(Context context, Uri source, int aspectX, int aspectY,
                                          int outputX, int outputY, File output) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        // With return-data false, the result is written to the EXTRA_OUTPUT file and not returned
        // as a bitmap in the result intent.
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        return intent;
    }

    /**
     * 发送前压缩图片：长边超过 1280 像素时缩小、按 EXIF 方向转正，另存为 JPEG。
     *
     * @return 待发送文件的路径；原图不需处理时就是原路径，不能解码时为 null
     */
    public static String getImagePath(Context context, String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode reads the size without allocating pixels. A file that cannot be
        // decoded leaves outWidth and outHeight not positive.
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int orientation = ExifUtils.getOrientation(path);
        int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        // An image with orientation 0 or 1 and a long side of at most 1280 needs no copy; for
        // example, an upright 1280 x 960 returns the original path.
        if (longSide <= SEND_MAX_SIDE && orientation <= ExifInterface.ORIENTATION_NORMAL) {
            return path;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Power-of-two sampling first, exact scaling after.
        int sample = 1;
        // Doubles the sample while the halved side still reaches 1280. For a 5000 px side: 5000 /
        // 2 = 2500 gives sample 2, then 5000 / 4 = 1250 stops the loop, so the decoded side is
        // about 2500.
        while (longSide / (sample * 2) >= SEND_MAX_SIDE) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // Continuing the example, 1280 / 2500 = 0.512 brings the long side down to 1280. The scale
        // is capped at 1, so an image that only needs rotating keeps its size.
        float scale = Math.min(1f, (float) SEND_MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        matrix.postScale(scale, scale);
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
        }
        // createBitmap can return the source bitmap itself, which is why finally recycles result
        // only when it is a different object.
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // Uses the app's external "send" directory, or "send" under the internal files directory
        // when there is no external one.
        File dir = context.getExternalFilesDir("send");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "send");
        }
        dir.mkdirs();
        File out = new File(dir, newImageName("jpg"));
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(out);
            // Written as JPEG at quality 85. The finally block still closes the stream and
            // recycles both bitmaps after the path is returned.
            result.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            return out.getPath();
        } catch (IOException e) {
            Logger.error("ImageIntents", "compress image failed", e);
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
            if (result != bitmap) {
                result.recycle();
            }
            bitmap.recycle();
        }
    }

    private static File getImagesDir() {
        // When MGApp has no images directory, the public Pictures directory is used and created.
        File dir = MGApp.getImagesDir();
        if (dir == null) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
        }
        return dir;
    }

    private static String newImageName(String extension) {
        // Names are unique only to the millisecond, so two calls in the same millisecond produce
        // the same name.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return "IMG_" + time + "." + extension;
    }
}
