/*
 * Runs a two-phase background job behind progress dialogs. The first phase makes sure the storage
 * client holds an access token and then runs doPreTask. The second phase runs doTask while a
 * horizontal bar shows byte progress. Worker threads only post messages, and mHandler does all
 * dialog work and subclass callbacks on its own thread. The shared mCancelled flag is set by
 * either dialog's cancel listener and checked by each thread before it starts work. The main phase
 * begins on a MSG_START message, which this class never sends itself.
 */
package zte.com.cn.cloudnotepad.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.backup.baidu.BaiduPcs;
import zte.com.cn.cloudnotepad.utils.FileUtils;

/**
 * Base manager for restore and backup manager
 */
abstract public class BaseManager implements BackupRestoreConstants{

    /**
     * Message codes handled by mHandler: the PRE codes drive the spinner of the preparation phase,
     * the rest drive the main task and its progress bar.
     */
    public static final int MSG_PRE_START = 1;
    public static final int MSG_PRE_DONE = 2;
    public static final int MSG_PRE_CANCEL = 3;
    public static final int MSG_START = 4;
    public static final int MSG_DONE = 5;
    public static final int MSG_UPDATE = 6;
    public static final int MSG_CANCEL = 7;

    private CharSequence mDlgTitle;
    private ProgressDialog mProgressDialog;
    private ProgressDialog mPreDialog;
    private Thread mThread;
    private Thread mPreThread;
    protected Context mContext;
    protected ZteAccountUtils mZteAccountUtils;
    protected String mAccountUserId;
    protected BaiduPcs mBaiduPcs;

    // cancel flag
    protected boolean mCancelled = false;

    /**
     * Last result code; preTask and bindAccount branch on 111, a failed bind stores 112, and
     * getBaiduApiErrorResultString turns some values into log text.
     */
    protected int mResult = 0;

    // mFilesTotalSize value should be sync with ProgressDialog.setMax()
    protected long mFilesTotalSize = 0, mDoneFilesSize = 0;

    // implement the callbacks of progress bar
    private BaiduPcs.OnProgressBaiduStatusListener mOnProgressBaiduStatusListener = new BaiduPcs.OnProgressBaiduStatusListener() {

        @Override
        public void onProgress(long bytesWritten, long totalSize) {
            // bytesWritten is boxed as a Long in msg.obj, and the handler adds it to
            // mDoneFilesSize, so it counts only the part not yet folded into that field; for
            // example 1000 done plus 250 shows 1250.
            Message msg = Message.obtain();
            msg.what = MSG_UPDATE;
            msg.obj = bytesWritten;
            mHandler.sendMessage(msg);
        }

    };

    /**
     * accountUtils must be non-null since its user id is read at once. mHandler is a field
     * initializer, so it already exists here, and it binds to this thread's Looper, which this
     * thread must therefore have.
     */
    public BaseManager(Context context, ZteAccountUtils accountUtils, CharSequence title) {
        mDlgTitle = title;
        mZteAccountUtils = accountUtils;
        mAccountUserId = accountUtils.getUserId();
        // prepare the baidu pcs
        mBaiduPcs = new BaiduPcs(context);
        mBaiduPcs.setOnProgressBaiduStatusListener(mOnProgressBaiduStatusListener);
        mContext = context;
        // start once the subclass's constructor has set its fields
        mHandler.post(new Runnable() {
            public void run() {
                startPreWorkThread();
            }
        });
    }

    /**
     * If the user cancelled before the thread ran, preTask is skipped entirely.
     */
    private void startPreWorkThread() {
        mPreThread = new Thread(new Runnable() {
            public void run() {
                if (!mCancelled) {
                    preTask();
                }
            }
        });
        mPreThread.start();

    }

