/*
 * Backs up the account's notes database and the files in three storage folders to a cloud drive.
 * doPreTask collects the local files, totals their size and creates the cloud root folder, and
 * donePreTask starts the upload only if that step succeeded. doTask uploads each file into a
 * temporary folder named with the backup time. On success it renames that folder to the final
 * backup name and removes the other entries under the root; on failure or cancel it deletes the
 * temporary folder. mResult carries the latest cloud result code from step to step, and mCancelled
 * stops the upload loop early.
 */
package zte.com.cn.cloudnotepad.backup;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.ui.BackupRestoreActivity;
import zte.com.cn.cloudnotepad.utils.FileUtils;

/**
 * 备份: 把数据库和笔记文件上传到云盘的临时目录, 完成后改为正式目录并删除旧的备份
 */
public class BackupManager extends BaseManager {
    private static final String[] RES_DIRS = { "Resource", "Wallpapers", "location" };

    private List<File> mLocalFiles = new ArrayList<File>();
    private long mBackupTime;

    public BackupManager(Context context, ZteAccountUtils zteAccountUtils) {
        super(context, zteAccountUtils, context.getText(R.string.backup));
    }

    private String getDbName() {
        // Each account has its own database, named from mAccountUserId; for example, user id 7
        // gives notepad_7.db.
        return "notepad_" + mAccountUserId + ".db";
    }

    @Override
    protected void doPreTask() {
        mLocalFiles.clear();
        mFilesTotalSize = 0;
        mLocalFiles.add(mContext.getDatabasePath(getDbName()));
        for (String dir : RES_DIRS) {
            // listFiles returns null for a missing folder, which the null check skips. Subfolders
            // are not entered.
            File[] files = new File(FileUtils.getPhoneStoragePath(), dir).listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile()) {
                        mLocalFiles.add(f);
                    }
                }
            }
        }
        for (File f : mLocalFiles) {
            mFilesTotalSize += f.length();
        }
        mResult = mBaiduPcs.makeDir(CLOUD_ROOT_DIR);
    }

    @Override
    protected void donePreTask() {
        if (mCancelled) {
            Toast.makeText(mContext, R.string.backup_fail, Toast.LENGTH_SHORT).show();
        } else if (mResult == 0 || mResult == 31061) {
            mResult = 0;
            sendMsg(MSG_START);
        } else {
            showResultToast();
        }
    }

    @Override
    protected void doPreCancelled() {
        mCancelled = true;
    }

    @Override
    protected void doTask() {
        mBackupTime = System.currentTimeMillis();
        String tempDir = CLOUD_ROOT_DIR + "/" + TEMP_DIR_PREFIX + mBackupTime;
        String storagePath = new File(FileUtils.getPhoneStoragePath()).getAbsolutePath();
        for (File f : mLocalFiles) {
            if (mCancelled || mResult != 0) {
                break;
            }
            String path = f.getAbsolutePath();
            // Paths under phone storage keep their relative layout; with storage at /sdcard/notes,
            // /sdcard/notes/Resource/a.png goes to tempDir/Resource/a.png. A file outside storage
            // goes into tempDir by its name only.
            String cloudPath = path.startsWith(storagePath) ? tempDir + path.substring(storagePath.length())
                    : tempDir + "/" + f.getName();
            mResult = mBaiduPcs.uploadFile(path, cloudPath);
            mDoneFilesSize += f.length();
        }
        if (!mCancelled && mResult == 0) {
            // The listing is taken before the rename, so it holds the temporary folder under its
            // old name, which the equals check skips. The renamed backup is therefore never
            // deleted.
            List<String> oldBackups = mBaiduPcs.getFilePathList(CLOUD_ROOT_DIR);
            mResult = mBaiduPcs.rename(tempDir, "backup_" + mBackupTime);
            if (mResult == 0 && oldBackups != null) {
                for (String old : oldBackups) {
                    if (!old.equals(tempDir)) {
                        mBaiduPcs.deleteFile(old);
                    }
                }
            }
        } else {
            mBaiduPcs.deleteFile(tempDir);
        }
        sendMsg(MSG_DONE);
    }

    @Override
    protected void doneTask() {
        if (!mCancelled && mResult == 0) {
            BackupUtils.saveBackupTimeToSharedPrefs(mContext, mBackupTime);
            ((BackupRestoreActivity) mContext).updateBackupMessage(mBackupTime);
            Toast.makeText(mContext, R.string.backup_success, Toast.LENGTH_SHORT).show();
        } else {
            showResultToast();
        }
    }

    @Override
    protected void doCancelled() {
        mCancelled = true;
    }

    private void showResultToast() {
        int msg = R.string.backup_fail;
        if (mResult == 111 || mResult == 110) {
            msg = R.string.accesstoken_expires;
        } else if (mResult == 112) {
            msg = R.string.bind_token_fail;
        }
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }
}
