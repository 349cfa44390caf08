/*
 * Drives the in-app update flow for one Activity: an optional first-time prompt, a background
 * server check, a dialog describing a newer version, then an APK download with a progress bar and
 * a hand-off to the system installer. All of these dialogs share the single mProgressDialog field,
 * and each step dismisses and replaces it. The download's connection and streams are fields, so
 * the cancel paths can close them from the UI thread. When mIsNeedUpdate is true, each ending of
 * the flow (close, cancel, error or finished download) also finishes the Activity.
 */
package zte.com.cn.cloudnotepad.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.utils.NoteFileProvider;

public class CheckUpdate {

    private ProgressDialog mProgressDialog = null;
    /**
     * Filled by CheckUpdateTask on a worker thread and read afterwards by the dialog and download
     * code; retState 1 means a newer version, 0 means none, and any other value means an error.
     */
    private UpdaterNew.UpdateApkInfo apkInfo;
    /**
     * Connection and streams of the running download, kept as fields so cancelDownload can close
     * them while downloadFile is still using them.
     */
    private HttpURLConnection conn = null;
    private FileOutputStream fos = null;
    private InputStream is = null;
    private Activity mActivity;
    private boolean mIsNeedUpdate;

    public CheckUpdate(Activity activity, boolean isNeedUpdate) {
        mActivity = activity;
        mIsNeedUpdate = isNeedUpdate;
    }

    /**
     * Starts the check at once only when needPrompt returned false; otherwise the prompt's OK
     * button starts it, and its quit button ends the flow with no check.
     */
    public void startCheckUpdate() {
        if (!needPrompt()) {
            CheckUpdateTask task = new CheckUpdateTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
        }
    }

    /**
     * 第一次升级提示
     */
    private boolean needPrompt() {
        // Returns true when it showed the dialog. The stored flag reads false until savePrompt
        // sets it, so the prompt appears on every call until the user ticks the checkbox and
        // presses OK.
        boolean prompted = false;
        boolean needPrompt = PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean(
                "needUpdatePrompt", false);
        if (!needPrompt) {
            createPromptDlg();
            prompted = true;
        }
        return prompted;
    }