    /**
     * Runs on the handler thread at MSG_START; setMax casts mFilesTotalSize to int, so the total
     * must be known before MSG_START and stay within int range.
     */
    private void createProgressDlg() {
        mProgressDialog = new ProgressDialog(mContext);
        Log.d("wangna", "mProgressDialog" + mProgressDialog);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(mDlgTitle);
        mProgressDialog.setMax((int) mFilesTotalSize);
        mProgressDialog.setProgressNumberFormat(getProgressNumberFormat(0));
        mProgressDialog.setCanceledOnTouchOutside(false);

        mProgressDialog.setCancelable(true);
        // cancel button
        mProgressDialog.setButton(mContext.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mProgressDialog.cancel();
            }
        });

        mProgressDialog.show();
        mProgressDialog.setCancelable(true);
        // The listener only sets the flag and posts MSG_CANCEL, so the interrupt and doCancelled
        // run later from the handler, not inside the dialog callback.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mCancelled = true;
                sendMsg(MSG_CANCEL);
            }
        });

    }

    /**
     * Spinner shown for the whole preparation phase; cancelling it sets mCancelled and posts
     * MSG_PRE_CANCEL.
     */
    private void createPreDlg() {
        mPreDialog = new ProgressDialog(mContext);
        mPreDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mPreDialog.setTitle(mDlgTitle);
        mPreDialog.setMessage(mContext.getString(R.string.loading));
        mPreDialog.setCanceledOnTouchOutside(false);

        mPreDialog.setCancelable(true);
        mPreDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                mCancelled = true;
                sendMsg(MSG_PRE_CANCEL);
            }
        });
        mPreDialog.show();
    }

    protected void sendMsg(int message) {
        Message msg = Message.obtain();
        msg.what = message;
        mHandler.sendMessage(msg);
    }

    /**
     * Any exception from dismiss, such as a null dialog after failed creation, is swallowed, and
     * the reference is always cleared so MSG_UPDATE sees null afterwards.
     */
    private void dismissProgressDialog() {
        try{
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }catch (Exception e) {
            mProgressDialog = null;
        }
        
    }

    private void dismissPreDialog() {
        try{
            mPreDialog.dismiss();
            mPreDialog = null;
        }catch (Exception e) {
            mPreDialog = null;
        }
        
    }

    /**
     * All dialog handling and the donePreTask, doPreCancelled, doneTask and doCancelled callbacks
     * run on the Looper thread this handler was created on.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PRE_START:
                    Log.d("wangna","MSG_PRE_START");
                    createPreDlg();
                    break;

                case MSG_PRE_DONE:
                    Log.d("wangna","MSG_PRE_DONE");
                    dismissPreDialog();
                    donePreTask();
                    break;
                case MSG_PRE_CANCEL:
                    Log.d("wangna","MSG_PRE_CANCEL");
                    // interrupt only sets the thread's interrupt status; preTask stops early on
                    // mCancelled, which the cancel listener set before posting this message.
                    mPreThread.interrupt();
                    mPreThread = null;
                    dismissPreDialog();
                    doPreCancelled();
                    break;

                case MSG_START:
                    // Each MSG_START starts a new worker, which does nothing if mCancelled is
                    // already set; if the dialog cannot be created, mProgressDialog stays null and
                    // later updates are ignored.
                    mThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!mCancelled) {
                                printThreadInfo("in doTask(), mThread ");
                                doTask();
                            }
                        }
                    });
                    mThread.start();
                    try {
                        createProgressDlg();
                    } catch (Exception e) {
                        mProgressDialog = null;
                    }

                    break;

                case MSG_DONE:
                    dismissProgressDialog();
                    doneTask();
                    break;

                case MSG_UPDATE:
                    Log.d("wangna","MSG_UPDATE");
                    if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                        long doneFilesSize;
                        // A null obj, as from sendMsg(MSG_UPDATE), shows mDoneFilesSize alone,
                        // e.g. after a subclass adds a finished file's size to it.
                        if (msg.obj == null) {
                            doneFilesSize = mDoneFilesSize;
                        } else {
                            doneFilesSize = mDoneFilesSize + (Long) msg.obj;
                        }
                        mProgressDialog.setProgress((int) doneFilesSize);
                        mProgressDialog.setProgressNumberFormat(getProgressNumberFormat(doneFilesSize));
                    }
                    break;

                case MSG_CANCEL:
                    Log.d("wangna","MSG_CANCEL");
                    // Same pattern as MSG_PRE_CANCEL: the worker is interrupted, the dialog closed
                    // and doCancelled called on the handler thread.
                    mThread.interrupt();
                    mThread = null;
                    dismissProgressDialog();
                    doCancelled();
                    break;

                default:
                    break;
            }
        }
    };

    private String getProgressNumberFormat(long progressDoneSize) {
        // Builds the "done/total" text under the bar, with both sizes formatted by
        // FileUtils.convertFileSize.
        return FileUtils.convertFileSize(progressDoneSize) + "/" + FileUtils.convertFileSize(mFilesTotalSize);
    }

    /**
     * Runs on the pre thread. bindAccount returns true when a saved token was used and doPreTask
     * already ran here, and false when an asynchronous bind was started. When cancelled, it still
     * posts MSG_PRE_DONE and returns.
     */
    private void preTask() {
        printThreadInfo("in preTask, mPreThread ");
        sendMsg(MSG_PRE_START);
        boolean done = bindAccount();
        if (mCancelled) {
            sendMsg(MSG_PRE_DONE);
            return;
        } else {
            Log.d("wangna", "in preTask(), mResult = " + getBaiduApiErrorResultString());
            // access token expired: bind again
            if (mResult == 111 && !mCancelled) {
                showToast(mContext.getText(R.string.accesstoken_expires), Toast.LENGTH_SHORT);
                bindAccount();
                return;
            }
        }
        // a bind reports MSG_PRE_DONE itself
        if (done) {
            sendMsg(MSG_PRE_DONE);
        }
    }

    /**
     * Without 111, a token saved in shared preferences is used directly and doPreTask runs
     * synchronously on the calling thread; otherwise the asynchronous bind below is started and
     * false is returned.
     */
    private boolean bindAccount() {
        if (mResult != 111) {
            String sharedAccessToken = BackupUtils.getAccessTokenFromSharedPrefs(mContext);

            if (sharedAccessToken != null) {// saved previously in backup or restore
                mBaiduPcs.initBaiduPcs(sharedAccessToken);
                doPreTask();
                return true;
            }
        }
        // Exit code 0 starts a fresh pre thread, stored in mPreThread so a pre-cancel interrupts
        // it, that stores the new token, runs doPreTask and posts MSG_PRE_DONE. Code 1 stores 112
        // and ends the phase, code 2 posts MSG_PRE_CANCEL without setting mCancelled, and other
        // codes post nothing.
        mBaiduPcs.bindBaiduPcs(mZteAccountUtils.getToken(), new BaiduPcs.OnCompleteBaiduBindListener() {
            @Override
            public void onComplete(int exitCode) {
                switch (exitCode) {
                    case 0:
                        if (!mCancelled) {
                            mPreThread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mResult == 111) {
                                        mZteAccountUtils.updateBaiduDiskAccount(mBaiduPcs.mAccessToken,
                                                mBaiduPcs.mExpires);
                                    } else {
                                        mZteAccountUtils.createBaiduDiskAccount(mBaiduPcs.mAccessToken,
                                                mBaiduPcs.mExpires);
                                    }
                                    doPreTask();
                                    sendMsg(MSG_PRE_DONE);
                                }
                            });
                            mPreThread.start();
                        }
                        break;
                    case 1:
                        mResult = 112;
                        sendMsg(MSG_PRE_DONE);
                        break;
                    case 2:
                        sendMsg(MSG_PRE_CANCEL);
                        break;
                    default:
                        break;
                }
            }
        });
        return false;
    }

    protected void showToast(CharSequence text, int duration) {
        // Posted to mHandler because a Toast needs a Looper thread, while preTask calls this from
        // the pre thread.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(mContext, text, duration).show();
            }
        });
    }

    protected String getBaiduApiErrorResultString() {
        String resultStr = null;
        // Used only for logging; codes without a case, such as 111 and 112, fall to the default
        // text with the raw number.
        switch (mResult) {
            case 0:
                resultStr = "no error";
                break;
            case 110:
                resultStr = "invalid access token";
                break;
            case 31061:
                resultStr = "file already exist error";
                break;
            case 31066:
                resultStr = "file not exist error";
                break;
            default:
                resultStr = "unknown error, mResult = " + mResult;
                break;
        }
        return resultStr;
    }

    protected void printThreadInfo(String prefix) {
        Log.d("BaseManager", prefix + " thread info : id = " + Thread.currentThread().getId()
                + ", name = " + Thread.currentThread().getName());
    }

    /**
     * Runs on a background thread: the pre thread with a saved token, or the thread started after
     * a successful bind. MSG_PRE_DONE follows it.
     */
    protected abstract void doPreTask();

    /**
     * Called when pre task has done
     */
    protected abstract void donePreTask();

    /**
     * Called when the dialog of doPreTask is canceled
     */
    protected abstract void doPreCancelled();

    /**
     * Core method of process threads
     */
    protected abstract void doTask();

    /**
     * Called when task has done
     */
    protected abstract void doneTask();

    /**
     * Called when the dialog of doTask is canceled
     */
    protected abstract void doCancelled();
}
