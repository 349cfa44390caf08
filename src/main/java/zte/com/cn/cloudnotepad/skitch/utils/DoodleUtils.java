/*
 * Static file helpers for the sketch feature: reading a whole file into a byte array, checking and
 * creating files, copying one file to another, hashing bytes with MD5, writing a bitmap as a JPEG
 * and building time-stamped JPEG paths under a fixed data directory. getFileContent checks that
 * the file exists, sizes a buffer from the file length and then fills it through readFromFile. The
 * two createFile overloads share one implementation. Most failures are logged and reported as
 * null, false or -1 instead of being thrown; saveBitmap is the exception and lets IOException
 * reach the caller. No state is kept between calls.
 */
package zte.com.cn.cloudnotepad.skitch.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DoodleUtils {
    private final static boolean DBG = true;
    private final static String TAG = "DoodleUtils";
    
    /**
     * Extension that getUniqueFileName appends, matching the JPEG format that saveBitmap writes.
     */
    public static final String IMG_SUFFIX = ".jpg";
    public static final String DATA_DIR = "/mnt/sdcard/notepad/temp/";
    /**
     * Returns the whole file as bytes, or null if the path does not exist or readFromFile reports
     * -1.
     */
    public static byte[] getFileContent(String fileName) {
        byte[] data = null;
        if(!isFileExist(fileName)) {
            return null;
        }
        
        File file = new File(fileName);
        // The buffer length comes from the current file size. An empty file gives a zero-length
        // array, and read returns 0 for it rather than -1, so the caller gets an empty array, not
        // null.
        int len = (int)file.length();
        data = new byte[len];
        
        if(readFromFile(fileName, data) == -1) {
            data = null;
        }
        
        return data;
    }
    
    /**
     * A SecurityException thrown while checking is logged and treated as "does not exist", so the
     * caller sees false.
     */
    public static boolean isFileExist(String fileName) {
        
        boolean ret = false;
        try {
            File file = new File(fileName);
            ret = file.exists();
        } catch (SecurityException se) {
            Log.e(TAG, "file exist error : " + se.toString());
        }
        return ret;
    }

    /**
     * Performs one read into data and returns the number of bytes read. Returns -1 when opening or
     * reading fails, which getFileContent treats as failure.
     */
    private static int readFromFile(String fileName, byte[] data) {
        
        try {
            FileInputStream fis = new FileInputStream(fileName);
            int readCount = fis.read(data);    //read file
            Log.d(TAG, "read file len : " + readCount);
            fis.close();
            return readCount;
            
        } catch (FileNotFoundException e) {
            Log.e(TAG, "the file " + fileName + " not exist : " + e.toString());
        } catch (IOException e) {
            Log.e(TAG, "IO error : " + e.toString());
        }
        
        return -1;
    }
    
    /**
     * Copies bytes in 1 KB chunks. Null arguments, or a source that is missing, is not a regular
     * file or cannot be read, make it return without copying. Missing parent directories of the
     * target are created first.
     */
    public static void copyFile(File fromFile, File toFile, boolean rewrite) {
        if (fromFile == null || toFile == null) {
            Log.e(TAG, "the file object can't be null");

            return;
        }

        if (!fromFile.exists() || !fromFile.isFile() || !fromFile.canRead()) {
            return;
        }

        if (!toFile.getParentFile().exists()) {
            toFile.getParentFile().mkdirs();
        }

        // The FileOutputStream opened below also truncates an existing target when it is opened.
        if (toFile.exists() && rewrite) {
            toFile.delete();
        }

        try {
            FileInputStream fosfrom = new FileInputStream(fromFile);
            FileOutputStream fosto = new FileOutputStream(toFile);
            byte bt[] = new byte[1024];
            int c;
            while ((c = fosfrom.read(bt)) > 0) {
                fosto.write(bt, 0, c);
            }

            fosfrom.close();
            fosto.close();

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.d(TAG, "copy file error : " + ex);
        }
    }
    
    /**
     * Leaves an empty file at the path, deleting any existing file first, and returns false only
     * if createNewFile throws. A parent path that is not a directory is deleted and then recreated
     * as directories.
     */
    public static boolean createFile(File fTempFile) {
        File fParentFile = fTempFile.getParentFile();
        if (null != fParentFile && !fParentFile.isDirectory()) {
            fParentFile.delete();
            fParentFile.mkdirs();
        }

        if (!fTempFile.getParentFile().exists()) {
            fTempFile.getParentFile().mkdirs();
        }

        if (fTempFile.exists()) {
            fTempFile.delete();
        }

        boolean ret = true;
        try {
            fTempFile.createNewFile();
        } catch (IOException e) {
            ret = false;
            Log.e(TAG, "create file " + fTempFile.getAbsolutePath() + " error : " + e.toString());
        }

        return ret;
    }
    
    public static boolean createFile(String fileName) {
        File fTempFile = new File(fileName);
        return createFile(fTempFile);
    }
    
    /**
     * Returns the 16-byte MD5 digest of input, or null if MD5 is unavailable. The bytes are fed
     * through an 8 KB buffer. An empty input skips the loop and yields the digest of no data.
     */
    public static byte[] messageDigest(byte[] input) {
        byte[] messageDigest = null;
        
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "no MD5 algorithm , exception : " + e);
            return messageDigest;
        }
        byte[] buffer = new byte[8192];
        
        ByteArrayInputStream bais = new ByteArrayInputStream(input);
        int read;
        try {
            while ((read = bais.read(buffer)) > 0)
              digest.update(buffer, 0, read);
            bais.close();
        } catch (IOException e) {
            Log.d(TAG, "msgDigest read buffer error : " + e);
            return messageDigest;
        }
        messageDigest = digest.digest();
        
        return messageDigest;
    }
    
    /**
     * Writes the bitmap as a JPEG at quality 100, replacing any existing file at picName. An
     * IOException from opening or closing the stream propagates to the caller.
     */
    public static void saveBitmap(Bitmap bitmap, String picName) throws IOException {
        FileOutputStream out = new FileOutputStream(picName);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
    }
    
    /**
     * <p>Make a time-stamped file name in the data directory
     * @param suffixName the leading part of the file name
     * @return the full path of the file
     */
    private static String getUniqueFileName(String suffixName) {
        // The result has the form prefix_yyyy-MM-dd-HH-mm-ss.jpg under DATA_DIR, using the default
        // time zone. Time has one-second resolution, so two calls within the same second return
        // the same path.
        long currTime = System.currentTimeMillis();
        String strDate = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date(currTime));
        String dir = DATA_DIR;
        String fileName = String.format("%s_%s%s", suffixName, strDate, IMG_SUFFIX);
        return String.format("%s/%s", dir, fileName);
    }
    
    /**
     * Both public name makers share the scheme above and differ only in the prefix.
     */
    public static String makeDoodleFileName() {
        return getUniqueFileName("doodle");
    }
    
    public static String makeHandWriteFileName() {
        return getUniqueFileName("handwrite");
    }
}
