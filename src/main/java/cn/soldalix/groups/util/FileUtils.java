/*
 * Turns the result of a camera, crop or gallery request into a file path. getPathFromResult
 * prefers the EXTRA_OUTPUT Uri stored on the request intent, then the data Uri of the result.
 * getPath takes file Uris as they are, maps media-provider document Uris to a row of the images
 * table, and reads the DATA column for other content Uris through queryData. Any other scheme, or
 * a failed lookup, yields null.
 */
package cn.soldalix.groups.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 取选图、拍照和裁剪结果的文件路径。
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * 拍照和裁剪把结果写到发起请求的 Intent 的 MediaStore.EXTRA_OUTPUT；选图的结果在返回的 data 里。
     *
     * @param request 发起 startActivityForResult 的 Intent
     * @param data    onActivityResult 收到的 Intent，可为 null
     * @return 文件路径，找不到时为 null
     */
    public static String getPathFromResult(Context context, Intent request, Intent data) {
        if (request != null) {
            Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // Checked before data, because for capture and crop the file is the Uri the caller
            // chose, whatever the result intent holds.
            if (output != null) {
                return getPath(context, output);
            }
        }
        if (data == null || data.getData() == null) {
            return null;
        }
        return getPath(context, data.getData());
    }

    private static String getPath(Context context, Uri uri) {
        String scheme = uri.getScheme();
        // A Uri with no scheme is treated as a plain path.
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(scheme)) {
            return null;
        }
        // Only media-provider documents on KitKat and later take this branch. Other document Uris
        // go straight to queryData below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // A media document id reads "image:42".
            String[] parts = DocumentsContract.getDocumentId(uri).split(":");
            if (parts.length == 2) {
                // The number after the colon becomes a row id in the external images table; for
                // example, "image:42" queries row 42.
                Uri media = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        Long.parseLong(parts[1]));
                return queryData(context, media);
            }
            return null;
        }
        return queryData(context, uri);
    }

    private static String queryData(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            // Only the first row's DATA column is read. An empty cursor or any exception gives
            // null, and the cursor is closed in finally.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Logger.warn("FileUtils", "query path failed: " + uri);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
