/*
 * Content provider that serves app files through content URIs whose path is the file's absolute
 * path. getUri builds such a URI, and openFile, getType and query resolve it back to a file.
 * getFile accepts only files that resolve inside the parent of the app's external files folder.
 * Insert, delete and update are not supported.
 */
package zte.com.cn.cloudnotepad.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 把应用目录下的文件以 content:// 地址交给其他应用读写 (API 24 起不能再用 file://)
 */
public class NoteFileProvider extends ContentProvider {
    public static final String AUTHORITY = "zte.com.cn.cloudnotepad.files";

    public static Uri getUri(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).path(file.getAbsolutePath()).build();
    }

    private File getFile(Uri uri) throws FileNotFoundException {
        File file = new File(uri.getPath());
        Context context = getContext();
        String base;
        try {
            // Canonical paths resolve .. and symbolic links before the prefix check, so a path
            // such as base/../other cannot pass it.
            file = file.getCanonicalFile();
            // The separator is appended so that a sibling folder sharing the name prefix, such as
            // .../pkg2 against a base of .../pkg/, does not match.
            base = context.getExternalFilesDir(null).getParentFile().getCanonicalPath() + File.separator;
        } catch (IOException e) {
            throw new FileNotFoundException(uri.toString());
        }
        if (!file.getPath().startsWith(base)) {
            throw new FileNotFoundException(uri.toString());
        }
        return file;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        return type == null ? "application/octet-stream" : type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The projection is ignored, and the cursor always has the display name and size columns.
        // It stays empty when the file is missing or lies outside the allowed folder.
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        try {
            File file = getFile(uri);
            cursor.addRow(new Object[] { file.getName(), file.length() });
        } catch (FileNotFoundException e) {
            return cursor;
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