    /**
     * AlertDialog提示
     */
    private void createPromptDlg() {
        LinearLayout layout = initDlgLayout();
        final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.prompt_checkbox);
        new AlertDialog.Builder(mActivity).setTitle(R.string.system_prompt)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Saved only when ticked; from then on needPrompt finds true, and later
                        // startCheckUpdate calls go straight to the check.
                        if (checkBox.isChecked()) {
                            savePrompt();
                        }
                        CheckUpdateTask task = new CheckUpdateTask();
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) null);
                    }
                }).setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    protected void savePrompt() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        preferences.edit().putBoolean("needUpdatePrompt", true).commit();
    }

    private LinearLayout initDlgLayout() {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(mActivity).inflate(
                R.layout.checkbox_prompt, null);
        TextView textview = (TextView) layout.findViewById(R.id.prompt_textview);
        textview.setText(R.string.update_prompt);
        TextView checkBoxTextView = (TextView) layout.findViewById(R.id.prompt_checkbox_textview);
        checkBoxTextView.setText(R.string.do_not_prompt);
        return layout;
    }

    // 正在检查更新时进度框显示
    private void setProgressDialog(int msgId) {
        // Closes any spinner or progress bar still on screen, so mProgressDialog tracks only one
        // dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(mActivity.getText(msgId));
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Any exception from show is swallowed, so the check still runs, just without a visible
        // spinner.
        try {
            mProgressDialog.show();
        } catch (Exception e) {
        }
    }

    // 若检查更新结果为有更新版本，即显示此选择框
    private void showAboutDialog() {
        // Builds two read-only list rows from the server reply; the item click listener is null,
        // so only the buttons act.
        CharSequence[] items = {
                mActivity.getResources().getString(R.string.update_version) + apkInfo.versionName,
                mActivity.getResources().getString(R.string.update_content) + "\n" + apkInfo.feature
        };
        // Not cancelable, so back or outside taps cannot dismiss it; the user must choose close or
        // download.
        new AlertDialog.Builder(mActivity).setTitle(
                mActivity.getResources().getString(R.string.about)).setItems(items, null)
                .setCancelable(false)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (mIsNeedUpdate) {
                            mActivity.finish();
                        }
                    }
                })
                .setPositiveButton(R.string.download_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadApk();
                    }
                })
                .show();
    }

    private void downloadApk() {
        new AsyncTask<Void, Integer, File>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                initDownloadUI();
            }

            @Override
            protected File doInBackground(Void... params) {
                // Runs on a worker thread; a null result means the download failed.
                return downloadFile(apkInfo.url);
            }

            @Override
            protected void onPostExecute(File result) {
                // A null dialog means the cancel button already ran downloadApkCancelListener, so
                // a cancelled download neither installs nor shows a failure toast.
                if (mProgressDialog == null) {
                    return;
                }
                // After the back key the dialog is only hidden and isShowing is false. Dismissal
                // and finishing are then skipped, yet the result below is still installed or
                // reported.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                    if (mIsNeedUpdate) {
                        mActivity.finish();
                    }
                }

                if (result == null) { // 升级包下载失败
                    Toast.makeText(
                            mActivity,
                            mActivity.getResources().getString(R.string.download_failed),
                            Toast.LENGTH_SHORT).show();
                } else {
                    openApkFile(result); // 打开apk包进行安装
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
    }

    /**
     * 下载取消
     */
    private DialogInterface.OnClickListener downloadApkCancelListener = new DialogInterface.OnClickListener() {// Cancel下载对话框
                // Nulls mProgressDialog before closing the transfer; this is what makes the
                // download task's onPostExecute return early.
                public void onClick(DialogInterface dialog, int which) {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }

                    // Closes the connection and streams that downloadFile reads from.
                    cancelDownload();
                    if (mIsNeedUpdate) {
                        mActivity.finish();
                    }

                }
            };

    // 显示下载进度条
    private void initDownloadUI() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        mProgressDialog = new ProgressDialog(mActivity);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setButton(mActivity.getResources().getString(android.R.string.cancel),
                downloadApkCancelListener);
        mProgressDialog.setMax(100);
        String msg = mActivity.getResources().getString(R.string.download_progress);

        mProgressDialog.setMessage(msg);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.onBackPressed();
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The listener always returns true, so the back key never closes the dialog
                // through its default handling. Only ACTION_UP of back is acted on, so each press
                // is handled once.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        Log.d("CheckUpdate", "KeyEvent.KEYCODE_BACK");
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            // With forced update, back stops the download and leaves; otherwise
                            // the dialog is hidden and the download keeps running in the
                            // background.
                            if (mIsNeedUpdate) {
                                cancelDownload();
                                mActivity.finish();
                                return true;
                            }
                            mProgressDialog.hide();
                        }
                        // This hint toast appears on each back release, even when the dialog is
                        // already hidden.
                        Toast.makeText(mActivity,
                                mActivity.getResources().getString(R.string.download_back),
                                Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });
        mProgressDialog.show();
    }

    /**
     * Every step is null-checked, so this is harmless before a download has started.
     */
    private void cancelDownload() {
        if (conn != null) {
            conn.disconnect();
        }
        try {
            if (fos != null) {

                fos.close();
            }

            if (is != null) {

                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private File downloadFile(String httpUrl) {

        final int BUFF_SIZE = 256;
        // Downloads go to a download folder under the app's save path; mkdir creates only that
        // last folder, not missing parents.
        String storagePath = NoteApp.getInstance().getSavePath() + "download";
        File tmpFile = new File(storagePath);
        if (!tmpFile.exists()) {
            tmpFile.mkdir();
        }
        // For versionName 2.1 the target is <savePath>download/ZteNote_2.1.apk; the
        // FileOutputStream below overwrites an existing file of that name.
        File file = new File(storagePath + "/ZteNote_" + apkInfo.versionName + ".apk");

        try {
            URL url = new URL(httpUrl);
            try {
                conn = (HttpURLConnection) url.openConnection();

                conn.setConnectTimeout(20000);//设置连接超时为20秒
                conn.setReadTimeout(10000);//设置读取超时为10秒。
                is = conn.getInputStream();

                if (is == null) {
                    return null;
                } else {
                    // getContentLength returns -1 when the server sends no length; the progress
                    // maths below guards against that.
                    int apkSize = conn.getContentLength(); // /获取下载中所需下载包的总大小

                    fos = new FileOutputStream(file);

                    byte[] buf = new byte[BUFF_SIZE];

                    // getInputStream has already opened the connection, and URLConnection ignores
                    // connect on an open connection, so this call has no further effect.
                    conn.connect();

                    int count = 0;
                    // On an error status the method returns null instead of the file, and
                    // onPostExecute reports that as a failed download.
                    if (conn.getResponseCode() >= 400) {
                        file = null;
                    } else {

                        while (true) {

                            int numRead = is.read(buf);

                            // read returns -1 at end of stream, which ends the loop.
                            if (numRead <= 0) {
                                break;
                            } else {
                                fos.write(buf, 0, numRead);

                            }
                            if (mProgressDialog != null) { // 实时刷新进度条
                                // count is the number of earlier reads, each taken as a full 256
                                // bytes. The long multiply avoids int overflow, and Math.max keeps
                                // the divisor at least 1. Example: apkSize 25600 and count 50 give
                                // 50*100*256/25600 = 50 percent.
                                mProgressDialog.setProgress((int) (count * 100L * BUFF_SIZE / Math.max(apkSize, 1)));
                            }
                            count++;
                        }
                    }

                    // On the normal path this method closes everything itself; cancelDownload is
                    // only used on the error and cancel paths.
                    conn.disconnect();
                    fos.close();
                    is.close();
                }

                return file;
            } catch (IOException io) {
                io.printStackTrace();
                // Releases whatever was opened before the failure; returning null tells the caller
                // the download failed.
                cancelDownload();
                return null;
            }

        } catch (MalformedURLException me) {
            me.printStackTrace();
            return null;
        }
    }

    private void openApkFile(File file) {
        Intent intent = new Intent();
        // NEW_TASK plus a read grant on the content Uri from NoteFileProvider let the package
        // installer open the downloaded APK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(NoteFileProvider.getUri(file), "application/vnd.android.package-archive");
        mActivity.startActivity(intent);
    }

    /**
     * Must be created on the UI thread, because its constructor already shows the checking spinner
     * before execute is called.
     */
    class CheckUpdateTask extends AsyncTask<String, Integer, String> {

        public CheckUpdateTask() {
            setProgressDialog(R.string.check_update);
        }

        @Override
        protected String doInBackground(String... params) {
            UpdaterNew updaterNew = new UpdaterNew();
            // Blocking network call. The result is only stored, so onPostExecute reads apkInfo
            // instead of the returned null.
            apkInfo = updaterNew.getUpdateApkInfo();
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // retState 1 keeps the Activity open for the version dialog; 0 and every other value
            // end the check with a toast.
            if (apkInfo.retState == 1) { // 服务器返回结果有新版本
                showAboutDialog();
                return;
            } else if (apkInfo.retState == 0) { // 服务器返回结果是最新版本
                Toast.makeText(mActivity,
                        mActivity.getResources().getString(R.string.no_update_version),
                        Toast.LENGTH_SHORT).show();
            } else {
                // Covers the timeout (-1) and other-error (-2) states produced by UpdaterNew.
                Toast.makeText(mActivity,
                        mActivity.getResources().getString(R.string.network_error),
                        Toast.LENGTH_SHORT).show();
            }

            if (mIsNeedUpdate) {
                mActivity.finish();
            }
        }
    }

    /**
     * For callers that detect lost connectivity. It acts only while a spinner or progress bar is
     * showing: it dismisses it, reports the error and closes any download.
     */
    public void networkUnconnected() {

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            Toast.makeText(mActivity,
                    mActivity.getResources().getString(R.string.network_error),
                    Toast.LENGTH_SHORT).show();
            cancelDownload();
            if (mIsNeedUpdate) {
                mActivity.finish();
            }
        }
    }

}
