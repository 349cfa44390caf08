/*
 * Builds per-account storage paths and handles the files stored under them: creating files with
 * their parent folders, writing bitmaps and byte buffers, copying streams, and deleting or pruning
 * folders. It also names files by the MD5 of their content, converts byte counts to and from short
 * size strings, opens attachments through a view intent, and makes image and video thumbnails.
 * Every storage path comes from getPhoneStoragePath, so a change of the current account user id
 * moves all later reads and writes to another folder. createFile is the shared step behind each
 * writer: it makes missing parent folders, drops a .nomedia marker into the known subfolders, and
 * replaces any existing file with an empty one.
 */
package zte.com.cn.cloudnotepad.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;

public class FileUtils {
	/**
	 * The four dot-led values are file-name suffixes and the next three are name prefixes;
	 * TEMP_RECORD_NAME alone is a complete file name.
	 */
	public static final String NOTE_CONTENT_NAME = ".enml";
    public static final String NOTE_PICTURE_NAME = ".jpg";
    public static final String NOTE_VIDEO_NAME = ".mp4";
    public static final String NOTE_RECORD_NAME = ".m4a";
    public static final String WALLPAPER_NAME = "wallpaper_";
    public static final String LOCATION_NAME = "location_";
    public static final String SOUND_RECORD_NAME = "SoundRecord_";
	public static final String TEMP_RECORD_NAME = "temp_record.m4a";
    
    private static final String TAG = "FileUtils";
    
    /**
     * 获取手机存储路径.
     * 
     * @return 手机存储路径
     */
    public static String getPhoneStoragePath() {
    	// The path is resolved on every call, so it follows account switches. With user id "u1"
    	// the result is the app base path plus "/u1"; with no user id it is the bare base path.
    	String currentUserId = NoteApp.getInstance().getCurrentAccountUserId();
    	String phoneStoragePath = TextUtils.isEmpty(currentUserId) ? 
				NoteApp.getInstance().getPhoneStoragePath():
				NoteApp.getInstance().getPhoneStoragePath() + File.separator + currentUserId;
    	return phoneStoragePath;
    }
    
    /**
     * 获取资源存储路径.
     * 
     * @return 资源存储路径
     */
    public static final String getResourceStoragePath() {
        // The trailing slash lets callers append a bare file name, as copyFileData and
        // getVideoThumbnail do.
        return getPhoneStoragePath() + "/Resource/";
    }

    /**
     * 获取正文内容存储路径.
     * 
     * @return 正文内容存储路径
     */
    public static final String getContentStoragePath() {
        return getPhoneStoragePath() + "/Content/";
    }

    /**
     * 获取壁纸存储路径.
     * 
     * @return 壁纸存储路径
     */
    public static final String getWallPaperStoragePath() {
        return getPhoneStoragePath() + "/Wallpapers/";
    }
    
    /**
     * 获取定位图片存储路径.
     * 
     * @return 定位图片存储路径
     */
    public static final String getLocationStoragePath() {
        return getPhoneStoragePath() + "/location/";
    }
    
    public static final String getTempStoragePath() {
        return getPhoneStoragePath() + "/temp/";
    }

