/*
 * Restores the user's notepad from a cloud backup in two phases run through the base manager's
 * callbacks. The pre-phase picks the first non-temp backup folder in the cloud root and downloads
 * that backup's database. It then copies the live database into a temp folder, parses the download
 * to learn which resource files must be fetched, and sums their sizes for the progress bar.
 * donePreTask either finishes at once by installing the temp database, or posts MSG_START when
 * files remain. doTask then downloads each file, copies the download folder into phone storage,
 * installs the temp database and resets reminders. Both phases share mResult and mCancelled: steps
 * check mCancelled and store the last cloud or copy error code in mResult, which the done
 * callbacks turn into toasts.
 */
package zte.com.cn.cloudnotepad.backup;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.baidu.pcs.BaiduPCSActionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotepadDB;
import zte.com.cn.cloudnotepad.data.NotepadProvider;
import zte.com.cn.cloudnotepad.utils.FileUtils;
import zte.com.cn.cloudnotepad.utils.NoteUtils;

/**
 * Fields are filled during the pre-phase and read by the later phase; only the constructor
 * initialises them, so one instance serves one restore.
 */
public class RestoreManager extends BaseManager{

    private static final String TAG = "RestoreManager";

    private CloudDbParser mCloudDbParser;
    /**
     * Sum of the cloud sizes of every file in mCloudFilePathList, taken from meta calls;
     * donePreTask hands it to mFilesTotalSize.
     */
    private long mPcsFilesTotalSize;
    /**
     * Running total of downloaded bytes, copied into mDoneFilesSize after each file so MSG_UPDATE
     * can compute progress.
     */
    private long mDownloadedFilesSize;

    /**
     * Set only after the backup database downloads with no error; a found backup folder with this
     * still false is reported as damaged.
     */
    private boolean mIsDBFileExist;

    /**
     * Null means no usable backup folder was found in the cloud root.
     */
    private String mCloudRootDir;
    /**
     * Stays null when preRestore returns early, which is why cleanup code null-checks it.
     */
    private String mDownLoadRootDir;
    private String mTempRootDir;

    /**
     * Filled by the parser; stays null if the database download or the local copy fails, or on
     * cancel before parsing.
     */
    private List<String> mCloudFilePathList;

    private String mDbName;


    public RestoreManager(Context context, ZteAccountUtils zteAccountUtils) {
        super(context, zteAccountUtils, context.getText(R.string.restore));
        mPcsFilesTotalSize = 0;
        mDownloadedFilesSize = 0;

        mIsDBFileExist = false;

        mCloudRootDir = null;
        mDownLoadRootDir = null;
        // Holds a copy of the live database that the parse works against and that is later
        // installed.
        mTempRootDir = NoteApp.getInstance().getPhoneStoragePath() + "/temp";

        mCloudFilePathList = null;

        // One name per account, e.g. user id 42 gives notepad_42.db; the same name is used in the
        // cloud folder, download folder, temp folder and database directory.
        mDbName = "notepad_" + mAccountUserId + ".db";
    }

    @Override
    protected void doPreTask() {
        printThreadInfo("in doPreTask(), ");
        preRestore();
    }

    @Override
    protected void doPreCancelled() {
        // Only sets the flag; the pre-phase loops test it between cloud calls and copy chunks.
        mCancelled = true;
    }

