package cn.soldalix.groups.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * 用其他应用打开本地文件。
 */
public final class FileOpener {

    /** 没有可用应用时提示安装 WPS 的文档类型 */
    private static final String[] WPS_TYPES = {"doc", "docx", "xls", "xlsx", "ppt", "pptx", "wps", "et", "dps", "pdf"};

    private FileOpener() {
    }

    /**
     * 按扩展名取 MIME 类型，未知时为 "*&#47;*"。
     */
    public static String getMimeType(String fileName) {
        String ext = Utility.getFileExtension(fileName);
        if (ext != null) {
            // MimeTypeMap is queried in lower case, so "PDF" is looked up as "pdf".
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
            if (type != null) {
                return type;
            }
        }
        return "*/*";
    }

    /**
     * 交给能查看该类型的应用打开；类型不含 '/' 时（如 "*"）任何应用都可选。
     *
     * @return 没有应用能打开时为 false
     */
    public static boolean openFile(Context context, File file, String mimeType) {
        String type = mimeType != null && mimeType.indexOf('/') > 0 ? mimeType : "*/*";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), type);
        // Resolving first returns false when no app matches, instead of relying on startActivity
        // throwing. The catch still turns a failed start into false.
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.warn("FileOpener", "no activity for " + type);
            return false;
        }
    }

    /**
     * 是否是 WPS 能打开的文档。
     */
    public static boolean needsWps(String fileName) {
        String ext = Utility.getFileExtension(fileName);
        if (ext != null) {
            for (String t : WPS_TYPES) {
                // The comparison ignores case, so "DOCX" and "Pdf" both count.
                if (t.equalsIgnoreCase(ext)) {
                    return true;
                }
            }
        }
        return false;
    }
}