    /**
     * 将图片内容解析成字节数组.
     *  
     * @param mBitmap 待解析的图片
     * @return 字节数组
     */
    public static byte[] toByteArray(Bitmap mBitmap) {
    	// A null bitmap yields null rather than an empty array, so callers must null-check.
    	byte[] byteArray = null;
        if (mBitmap == null) {
            Log.d("NoteDebug", "Invalid input parameters");
        } else {
            ByteArrayOutputStream stream = null;
            try {
                stream = new ByteArrayOutputStream();
                // JPEG at quality 100, so the bytes are always JPEG whatever the source format
                // was.
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byteArray = stream.toByteArray();                
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return byteArray;
    }

    /**
     * 将图片保存本地存储卡.
     * 
     * @param bitmap 要保存的图片
     * @param strFileName 保存的文件名
     * @return 保存的文件，失败时为null
     */
    public static File storeBitmap(Bitmap bitmap, String strFileName) {
    	File imageFile = null;
        if (bitmap == null) {
            return null;
        }
        // createFile makes any missing parent folders and leaves an empty file, so the stream
        // below can open the path. A null result here is not checked; opening the stream then
        // decides success.
        imageFile = createFile(strFileName);
        
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(strFileName);
            if (outStream != null) {
                // The image is encoded as PNG regardless of the file name given.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Any write failure is reported as null even though a partial file may remain on disk.
            imageFile = null;
        } catch (IOException e) {
            e.printStackTrace();
            imageFile = null;
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return imageFile;
    }

    /**
     * 将字节数组写到指定文件.
     * 
     * @param mArrayOfByte 待写入的字节数组
     * @param mFilePath 写入的文件名
     * @return true or false
     */
    public static boolean storeBuffer(byte[] mArrayOfByte, String mFilePath) {
    	Log.d("CreateNewNoteActivity", "storeBuffer");
    	boolean storeBuffer = true;
    	// createFile deletes and recreates the target, so the append-mode stream below starts from
    	// an empty file and the result holds only this buffer.
    	createFile(mFilePath);
        FileOutputStream output = null;
        try { 
        	Log.d("CreateNewNoteActivity", "try write file");
            output = new FileOutputStream(mFilePath, true);
            output.write(mArrayOfByte);
            output.flush();
        } catch (FileNotFoundException e) {
        	Log.d("CreateNewNoteActivity", "storeBuffer FileNotFoundException");
        	storeBuffer = false;
            e.printStackTrace();
        } catch (IOException e) {
        	Log.d("CreateNewNoteActivity", "storeBuffer IOException");
        	storeBuffer = false;
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return storeBuffer;
    }

    /**
     * 根据文件名读取文件.
     * 
     * @param mFileName 要读取的文件名
     * @return 文件输入流，失败时为null
     */
    public static FileInputStream getFileData(String mFileName) {
        // Returns null when the file is missing; the caller owns the returned stream and must
        // close it.
        FileInputStream fis = null;
        File file = new File(mFileName);
        Log.d("NoteDebug", "file.getName()=" + file.getName());
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.d("NoteDebug", "FileNotFoundException");
            e.printStackTrace();
        }
        return fis;
    }
    
    /**
     * 将输入流写入到指定的文件.
     * 
     * @param inputSteam 输入流
     * @param srcPath 目标目录
     * @param dstFileName 目标文件
     * @return 文件创建后的File对象，失败时为null
     */
    public static File copyFileData(InputStream inputSteam, String srcPath, String dstFileName) {
        if (inputSteam == null) {
        	Log.d("NoteDebug", "inputSteam == null");
            return null;
        }

        // srcPath and dstFileName are joined with no separator, so srcPath must end with one, as
        // the storage path getters do.
        File dstFile = createFile(srcPath + dstFileName);
        if (dstFile == null) {
            return null;
        }
        
        // createFile has just made an empty file; deleting it leaves FileOutputStream to recreate
        // the file itself.
        if (dstFile.exists()) {
            dstFile.delete();
        }

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(dstFile);
        } catch (FileNotFoundException e) {
        	Log.d("NoteDebug", "copyFileData FileNotFoundException");
            e.printStackTrace();
            try {
                // The input stream is closed on this early exit too, so the method takes ownership
                // of it in every case.
                inputSteam.close();
            } catch (IOException e1) {
            }
            return null;
        }
        
        byte[] buffer = new byte[1024];
        int len = 0;
		try {
			while ((len = inputSteam.read(buffer)) > 0) {
			    fos.write(buffer, 0, len);
			}
		} catch (IOException e) {
		    Log.e("NoteDebug", "copyFileData IOException : " + e);
		    // A read or write error returns null, but the finally block still closes both streams
		    // and the partly written file stays.
		    return null;
		} finally {
		    try {
		        inputSteam.close();
		        fos.close();
		    } catch (IOException e) {
		    } 
		}
		return dstFile;
    }

    /**
     * 根据文件Uri获取文件绝对路径.
     * 
     * @param mContext 上下文环境
     * @param srcUri 原始文件Uri.
     * @return 文件绝对路径
     */
    public static String getFilePath(Context mContext, Uri srcUri) {
        Cursor query = null;
        try {
            ContentResolver resolver = mContext.getContentResolver();
            // Only the media DATA column is asked for, which holds a file-system path for
            // media-store Uris.
            String[] proj = { MediaStore.Images.Media.DATA };
            query = resolver.query(srcUri, proj, null, null, null);
            // No cursor or no row means the Uri has no media path, and null is returned; any
            // exception also ends in null.
            if (query == null || !query.moveToFirst()) {
                return null;
            }
            int column_index = query.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            return query.getString(column_index);
        } catch (Exception e) {
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return null;
    }

    /**
     * 获取文件内容的摘要信息.
     * 
     * @param is 文件所对应的输入流
     * @return 文件内容的摘要信息
     */
    public static byte[] messageDigest(InputStream is) {
        // Reads the stream to its end in 8 KB chunks and returns the 16-byte MD5 digest. The
        // stream is not closed here; getFileHashname closes it afterward.
        MessageDigest mdTemp = null;
        byte[] bytes = null;
        byte[] md = null;
        int byteCount = 0;
        if (is == null) {
            return null;
        }
        try {
            mdTemp = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e("NoteDebug", "no MD5 algorithm , exception : " + e);
            return null;
        }
        bytes = new byte[8192];
        try {
            while ((byteCount = is.read(bytes)) > 0) {
                mdTemp.update(bytes, 0, byteCount);
            }
        } catch (IOException e) {
            Log.e("NoteDebug", "msgDigest read buffer error : " + e);
            return null;
        }
        md = mdTemp.digest();
        return md;
    }

    /**
     * 获取字节数组的摘要信息I.
     * 
     * @param buff 文件内容的字节数据
     * @return 摘要信息
     */
    public static byte[] messageDigest(byte[] buff) {
        if (buff == null) {
            return null;
        }
        // Wraps the array so both overloads share one digest loop; an empty array gives the MD5 of
        // no data.
        ByteArrayInputStream bais = new ByteArrayInputStream(buff);
        byte[] md = messageDigest(bais);
        try {
            bais.close();
        } catch (IOException e) {
            Log.e("NoteDebug", "close byteArrayInputStream error : " + e);
        }
        return md;
    }

    /**
     * 将摘要的字节数组转化为字符串.
     * 
     * @param mdByte 摘要的字节数组
     * @return 摘要的字符串
     */
    public static String mdByteToString(byte[] mdByte) {
        String mdString = "";
        int temp = 0;
        if (mdByte != null) {
            for (int i = 0; i < mdByte.length; i++) {
                // Masking turns the signed byte into 0..255, so the byte -1 prints as "ff" instead
                // of a sign-extended value. A 16-byte MD5 gives 32 hex characters.
                temp = mdByte[i] & 0xff;
                mdString = mdString + String.format("%02x", temp);
            }
    		Log.d("NoteDebug","mdString="+mdString);
            return mdString;
        }
        // A null digest gives an empty string, never null.
        return "";
    }
    
    /**
     * 根据文件存储路径获取文件的标志名.
     * 
     * @param filePathString 文件存储路径
     * @param fileType 文件类型
     * @return 文件标志名
     */
    public static String getFileHashname(String filePathString, String fileType) {
        // Names a file by its content: the hex MD5 plus the given suffix, for example 32 hex
        // characters followed by ".jpg". Identical files thus get the same name. Null comes back
        // when the file cannot be opened or hashed.
        String filePathIdentifier = null;
        FileInputStream fis = getFileData(filePathString);
        if (fis != null) {
            byte[] md = messageDigest(fis);
            try {
                fis.close();
            } catch (IOException e) {
                Log.e("NoteDebug", "close file " + filePathString + " exception : " + e);
            }
            if (md != null) {
                filePathIdentifier = mdByteToString(md) + fileType;
            }
        }
        return filePathIdentifier;
    }
    
    /**
     * 根据文件名创建文件.
     * 
     * @param fileName 文件名
     * @return 创建后对应的File对象
     */
    public static File createFile(String fileName) {
        // Walks up from the parent until an existing folder is found, queuing each missing folder
        // at the front, so they are created from the top down. With base/u1/Resource/a.jpg where
        // only base exists, the queue becomes u1 then Resource.
        File myCaptureFile = new File(fileName);
        LinkedList<File> dirQueue = new LinkedList<File>();
        File pathDir = myCaptureFile.getParentFile();
        while (!pathDir.exists()) {
        	dirQueue.add(0, pathDir);
        	pathDir = pathDir.getParentFile();
        }
        for (int i = 0; i < dirQueue.size(); i++) {
        	String dirPath = dirQueue.get(i).getPath();
            String dirName = dirQueue.get(i).getName();
        	dirQueue.get(i).mkdir();
            // Only folders named like the storage subfolders and lying under the app base path get
            // a .nomedia marker. startsWith also matches per-account paths, so these folders stay
            // hidden from the Android media scanner.
            if (dirPath.startsWith(NoteApp.getInstance().getPhoneStoragePath())
            		&& (dirName.equals("Resource")
            				|| dirName.equals("Content")
            				|| dirName.equals("Wallpapers")
            				|| dirName.equals("location")
            				|| dirName.equals("temp"))) {
            	File nomediaFile = new File(dirQueue.get(i).getPath() + "/.nomedia");
            	try {
					nomediaFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        }
        // An existing file is deleted first, so every caller starts from an empty file and any old
        // content is lost.
        if (myCaptureFile.exists()) {
        	myCaptureFile.delete();
        }
        try {
            Log.d(TAG, "in createFile(), " + " parent exist = "
            			+ myCaptureFile.getParentFile().exists()
            			+ ", fileName = " + fileName);
            myCaptureFile.createNewFile();
        } catch (IOException e) {
            Log.e("NoteDebug", "create file " + fileName + " error : " + e.toString());
            // Null signals that the file could not be created; callers such as copyFileData and
            // renameTo check for it.
            myCaptureFile = null;
        }
        return myCaptureFile;
    }
    
    /**
     * 获取文件大小，单位为字符串.
     * 
     * @param file
     * @return 文件大小的字符串
     */
    public static String getFileSizeString(File file) {
		// Shows the size in the unit chosen by convertFileSize, such as "1.50K".
		String fileSizelong = convertFileSize(getFileSize(file));
		Log.d("AttachmentListActivity", "fileSizeString="+fileSizelong);
		
    	return fileSizelong;
    }
    
    /**
     * 获取文件大小，单位为字节.
     * 
     * @param file 文件
     * @return 文件大小（B）
     */
    public static long getFileSize(File file) {
    	// A missing file reports 0 bytes, and an open or read error also leaves 0.
    	long fileSize = 0;
    	if (file.exists()) {
        	FileInputStream fis = null;
    		try {
    			fis = new FileInputStream(file);
    			// The size comes from available() on a fresh stream rather than from
    			// File.length(), and the result is a long that can reach the G range of
    			// convertFileSize.
    			fileSize = fis.available();
    			fis.close();
    		} catch (FileNotFoundException e) {
    			Log.e(TAG, "FileNotFoundException");
    		} catch (IOException e) {
    			Log.e(TAG, "IOException = " + e);
			}
    		Log.d(TAG, "getFileSize()=" + fileSize);
    	}
    	return fileSize;
    }
    

    
    /**
     * 将文件大小由整数转换为字符串.
     * 
     * @param fileSize 文件大小（B）
     * @return 文件大小字符串
     */
    public static String convertFileSize(long fileSize) {
        String fileSizeString = "";
        Log.d("NoteDebug", "convertFileSize fileSize=" + fileSize);
        // The formatter comes from the default locale, so the decimal separator may be a comma.
        // convertStringToSize undoes that before parsing.
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        df.applyPattern("0.00");
    	// The unit is chosen by thresholds of 1024, 1024², and 1024³. For example, 1536 bytes
    	// gives 1536/1024 = 1.5, shown as "1.50K", and 500 gives "500.00B".
    	if (fileSize < 1024) {
			fileSizeString = df.format((double) fileSize) + "B";
		} else if (fileSize < 1048576) {
            fileSizeString = df.format((double) fileSize / 1024) + "K";
		} else if (fileSize < 1073741824) {
            fileSizeString = df.format((double) fileSize / 1048576) + "M";
		} else {
            fileSizeString = df.format((double) fileSize / 1073741824) + "G";
		}
    	Log.d(TAG, "fileSizeString=" + fileSizeString);
    	return fileSizeString;
    }
    
    /**
     * 将字符串转换为文件大小.(单位：字节)
     * 
     * @param sizeString 文件大小字符串
     * @return 文件大小（B）
     */
    public static int convertStringToSize(String sizeString) {
        float fSize = 0;
        int size  = 0;
        
        Log.d("NoteDebug", "convertStringToSize sizeString=" + sizeString);
        // A null, empty, or single-character string has no number in front of its unit letter, so
        // it counts as 0.
        if (sizeString == null || sizeString.equals("") || sizeString.length() == 1) {
            return size;
        }
        // convertFileSize writes the device locale's decimal separator, which may be a comma
        fSize = Float.valueOf(sizeString.substring(0, sizeString.length() - 1).replace(',', '.'));
    	Log.d("NoteDebug", "convertStringToSize fSize=" + fSize);
    	// The last character picks the multiplier. For example, "1.50K" gives 1.5 × 1024 = 1536,
    	// and "2.00M" gives 2,097,152. Any other last letter leaves the size at 0, and the int
    	// cast truncates fractions.
    	if (sizeString.endsWith("B")) {
    		size = (int)fSize;
		} else if (sizeString.endsWith("K")) {
            size = (int)(fSize * 1024);
		} else if (sizeString.endsWith("M")) {
            size = (int)(fSize * 1048576);
		} else if (sizeString.endsWith("G")) {
			size = (int)(fSize * 1073741824);
		}
		Log.d("NoteDebug", "size=" + size);
	    return size;
    }
    
    /**
     * 获取指定文件的Mime类型.
     * 
     * @param file 文件
     * @return Mime类型
     */
    public static String getMIMEType(File file) {
    	String type = null;
		MimeTypeMap mMimeTypeMap = MimeTypeMap.getSingleton();
		// The extension is taken from the path and lower-cased, because the MimeTypeMap lookup is
		// case-sensitive.
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).getPath());
		extension = extension.toLowerCase();
		// flv and mkv get fixed types here; every other extension goes to MimeTypeMap, which
		// returns null when it does not know the extension.
		if ("flv".equals(extension)) {
		    type = "video/x-flv";
		} else if ("mkv".equals(extension)) {
		    type = "video/x-matroska";
		} else {
		    type = mMimeTypeMap.getMimeTypeFromExtension(extension);
		}
        return type;
    }
    
    /**
     * 根据文件名删除指定文件.
     * 
     * @param fileName
     */
    public static void deleteFile(String fileName) {
		// fileName is relative to the current account's resource folder, not an absolute path.
		File resourcefile = new File(FileUtils.getResourceStoragePath(), fileName);
		if (resourcefile != null && resourcefile.exists()) {
			resourcefile.delete();
		}
    }
    
    /**
     * 根据文件名打开指定文件.
     * 
     * @param mContext 上下文环境
     * @param fileName 文件名
     */
    public static void viewFile(Context mContext, String fileName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        File file = new File(FileUtils.getResourceStoragePath(), fileName);
        String type = FileUtils.getMIMEType(file);
        Log.d("NoteDebug", "onClick fileName= " + fileName + ", type= " + type);
        // A null or wildcard type means no specific viewer can be chosen, so the user gets a toast
        // instead of a chooser.
        if (type == null || "*/*".equals(type)) {
            Toast.makeText(mContext, R.string.file_open_failed, Toast.LENGTH_SHORT).show();
        } else {
            // The file is shared through a Uri from NoteFileProvider, and the flag lets the
            // receiving app read it. The catch covers the case where no app can handle the intent.
            intent.setDataAndType(NoteFileProvider.getUri(file), type);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
            	mContext.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(mContext, R.string.file_open_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * 获取图片旋转角度值.
     * 
     * @param path 图片路径
     * @return 图片旋转的角度值
     */
    private static int getOrientationFromPath(String path) {
    	// Returns 0, 90, 180, or 270. Any file whose extension does not map to JPEG or PNG, an
    	// unreadable EXIF block, and any other orientation value, mirrored ones included, all give
    	// 0.
    	int retAngle = 0; // non-negative orientation
    	final MimeTypeMap mMimeTypeMap = MimeTypeMap.getSingleton();
    	final String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).getPath());
    	final String contentType = mMimeTypeMap.getMimeTypeFromExtension(extension);
    	if ((contentType == null) || !(contentType.equals("image/jpeg") || contentType.equals("image/jpg") || contentType.equals("image/png"))) {
    	    return retAngle;
    	}
    	ExifInterface exif = null;

    	try {
    	    exif = new ExifInterface(path);
    	    if (exif == null) {
    	    	return retAngle;
    	    }
    	} catch (IOException ex) {
    		ex.printStackTrace();
    		return retAngle;
    	}
    	int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
    	if (orientation == ExifInterface.ORIENTATION_ROTATE_90 
    			|| orientation == ExifInterface.ORIENTATION_ROTATE_180 
    			|| orientation == ExifInterface.ORIENTATION_ROTATE_270) {
    		Log.v(TAG, "getOrientationFromPath... content type =" + contentType + "  path =" + path + "  orientation =" + orientation);
    		switch (orientation) {
    		case ExifInterface.ORIENTATION_ROTATE_90:
    			retAngle = 90;
    			break;
    		case ExifInterface.ORIENTATION_ROTATE_180:
    			retAngle = 180;
    			break;
    		case ExifInterface.ORIENTATION_ROTATE_270:
    			retAngle = 270;
    			break;
    		default:
    			retAngle = 0;
    			break;
    		}
    	}
    	return retAngle;
    }
    
    /**
     * 根据文件路径创建缩略图.
     * 
     * @param file 文件
     * @param filePathString 文件路径
     * @return 缩略图文件
     */
    public static File createThumbnailFile(File file, String filePathString) {
        // Decodes, downscales, and rotates the image, then writes it to filePathString through
        // storeBitmap, so the thumbnail is PNG-encoded. Returns null when decoding fails.
        Bitmap home2 = decodeFileToThumbnailBitmap(file); // decode from filesystem.
        File thumbnailFile = null;
        if (home2 != null) {
            thumbnailFile = storeBitmap(home2, filePathString); 
            // The decoded bitmap is recycled right after it is stored, because it is not needed
            // anymore.
            home2.recycle();
        }
        return thumbnailFile;
    }
    
    /**
     * 将文件解析为缩略图的Bitmap图.
     * 
     * @param file 文件
     * @return 文件解析后的Bitmap对象
     */
    private static Bitmap decodeFileToThumbnailBitmap(File file) {
    	Bitmap rtnBitmap = null;
    	if (file == null) {
    	    return rtnBitmap;
    	}
    	if (!file.exists()) {
    	    return rtnBitmap;
    	}
    	// Get size of image
    	final BitmapFactory.Options oriOps = new BitmapFactory.Options();
    	// The first pass reads only the dimensions, with no pixel memory, to plan the real decode.
    	oriOps.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(file.getPath(), oriOps);
    	final int nativeWidth = oriOps.outWidth;
    	final int nativeHeight = oriOps.outHeight;

    	float scale = 1.0f;
    	float wTarget, hTarget;
    	final BitmapFactory.Options opts = new BitmapFactory.Options();
    	// The width limit is the screen width and the height limit is twice the screen height.
    	final int	maxWidth = NoteApp.getInstance().getScreenWidth(), // adjusted picture width
    				maxHeight = NoteApp.getInstance().getScreenHeight() * 2; // adjusted picture height
    	if (nativeWidth <= maxWidth && nativeHeight <= maxHeight) {
    	    // Don't have to scale or sample the image
    	    wTarget = nativeWidth;
    	    hTarget = nativeHeight;
    	    opts.inSampleSize = 1;
    	} else {
    		// Width takes precedence: an image too wide is fitted by width even if it is also too
    		// tall. On a 1080×1920 screen, a 4000×3000 photo gives scale 4000/1080 ≈ 3.70, a
    		// 1080×810 target, and inSampleSize ceil(3.70) = 4.
    		if (nativeWidth > maxWidth) {
    			scale = (float) nativeWidth / maxWidth;
    			wTarget = maxWidth;
    			hTarget = nativeHeight / scale;
    		} else {
    			scale = (float) nativeHeight / maxHeight;
    			hTarget = maxHeight;
    			wTarget = nativeWidth / scale;
    		}
    	    // Sampling only shrinks by a whole factor, so the exact target size is reached by
    	    // redrawing below.
    	    opts.inSampleSize = scale > 1 ? (int) Math.ceil(scale) : 1;
    	}
    	rtnBitmap = BitmapFactory.decodeFile(file.getPath(), opts);
    	if (rtnBitmap == null) {
    	    return rtnBitmap;
    	}
    	Bitmap rtnBitmapToDecode = rtnBitmap;
    	// The sampled bitmap is drawn stretched onto a new bitmap of exactly the target size, and
    	// the sampled one is then recycled.
    	if (opts.inSampleSize > 1 || scale > 1.0f) {
    	    // scale
    	    try {
    	    	rtnBitmapToDecode = Bitmap.createBitmap(Math.round(wTarget), Math.round(hTarget), Bitmap.Config.ARGB_8888);
    	    } catch (OutOfMemoryError e) {
    	    	// On out of memory, null is returned, and rtnBitmap, which is not recycled here,
    	    	// is left for the garbage collector.
    	    	if (rtnBitmapToDecode != null) rtnBitmapToDecode.recycle();
    	    	return null;
    	    }
    	    final Canvas can = new Canvas(rtnBitmapToDecode);
    	    can.drawBitmap(rtnBitmap, new Rect(0, 0, rtnBitmap.getWidth(), rtnBitmap.getHeight()), new Rect(0, 0, Math.round(wTarget), Math.round(hTarget)), null);
    	    rtnBitmap.recycle();
    	}
    	// rotation may be needed to adjust the bitmap
		final int angle = getOrientationFromPath(file.getAbsolutePath());
		Log.d(TAG, "image orientation = " + angle);
		// The sized bitmap is rotated by the EXIF angle so the thumbnail shows upright. A 90 or
		// 270 degree turn swaps width and height.
		if (angle != 0) {
			final Matrix matrix = new Matrix();
			matrix.postScale(1, 1);
			matrix.setRotate(angle);
			rtnBitmap = Bitmap.createBitmap(rtnBitmapToDecode, 0, 0, rtnBitmapToDecode.getWidth(), rtnBitmapToDecode.getHeight(), matrix, true);
			rtnBitmapToDecode.recycle();
		} else {
		    rtnBitmap = rtnBitmapToDecode;
		}
    	return rtnBitmap;
    }
    
    /**
     * 创建视频的缩略图，并保存到本地.
     * 
     * @param context 上下文环境
     * @param videoFilePath 视频文件路径
     * @param videoThumbnailFilePath 保存缩略图路径
     */
    public static void getVideoThumbnail(Context context, String videoFilePath, String videoThumbnailFilePath) {
    	// The thumbnail width is the screen width minus the note picture padding, so it fits the
    	// note layout.
    	int maxWidth = NoteApp.getInstance().getScreenWidth() - ResourceUtils.NOTE_PICTURE_PAD_LEFT - ResourceUtils.NOTE_PICTURE_PAD_RIGHT;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        Bitmap newBitmap = null;
        Bitmap playButton = null;
        
        try {
            retriever.setDataSource(videoFilePath);
            // Takes the sync frame nearest time 0 and scales it to maxWidth while keeping the
            // aspect ratio with integer math. For example, a 1920×1080 frame at maxWidth 1000
            // gives height 1080×1000/1920 = 562.
            bitmap = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            newBitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, bitmap.getHeight()*maxWidth/bitmap.getWidth(), false);
            
            Canvas canvas = new Canvas(newBitmap);
            playButton = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_play);
            Paint thumbPaint = new Paint();  
            thumbPaint.setDither(true);
            thumbPaint.setFilterBitmap(true);
            // The play icon is drawn centered on the frame by subtracting its size from the canvas
            // size and halving the result.
            canvas.drawBitmap(playButton, 
    		        (canvas.getWidth() - playButton.getWidth()) / 2, 
    		        (canvas.getHeight() - playButton.getHeight()) / 2, 
    		        thumbPaint);
            
            // The name is relative to the resource folder of the current account.
            storeBitmap(newBitmap, FileUtils.getResourceStoragePath() + videoThumbnailFilePath);
        } catch(IllegalArgumentException e)  {
        	Log.e("NoteDebug", "IllegalArgumentException :" + e);   
        } catch(RuntimeException e) {
        	Log.e("NoteDebug", "RuntimeException");
        } finally {
        	// All three bitmaps and the retriever are released whether or not storing succeeded;
        	// the stored file is already on disk by then.
        	if (bitmap != null) bitmap.recycle();
        	if (newBitmap != null) newBitmap.recycle();
        	if (playButton != null) playButton.recycle();
            try {
            	retriever.release();
            } catch(Exception e) {
                Log.d("NoteDebug", "release RuntimeException :" + e);   
	    	}
        }
    }
    
    /**
     * 删除指定文件夹中的所有文件.
     * 
     * @param sdPath 文件夹路径
     */
    public static void deleteDirectoryFiles(String sdPath) {  
    	// Deletes only the direct children. A subfolder that still holds files stays, because
    	// File.delete fails on a non-empty directory.
    	File dirFile = new File(sdPath);
        if (!dirFile.exists()) {  
            return;
        }  
        File[] files = dirFile.listFiles();
        
        if (files != null) {
            for (int i = 0; i < files.length; i++) {  
                files[i].delete();
            }
        }
    }
    
    public static boolean renameTo(String srcFilePath, String dstFilePath) {
    	boolean isRename = false;
        if (srcFilePath != null) {
        	File srcFile = new File(srcFilePath);
        	if (srcFile.exists()) {
            	// createFile makes the destination's parent folders; deleting the empty file it
            	// leaves behind frees the name for renameTo. A missing source gives false without
            	// touching the destination.
            	File dstFile = createFile(dstFilePath);
            	if (dstFile != null && dstFile.exists()) {
            		dstFile.delete();
            	} else {
            		return false;
            	}
            	// File.renameTo can fail, for example across file systems, and that failure is
            	// returned as false.
            	isRename = new File(srcFilePath).renameTo(dstFile);
        	}
        }
        return isRename;
    }
    
    /**
     * Removes children depth-first, so each directory is empty by the time its own delete runs; a
     * plain file is deleted at the first check and again at the end, which has no effect.
     */
    public static void deleteDirectory(File mFile){
        if(mFile.exists()){
            if(mFile.isFile()){
                mFile.delete();
            }else if(mFile.isDirectory()){
                File files[] = mFile.listFiles();
                if (files != null) {
                    for(int i=0;i<files.length;i++){
                    	deleteDirectory(files[i]);
                    }
                }
            }
            mFile.delete();
        }
    }
    
    /**
     * 清除掉所有非法生成的多余文件.
     * 
     * @param dirPath 待清楚的目录
     * @param realFileList 实际需保存的文件列表
     */
    public static void clearDustFile(String dirPath, List<String> realFileList) {
    	File fileSrc = new File(dirPath);
    	if (fileSrc.exists()) {
        	File[] files = new File(dirPath).listFiles();
        	if (files != null && files.length != 0) {
        		List<File> delList = new ArrayList<File>();
                for (File shouldDeleteFile : files) {
                	boolean flag = false;
                	// A file is kept if its name equals a listed name or contains any listed
                	// string. So the listed name "abc" also keeps "abc_thumb.jpg", while a null or
                	// empty list deletes every entry in the folder.
                	if (realFileList != null && realFileList.size() > 0) {
                		if (realFileList.contains(shouldDeleteFile.getName())) {
                			continue;
                		}
                		for (String string : realFileList) {
                			if (string != null) {
                				if (shouldDeleteFile.getName().contains(string)) {
                					flag = true;
                					break;
                				}
							}
                		}
                	}
                	if (!flag) {
                		delList.add(shouldDeleteFile);
                	}
                }
	        	// Deletion happens after the scan, so the folder listing is not changed while it
	        	// is being read.
	        	for (File file : delList) {
	        		Log.d(TAG, "in clearDustFile(), delete file : " + file.getAbsolutePath());
	        		file.delete();
	        	}
        	} else {
    			Log.d(TAG, "in clearDustFile(), files null, when dir = " + dirPath);
        	}
    	}
    }
}
