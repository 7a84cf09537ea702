/*
 * Copies an image file on a background thread with AsyncTask. save stores the destination and the
 * success message, then executes with the source and destination paths. doInBackground creates the
 * parent directory and copies the file. onPostExecute, on the main thread, dismisses the optional
 * progress dialog, asks the media scanner to index the new file and shows a toast.
 * enableProgressDialog and setProgressMessage take effect only if called before save, because
 * onPreExecute reads them when execution starts. An AsyncTask executes once, so each save needs a
 * new instance.
 */
package cn.soldalix.groups.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import cn.rallatra.android.framework.util.NetworkUtils;
import cn.jalrovo.gz.yuyan.R;

import java.io.File;
import java.io.IOException;

/**
 * 把图片复制到保存路径，完成后通知媒体库并提示结果；可在复制时显示进度对话框。
 */
public final class ImageSaveTask extends AsyncTask<String, Void, Boolean> {

    private final Context context;
    private boolean showProgress;
    private String progressMessage;
    private ProgressDialog progressDialog;
    private String dstPath;
    private String successMessage;

    public ImageSaveTask(Context context) {
        this.context = context;
    }

    public void enableProgressDialog() {
        showProgress = true;
    }

    public void setProgressMessage(String message) {
        progressMessage = message;
    }

    /**
     * @param successMessage 保存成功后的提示
     */
    public void save(String srcPath, String dstPath, String successMessage) {
        // Kept in fields because onPostExecute receives only the Boolean result, not the params.
        this.dstPath = dstPath;
        this.successMessage = successMessage;
        execute(srcPath, dstPath);
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(progressMessage);
            // The dialog cannot be cancelled, so it stays up until the copy finishes.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        File dst = new File(params[1]);
        try {
            File dir = dst.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            NetworkUtils.copyFile(new File(params[0]), dst);
            return Boolean.TRUE;
        } catch (IOException e) {
            Logger.error("ImageSaveTask", "save image failed", e);
            // A failed copy deletes the partial destination, so no broken file is left behind.
            dst.delete();
            return Boolean.FALSE;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (ok) {
            // The scan broadcast for the destination file lets gallery apps list the saved image.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(dstPath))));
            Toast.makeText(context, successMessage, Toast.LENGTH_LONG).show();
        } else {
            // The failure toast uses a shared string resource. The success toast uses the caller's
            // message.
            Toast.makeText(context, R.string.action_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