    @Override
    protected void donePreTask() {
        Log.d("jdoe", "donePreTask" + mResult+mIsDBFileExist);
        printThreadInfo("in donePreTask(), ");

        // A cancel wins over any result code; with mResult 0 the branches below tell apart no
        // backup, damaged backup, files to download and a database-only restore.
        if (mCancelled) {
            Toast.makeText(mContext, mContext.getText(R.string.recover_fail), Toast.LENGTH_SHORT).show();
        } else if (mResult == 0) {
            //NO Digest in server
            if (mCloudRootDir == null) {
                Toast.makeText(mContext, mContext.getText(R.string.no_backup_notes),Toast.LENGTH_SHORT).show();
            } else if(!mIsDBFileExist){
                Toast.makeText(mContext, mContext.getText(R.string.file_damaged_message),Toast.LENGTH_SHORT).show();
            } else {
                //it is okay
                mFilesTotalSize = mPcsFilesTotalSize;
                // A positive size means resource files must be fetched, so the work moves to the
                // download phase; zero means the restore finishes here.
                if (mFilesTotalSize > 0) {
                    //need download some resource from server
                    sendMsg(MSG_START);
                } else {
                    //handle the parse failure case
                    if (mCloudDbParser.isParseException()) {
                        // The live database is not touched when parsing failed.
                        Toast.makeText(mContext, mContext.getText(R.string.recover_fail), Toast.LENGTH_SHORT).show();
                    } else {
                        // The temp copy is installed only if the parse changed it; otherwise the
                        // live database is left as is and success is shown.
                        if (mCloudDbParser.isLocalDbChanged()) {
                            copyDbFromTempAndClearDustDir();
                            // mResult is read again because copyDbFile2DataDir sets it to -1 when
                            // installing fails.
                            Toast.makeText(mContext, mContext.getText(mResult == 0 ? R.string.recover_success : R.string.recover_fail), Toast.LENGTH_SHORT).show();

                        } else {
                            Toast.makeText(mContext, mContext.getText(R.string.recover_success), Toast.LENGTH_SHORT).show();
                        }
                        // Scoped to this app's package so its widgets refresh from the restored
                        // notes.
                        Intent mIntent = new Intent("talletia.com.cn.cloudnotepad.APPWIDGET_UPDATE").setPackage(NoteApp.getInstance().getPackageName());
                        mContext.sendBroadcast(mIntent);
                    }
                }
            }
        } else if (mResult == 31066) {
            // Here cloud error 31066 is shown as no backup, while doneTask shows the same code as
            // a damaged file.
            Toast.makeText(mContext, mContext.getText(R.string.no_backup_notes),Toast.LENGTH_SHORT).show();
        } else if (mResult == 111) {
            Toast.makeText(mContext, mContext.getText(R.string.accesstoken_expires), Toast.LENGTH_SHORT).show();
        } else if(mResult == 112){
            Toast.makeText(mContext, mContext.getText(R.string.bind_token_fail), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, mContext.getText(R.string.recover_fail), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void doTask() {
        // MSG_DONE is sent whatever the outcome; doneTask decides the message from mCancelled and
        // mResult.
        doRestoreZteNote();
        sendMsg(MSG_DONE);
    }

    @Override
    protected void doCancelled() {
        mCancelled = true;
    }

    @Override
    protected void doneTask() {
        // On cancel the download and temp folders are removed; the database install step is
        // skipped when the flag was already set.
        if (mCancelled) {
            // delete download and temp directories
            if (mDownLoadRootDir != null) {
                FileUtils.deleteDirectory(new File(mDownLoadRootDir));
            }
            FileUtils.deleteDirectory(new File(mTempRootDir));
            
            Toast.makeText(mContext, mContext.getText(R.string.recover_fail), Toast.LENGTH_SHORT).show();
        } else if (mResult == 0) {
            Toast.makeText(mContext, mContext.getText(R.string.recover_success), Toast.LENGTH_SHORT).show();
            Intent mIntent = new Intent("talletia.com.cn.cloudnotepad.APPWIDGET_UPDATE").setPackage(NoteApp.getInstance().getPackageName());
            mContext.sendBroadcast(mIntent);
        } else if (mResult == 31066){
            Toast.makeText(mContext, mContext.getText(R.string.file_damaged_message), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, mContext.getText(R.string.recover_fail), Toast.LENGTH_SHORT).show();
        }
    }

    private String getCloudSingleBackupDir() {
        //get cloud directory dir
        String cloudDir = null;
        if (!mCancelled) {
            // Lists the entries directly under CLOUD_ROOT_DIR; a null or empty list leaves
            // cloudDir null.
            List<String> fileList = mBaiduPcs.getFilePathList(CLOUD_ROOT_DIR);
            if (fileList != null && fileList.size() > 0) {
                // the first directory that is not a temp one is picked as restoring candidate
                for (int i = 0; i < fileList.size(); i++) {
                    // Substring match anywhere in the path, so both ".../temp_1" and ".../mytemp"
                    // are skipped.
                    if (!fileList.get(i).contains("temp")) {
                        cloudDir = fileList.get(i);
                        break;
                    }
                }
            }
        }
        return cloudDir;
    }

    private void preRestore() {
        mCloudRootDir = getCloudSingleBackupDir();
        if (mCloudRootDir == null) {
            return;
        }
        // A folder named with TEMP_DIR_PREFIX returns with mIsDBFileExist false, so donePreTask
        // shows the damaged-file toast if mResult is 0.
        if(new File(mCloudRootDir).getName().startsWith(TEMP_DIR_PREFIX)){
            return;
        }

        //Get root directory for download
        mDownLoadRootDir = getLocalFilePath(mCloudRootDir);
        Log.w(TAG, "in preRestore(), mCloudRootDir = " + mCloudRootDir + ", mDownLoadRootDir = " + mDownLoadRootDir);
        if (!mCancelled) {
            //Download and parse the backed-up db file from cloud
            doPreRestore();
            // Null when the database download or local copy failed or the user cancelled, so no
            // sizes are requested.
            if (mCloudFilePathList != null) {
                //Get total files size, so we can calculate percent for progress bar
                getDownLoadFileInfo(mCloudFilePathList);
            }
        }
    }

    private void getDownLoadFileInfo(List<String> filePathList){
        for (int i = 0; i < filePathList.size(); i++) {
            if (!mCancelled) {
                // One meta request per file; the first error stops the sum and leaves mResult
                // non-zero, which donePreTask reports.
                BaiduPCSActionInfo.PCSMetaResponse ret = mBaiduPcs.mBaiduPCSClient.meta(filePathList.get(i));
                mResult = ret.status.errorCode;
                if (mResult == 0) {
                    mPcsFilesTotalSize += ret.commonFileInfo.size;
                } else {
                    Log.e(TAG, "in getDownLoadFileInfo(), filePath = " + filePathList.get(i) + " error : " + getBaiduApiErrorResultString());
                    return;
                }
            } else {
                return;
            }
        }
    }

    private void doPreRestore() {
        // E.g. "<cloud dir>/notepad_42.db" is downloaded to "<download dir>/notepad_42.db".
        String cloudDbPath = mCloudRootDir + "/" + mDbName;
        String localDbpath = mDownLoadRootDir + "/" + mDbName;
        mResult = mBaiduPcs.downloadFile(cloudDbPath, localDbpath);
        Log.v(TAG, "in doPreRestore(), cloudDbPath = " + cloudDbPath + ", localDbpath = " + localDbpath + ", mResult = " + mResult);
        // Returns before mIsDBFileExist is set, so failures here read as no database.
        if (mResult != 0 || mCancelled) {
           //No file in to server (31066), download failed or cancelled by user.
            Log.e(TAG, "in doPreRestore(), download file  from '" + cloudDbPath + "' to " + localDbpath + " error : " + getBaiduApiErrorResultString());
            return;
        } else {
            mIsDBFileExist = true;
        }

        if (mCancelled) {
            //cancelled by user
            return;
        } else {
            //copy current db file from /data to temp
            String des = mTempRootDir + File.separator + mDbName;
            // The current live database is copied into temp before parsing; a failed copy, such as
            // a missing live file, becomes result -1.
            if (copyFileData(mContext.getDatabasePath(mDbName).getAbsolutePath(), des) == null) {
                mResult = -1;
                return;
            }
        }
        //the db file is already downloaded, parse it
        mCloudDbParser = new CloudDbParser(mContext, mDownLoadRootDir, mTempRootDir, mDbName);

        // Parsing runs against the downloaded and temp folders, and yields the cloud paths still
        // to download.
        if(!mCancelled){
            mCloudDbParser.parse();
            mCloudFilePathList = mCloudDbParser.getCloudFilePathListNeedDownload();
        }
    }

    private void doRestoreZteNote() {
        // An empty or null list skips downloading but still installs the temp database below.
        if (mCloudFilePathList != null && mCloudFilePathList.size() > 0) {
            downloadFiles(mCloudFilePathList, NoteApp.getInstance().getPhoneStoragePath());
            // A failed download or a cancel returns before the temp database is installed, so the
            // live database stays unchanged.
            if ((mResult != 0) || mCancelled) {
                return;
            }
            //copy files from download directory to local storage
            copyFile(mDownLoadRootDir, FileUtils.getPhoneStoragePath());
            Log.i(TAG, "in doRestoreZteNote(), copy file from \"" + mDownLoadRootDir + "\" to \"" + mTempRootDir + "\"");
        }
        // Reached after all downloads succeed, or when nothing had to be downloaded.
        copyDbFromTempAndClearDustDir();
        // Reminders are recomputed from the restored database.
        NoteUtils.setNextReminder(mContext);
    }

    private void copyDbFromTempAndClearDustDir(){
        Log.d(TAG, "in doRestoreZteNote(), no resource need to change in local");
        //1. copy db file from temp to /data/...../*.db
        if (!mCancelled) {
            // Install is skipped on cancel, yet both folders below are still deleted.
            String tempPath = mTempRootDir + File.separator + mDbName;
            copyDbFile2DataDir(tempPath);
        }

        //2. clear the temp and download directory
        FileUtils.deleteDirectory(new File(mDownLoadRootDir));
        Log.i(TAG, "in doRestoreZteNote(), delete directory : " + mDownLoadRootDir);
        // Deleting the temp folder also removes the temp database copy, so a second install from
        // it is not possible.
        FileUtils.deleteDirectory(new File(mTempRootDir));
        Log.i(TAG, "in doRestoreZteNote(), delete directory : " + mTempRootDir);
    }

    private void copyDbFile2DataDir(String srcDbPath) {
        // The helper is closed before its file is replaced and reopened afterwards, even when the
        // copy failed, so the provider keeps a usable helper.
        NotepadProvider.mOpenHelper.close();
        String targetDbPath = mContext.getDatabasePath(mDbName).getAbsolutePath();
        // copied beside the live db and put in its place only when whole: a cancel or an error leaves it as it was
        File copied = copyFileData(srcDbPath, targetDbPath + ".restore");
        // A failed copy or rename deletes the ".restore" leftover and records -1 for the caller's
        // toast.
        if (copied == null || !copied.renameTo(new File(targetDbPath))) {
            new File(targetDbPath + ".restore").delete();
            mResult = -1;
        }
        NotepadProvider.mOpenHelper = new NotepadDB(NoteApp.getInstance().getApplicationContext(), mDbName);
    }

    /**
     * Copies the resource, wallpaper and location folders into Resource, Wallpapers and location
     * subfolders of dstDir.
     */
    private void copyUserResFile2Dir(String dstDir) {
        //copy Resource
        String resourceSrc = FileUtils.getResourceStoragePath();
        String resourceDst = dstDir + "/Resource/";
        copyFile(resourceSrc, resourceDst);

        //copy Wallpapers
        String wallpapersSrc = FileUtils.getWallPaperStoragePath();
        String wallpapersDst = dstDir + "/Wallpapers/";
        copyFile(wallpapersSrc, wallpapersDst);

        //copy location
        String locationSrc = FileUtils.getLocationStoragePath();
        String locationDst = dstDir + "/location/";
        copyFile(locationSrc, locationDst);
    }
    
    /**
     * Returns the destination File only after a full copy; returns null for a missing source, a
     * cancel mid-copy or an IOException, and a partly written destination may remain.
     */
    private File copyFileData(String srcFilePath, String dstFilePath) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        File file = null;
        Log.d("RestoreManager", "in copyFileData(), copy file from \"" + srcFilePath + "\" to \"" + dstFilePath + "\"");
        if (!(new File(srcFilePath)).exists()) {
            return null;
        }
        file = FileUtils.createFile(dstFilePath);
        byte[] buf = new byte[1024];
        try {
            fis = new FileInputStream(srcFilePath);
            fos = new FileOutputStream(file);
            int len;
            // read returns -1 at end of file, which ends the loop; the cancel check runs once per
            // 1 KB chunk.
            while ((len = fis.read(buf)) > 0) {
                if (mCancelled) {
                    file = null;
                    break;
                }
                fos.write(buf, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            file = null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return file;
    }

    private void copyFile(String srcFilePath, String dstFilePath) {
        // check the srcFilePath, if it is a file, copy the file to  dstFilePath
        File srcFilePathNameFile = new File(srcFilePath);
        // Anything not a directory, including a missing path, goes to copyFileData, which returns
        // null for a missing source.
        if (!srcFilePathNameFile.isDirectory()) {
            copyFileData(srcFilePath, dstFilePath);
        } else {
            File dstFile = new File(dstFilePath);
            if (!dstFile.exists()) {
                dstFile.mkdirs();
            }

            File[] fileNamList = null;
            fileNamList = new File(srcFilePath).listFiles();
            // listFiles gives null for a non-directory or an I/O error; an empty folder only has
            // its destination created.
            if (null != fileNamList) {
                if (fileNamList.length == 0) {
                    return;
                }
            } else {
                return;
            }
            
            for (int i = 0; i < fileNamList.length; i++) {
                if (!mCancelled) {
                    String filename = fileNamList[i].getName();
                    String newSrcFilePaht = new File(srcFilePath, filename).getPath();
                    String newDstFilePath = new File(dstFilePath, filename).getPath();
                    // Recursion mirrors the tree, e.g. src/a/b.jpg is copied to dst/a/b.jpg.
                    copyFile(newSrcFilePaht, newDstFilePath);
                } else {
                    return;
                }
            }
        }
    }
    
    /**
     * Each local path is localDir plus the cloud path after the last occurrence of the fixed
     * folder name, e.g. "<root>/<folder>/bk/Resource/a.jpg" with localDir "/sdcard/note" gives
     * "/sdcard/note/bk/Resource/a.jpg".
     */
    protected void downloadFiles(List<String> cloudFileNameList, String localDir) {
        String cloudPathName = null;
        Log.w("BackupManager", "in downloadFiles(), localDir = " + localDir);
        for (int i = 0; i < cloudFileNameList.size(); ++i) {
            if (!mCancelled) {
                cloudPathName = cloudFileNameList.get(i);
                Log.w("BackupManager", "in downloadFiles(), cloudPathName = " + cloudPathName);
                String folderName = "\u6211\u7684\u7b14\u8bb0";
                int index = (cloudPathName.lastIndexOf(folderName) + folderName.length());
                Log.w("BackupManager", "in downloadFiles(), localPathName = " + localDir + cloudPathName.substring(index));
                mResult = mBaiduPcs.downloadFile(cloudPathName, localDir + cloudPathName.substring(index));
                Log.i(TAG, "in downloadFiles() download file from \'" + cloudPathName + "\' to '" + localDir + cloudPathName.substring(index) + "\'");
                if (mResult == 0) {
                    // Adds the byte count mBaiduPcs.mTotal holds after this download to the
                    // running total that drives the progress bar.
                    mDownloadedFilesSize += mBaiduPcs.mTotal;
                    mDoneFilesSize = mDownloadedFilesSize;
                    sendMsg(MSG_UPDATE);
                } else {
                    Log.e(TAG, "in downloadFiles(), error : " + getBaiduApiErrorResultString());
                    // Stops at the first failed file with mResult non-zero, which makes
                    // doRestoreZteNote return early.
                    break;
                }
            } else {
                // A cancel between files deletes the whole download root.
                deleteFiles(mDownLoadRootDir);
                return;
            }
        }
    }
    
    private String getLocalFilePath(String filePath) {
        String temp = null;
        String noteAppPath = NoteApp.getInstance().getPhoneStoragePath();
        String folderName = "\u6211\u7684\u7b14\u8bb0";
        // Uses the first occurrence of the folder name, e.g. "<root>/<folder>/bk" maps to phone
        // storage + "/bk".
        int index = filePath.indexOf(folderName) + folderName.length();
        temp = noteAppPath + filePath.substring(index);
        Log.d("jdoe", "getLocalFilePath" + temp);
        return temp;
    }

    protected void deleteFiles(String localDirPath) {
        File localDirPathFile = new File(localDirPath);
        // A missing folder is left alone.
        if (localDirPathFile.exists()) {
            FileUtils.deleteDirectory(localDirPathFile);
        }
    }

    private void deleteUselessDirs() {
        // Same cleanup as the cancel branch of doneTask.
        if (mDownLoadRootDir != null) {
            FileUtils.deleteDirectory(new File(mDownLoadRootDir));
        }
        FileUtils.deleteDirectory(new File(mTempRootDir));
    }

}
