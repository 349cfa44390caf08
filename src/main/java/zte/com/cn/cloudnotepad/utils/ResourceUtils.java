/*
 * Builds icons, wallpapers, attachment views and exported renderings of a note, and hands the
 * exported files to share or save activities. For image and PDF export, initExportImage parses the
 * note content through ControlsUtils into two parallel lists: control records and one bitmap per
 * control, plus a trailing logo and date and an optional map. It returns their total height, and
 * createExportBitmap then paints the lists top to bottom on one white canvas. RTF export takes a
 * separate path: createExportRtfParas turns each control into an RTF paragraph. All methods are
 * static, and several resolve resources through the NoteApp singleton, so the application object
 * must exist before this class is first used.
 */
package zte.com.cn.cloudnotepad.utils;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tutego.jrtf.RtfPara;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotesData.NOTES_DATA;
import zte.com.cn.cloudnotepad.ui.CreateNewNoteActivity;
import zte.com.cn.cloudnotepad.utils.ControlsUtils.CONTROL_DATA;

/**
 * The static field initializers call getRes(), which reads NoteApp.getInstance(), so loading this
 * class before the application instance is set would fail during class initialization.
 */
public class ResourceUtils {
    private static final String TAG = "ResourceUtils";

    /**
     * A raw pixel gap, not scaled by screen density, added below each text, video or picture block
     * in the export image and counted in the same way by initExportImage.
     */
    public static final int NOTE_OBJECT_PAD_VERTICAL = 10;
    /**
     * Horizontal inset taken from a dimension resource. The export code uses it for the attachment
     * icon's left edge, the map width limit (width − 4 × pad) and the widths of the text boxes.
     */
    public static final int NOTE_OBJECT_PAD_HORIZONTAL = getRes().getDimensionPixelSize(
            R.dimen.note_object_pad_horizontal);
    public static final int NOTE_MINI_EDIT_PAD_HORIZONTAL = getRes().getDimensionPixelSize(
            R.dimen.note_mini_edit_pad_horizontal);
    public static final int NOTE_PICTURE_PAD_LEFT = getRes().getDimensionPixelSize(
            R.dimen.note_picture_pad_left);
    public static final int NOTE_PICTURE_PAD_RIGHT = getRes().getDimensionPixelSize(
            R.dimen.note_picture_pad_right);
    public static final int NOTE_PICTURE_PAD_VERTICAL = getRes().getDimensionPixelSize(
            R.dimen.note_picture_pad_vertical);
    public static final int NOTE_MINI_EDIT_FONT_SIZE = 36;
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes.
     */
    public static final int NOTE_MAX_RESOURCE_SIZE = 50 * 1024 * 1024;

    /**
     * Index 0 is plain white and indices 1–6 are the note colours. setWallpaper reads a one-digit
     * setting string as an index into this array.
     */
    public static final int[] Wallpaper_ResIds = { R.color.white, R.color.note_color_1,
            R.color.note_color_2, R.color.note_color_3, R.color.note_color_4, R.color.note_color_5,
            R.color.note_color_6 };

    /**
     * Holds the same six colours without white, so Predefined_Wallpaper_ResIds[i] is the same
     * resource as Wallpaper_ResIds[i + 1].
     */
    public static final int[] Predefined_Wallpaper_ResIds = { R.color.note_color_1, R.color.note_color_2,
            R.color.note_color_3, R.color.note_color_4, R.color.note_color_5, R.color.note_color_6 };
    
    /**
     * Reads resources from the application object rather than from an Activity, which is why it
     * can run during static initialization.
     */
    private static Resources getRes() {
        return NoteApp.getInstance().getResources();
    }

    /**
     * Keys are lower-case and include the leading dot, because getBitmapListIcon lower-cases the
     * suffix from the last '.' before the lookup. Several keys share one drawable, for example
     * .doc and .docx.
     */
    public static final HashMap<String, Integer> SuffixMap = new HashMap<String, Integer>();

    static {
        SuffixMap.put(".txt", R.drawable.mimetype_text_txt);
        SuffixMap.put(".amr", R.drawable.mimetype_sound_amr);
        SuffixMap.put(".mp3", R.drawable.mimetype_sound_mp3);
        SuffixMap.put(".3ga", R.drawable.mimetype_sound_3ga);
        SuffixMap.put(".3gpp", R.drawable.mimetype_sound_3gpp);
        SuffixMap.put(".aac", R.drawable.mimetype_sound_aac);
        SuffixMap.put(".flac", R.drawable.mimetype_sound_flac);
        SuffixMap.put(".imy", R.drawable.mimetype_sound_imy);
        SuffixMap.put(".m4a", R.drawable.mimetype_sound_m4a);
        SuffixMap.put(".mid", R.drawable.mimetype_sound_mid);
        SuffixMap.put(".midi", R.drawable.mimetype_sound_midi);
        SuffixMap.put(".mogg", R.drawable.mimetype_sound_mogg);
        SuffixMap.put(".ogg", R.drawable.mimetype_sound_ogg);
        SuffixMap.put(".mp4a", R.drawable.mimetype_sound_mp4a);
        SuffixMap.put(".mpeg", R.drawable.mimetype_sound_mpeg);
        SuffixMap.put(".mxmf", R.drawable.mimetype_sound_mxmf);
        SuffixMap.put(".ota", R.drawable.mimetype_sound_ota);
        SuffixMap.put(".qcp", R.drawable.mimetype_sound_qcp);
        SuffixMap.put(".rtttl", R.drawable.mimetype_sound_rtttl);
        SuffixMap.put(".rtx", R.drawable.mimetype_sound_rtx);
        SuffixMap.put(".wav", R.drawable.mimetype_sound_wav);
        SuffixMap.put(".wma", R.drawable.mimetype_sound_wma);
        SuffixMap.put(".xmf", R.drawable.mimetype_sound_xmf);
        SuffixMap.put(".3g2", R.drawable.mimetype_video_3g2);
        SuffixMap.put(".3gp", R.drawable.mimetype_video_3gp);
        SuffixMap.put(".avi", R.drawable.mimetype_video_avi);
        SuffixMap.put(".m4v", R.drawable.mimetype_video_m4v);
        SuffixMap.put(".mov", R.drawable.mimetype_video_mov);
        SuffixMap.put(".mp4", R.drawable.mimetype_video_mp4);
        SuffixMap.put(".mpg", R.drawable.mimetype_video_mpg);
        SuffixMap.put(".rmvb", R.drawable.mimetype_video_rmvb);
        SuffixMap.put(".webm", R.drawable.mimetype_video_webm);
        SuffixMap.put(".wmv", R.drawable.mimetype_video_wmv);
        SuffixMap.put(".apk", R.drawable.mimetype_app_apk);
        SuffixMap.put(".pdf", R.drawable.mimetype_office_pdf);
        SuffixMap.put(".doc", R.drawable.mimetype_office_doc);
        SuffixMap.put(".docx", R.drawable.mimetype_office_doc);
        SuffixMap.put(".xls", R.drawable.mimetype_office_xls);
        SuffixMap.put(".xlsx", R.drawable.mimetype_office_xls);
        SuffixMap.put(".ppt", R.drawable.mimetype_office_ppt);
        SuffixMap.put(".pptx", R.drawable.mimetype_office_ppt);
    }

    /**
     * Unlike getBitmapListIcon, this method has no suffix lookup: any name that is not "record"
     * and not a picture gets the generic file icon. A null name also ends with the generic icon,
     * through the final fallback.
     */
    public static Drawable getDrawableListIcon(Context mContext, String path, String name) {
        Drawable draw = null;

        if (name != null) {
            if (name.equals("record")) {
                Log.d(TAG, "record");
                draw = mContext.getResources().getDrawable(R.drawable.btn_voice_play);
            } else if (isPicture(name)) {
                if (path != null) {
                    // Returns null when the file is missing, which the check below turns into the
                    // generic icon.
                    draw = getDrawableFromFileContent(mContext, path, name);
                } else {
                    draw = mContext.getResources().getDrawable(R.drawable.icon_list_file);
                }
            } else {
                draw = mContext.getResources().getDrawable(R.drawable.icon_list_file);
            }
        }

        // This covers both a null name and a picture whose file was not found, so the caller never
        // receives null.
        if (draw == null) {
            draw = mContext.getResources().getDrawable(R.drawable.icon_list_file);
        }
        return draw;
    }

    /**
     * The name decides the source of the bitmap. "record" gives the voice icon, a picture name
     * gives the decoded file, and any other name gives the icon mapped from its suffix. Every miss
     * falls through to the plain-text mimetype icon, so the result is never null unless the
     * resource decode itself fails.
     */
    public static Bitmap getBitmapListIcon(Context mContext, String path, String name) {
        Bitmap bitmap = null;
        if (name != null) {
            if (name.equals("record")) {
                bitmap = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.btn_voice_play);
            } else if (isPicture(name)) {
                if (path != null) {
                    File file = new File(path, name);
                    if (file.exists()) {
                        // If the picture cannot be decoded, getBitmapFromFile returns the JPEG
                        // placeholder, not null, so the ascii fallback below is used only when the
                        // file does not exist.
                        bitmap = getBitmapFromFile(mContext, file);
                    } 
                }
            } else {
                // The suffix runs from the last dot, so "Report.Final.DOCX" gives ".docx" after
                // lower-casing and maps to the doc icon. A name with no dot, or with an unknown
                // suffix, falls back to the ascii icon.
                int index = name.lastIndexOf('.');
                if (index != -1) {
                    String suffix = name.substring(index);
                    suffix = suffix.toLowerCase();
                    Object obj = SuffixMap.get(suffix);
                    if (obj != null) {
                        bitmap = BitmapFactory.decodeResource(mContext.getResources(),
                                ((Integer) obj).intValue());
                    }
                }
            }
        }
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.mimetype_ascii);
        }
        return bitmap;
    }

    /**
     * The match is case-insensitive, so "IMG.JPG" counts as a picture. A null name throws, because
     * toLowerCase is called before any check.
     */
    public static boolean isPicture(String name) {
        String temp = name.toLowerCase();
        if (temp.endsWith(".jpg") || temp.endsWith(".png") || temp.endsWith(".bmp")
                || temp.endsWith(".wbmp") || temp.endsWith(".gif") || temp.endsWith(".jpeg")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null only when the file does not exist. A file that exists but cannot be decoded
     * still yields the placeholder image from getBitmapFromFile.
     */
    public static Drawable getDrawableFromFileContent(Context context, String path, String filename) {
        Drawable d = null;
        File f = new File(path, filename);
        if (f.exists()) {
            Bitmap bmp = getBitmapFromFile(context, f);
            if (bmp == null) {
                d = null;
            } else {
                d = new BitmapDrawable(context.getResources(), bmp);
            }
        }
        return d;
    }

    public static Drawable getContentDrawable(Context mContext, String path, String name) {
        Drawable draw = null;
        draw = getDrawableFromFileContent(mContext, path, name);
        return draw;
    }

    /**
     * Never returns the caller's failure as null. Whether the stream cannot be opened, the decode
     * returns null, or the decode throws (including OutOfMemoryError, because Throwable is
     * caught), the finally block replaces the result with the JPEG mimetype icon.
     */
    public static Bitmap getBitmapFromFile(Context context, File file) {
        Bitmap bm = null;
        FileInputStream fs = null;

        // Starts as true so that the placeholder is used if the file cannot be opened at all. Only
        // a non-null decode clears it.
        boolean bDefaultPic = true;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inPurgeable and inInputShareable let the platform drop and re-decode the pixel data
        // under memory pressure, on the platform versions that honour these flags.
        opts.inDither = false;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        try {
            fs = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            if (fs != null) {
                try {
                    bm = BitmapFactory.decodeStream(fs, null, opts);
                    bDefaultPic = (bm == null);
                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }
        } finally {
            // The stream is closed before the placeholder is decoded, so a failed close, which is
            // only logged, does not stop the fallback.
            if (fs != null) {
                try {
                    fs.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bDefaultPic) {
                bm = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.mimetype_img_jpg);
            }
        }

        return bm;
    }

    /**
     * The setting string picks the source. A one-character string is a colour index, for example
     * "3" → Wallpaper_ResIds[3] = note_color_3, and "0" or a digit outside 1..length gives white.
     * A longer string is a file name under the wallpaper storage path, and null or empty gives
     * white. Any Throwable, such as NumberFormatException for a non-digit character, is caught,
     * and the method then returns null.
     */
    public static Drawable setWallpaper(Context mContext, String set) {
        Drawable drawable = null;
        try {
            if (set != null && !"".equals(set)) {
                if (set.length() < 2) {
                    int picid = Integer.valueOf(set).intValue();
                    if (picid >= 1 && picid <= Wallpaper_ResIds.length) {
                        drawable = mContext.getResources().getDrawable(Wallpaper_ResIds[picid]);
                    } else {
                        drawable = mContext.getResources().getDrawable(android.R.color.white);
                    }
                } else {
                    // The setting is appended directly to the storage path, so the stored value is
                    // a bare file name, not a full path.
                    File file = new File(FileUtils.getWallPaperStoragePath() + set);
                    if (file.exists()) {
                        // decodeFile may return null for an unreadable image, and the drawable
                        // then wraps a null bitmap.
                        drawable = new BitmapDrawable(BitmapFactory.decodeFile(file.getPath()));
                    } else {
                        drawable = mContext.getResources().getDrawable(android.R.color.white);
                    }
                }
            } else {
                drawable = mContext.getResources().getDrawable(android.R.color.white);
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }

        return drawable;
    }

    /**
     * Height in pixels of the text row above the map area. It is added to the status bar and
     * action bar heights to find where the map starts on screen.
     */
    private static final int MAP_SHOT_TEXT_HEIGHT = getRes().getDimensionPixelSize(
            R.dimen.map_shot_text_height);
    /**
     * Height of the cropped screenshot strip. Its half, 150, is the margin used to keep the strip
     * centred on y without running past the map area.
     */
    private static final int MAP_SHOT_HEIGHT = 300;
    private static final int MAP_SHOT_X = 10;

    /**
     * Crops a full-width strip MAP_SHOT_HEIGHT tall from the window's drawing cache, centred on y
     * where possible. y is measured from the top of the map area, not from the screen top. The
     * activity must have an action bar, because its height is read directly.
     */
    public static Bitmap takeMapShot(Activity activity, int y) {
        Log.d(TAG, "y=" + y);
        View view = activity.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // The visible frame's top is the status bar height, since the decor view spans the whole
        // window.
        int statusBarHeight = frame.top;
        Log.d("TAG", "statusBarHeight=" + statusBarHeight);
        ActionBar mActionBar = activity.getActionBar();
        int actionBarHeight = mActionBar.getHeight();
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        int height = activity.getWindowManager().getDefaultDisplay().getHeight();
        // With, for example, a 50 px status bar, a 150 px action bar and a 60 px text row,
        // mapViewY is 260.
        int mapViewY = statusBarHeight + actionBarHeight + MAP_SHOT_TEXT_HEIGHT;
        Log.d(TAG, "mapViewY=" + mapViewY);
        Log.d(TAG, "height=" + height);
        int y3;
        // With height 1920 and mapViewY 260: y = 100 is below 150, so the strip starts at 260. y =
        // 1600 leaves 1920 − 260 − 1600 = 60 below, so the strip starts at 1920 − 300 = 1620. y =
        // 800 gives 800 − 150 + 260 = 910.
        if (0 <= y && y <= (height - mapViewY)) {
            if (y < MAP_SHOT_HEIGHT / 2) {
                Log.d(TAG, "(y-mapViewY)<MAP_SHOT_HEIGHT/2");
                y3 = mapViewY;
            } else if ((height - mapViewY - y) < MAP_SHOT_HEIGHT / 2) {
                Log.d(TAG, "(height-y)<MAP_SHOT_HEIGHT/2");
                y3 = height - MAP_SHOT_HEIGHT;
            } else {
                Log.d(TAG, "else");
                y3 = y - (MAP_SHOT_HEIGHT / 2) + mapViewY;
            }
        } else {
            // A y outside the map area centres the strip on the map area instead. With the numbers
            // above this gives (1660 / 2 + 260) − 150 = 940.
            y3 = ((height - mapViewY) / 2 + mapViewY) - MAP_SHOT_HEIGHT / 2;
        }
        Bitmap bp = bitmap;
        // The crop drops MAP_SHOT_X = 10 px on each side, so a 1080 px wide screen gives a 1060 ×
        // 300 bitmap. The source cache bitmap is recycled only after this copy exists.
        bitmap = Bitmap.createBitmap(bp, MAP_SHOT_X, y3, width - MAP_SHOT_X * 2, MAP_SHOT_HEIGHT);
        bp.recycle();
        view.destroyDrawingCache();
        return bitmap;
    }

    /**
     * 16% of the screen width, rounded, for example 1080 × 0.16 = 172.8 → 173. The context must be
     * an Activity, because it is cast to one to reach the window manager.
     */
    public static int getWallPaperThumbnailWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        Activity activity = ((Activity) context);
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.w(TAG, "wallpaper, metrics.widthPixels = " + metrics.widthPixels);
        return Math.round(metrics.widthPixels * 0.16f);
    }

    /**
     * 16% of the screen height, for example 1920 × 0.16 = 307.2 → 307. The same Activity cast
     * applies.
     */
    public static int getWallPaperThumbnailHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return Math.round(metrics.heightPixels * 0.16f);
    }

    /**
     * Records an attachment only when the file exists. It appends "<name|size>" to the first list
     * and the bare name to the second. A null or missing file leaves both lists untouched, and the
     * method returns "0".
     */
    public static String resolveAddedFile(File addedFile, String fileNameString,
            LinkedList<String> mFileNameList, LinkedList<String> mAddFileNameList) {
        String size = "0";
        if (addedFile != null && addedFile.exists()) {
            size = FileUtils.getFileSizeString(addedFile);
            mFileNameList.add("<" + fileNameString + "|" + size + ">");
            mAddFileNameList.add(fileNameString);
        }
        return size;
    }

    /**
     * Index −1 selects the note's title field. Any other index selects that child of
     * CreateNewNoteActivity's resource layout, so the context must be that activity whenever index
     * is not −1.
     */
    public static void setViewFocusState(Context context, int index, Boolean isLeft,
            boolean isVisible) {
        EditText view = null;
        Log.d(TAG, "isLeft=" + isLeft);
        if (index == -1) {
            view = (EditText) ((Activity) context).findViewById(R.id.title_EditText);
        } else {
            View resourceView = ((CreateNewNoteActivity) context).getResourceLayout()
                    .getChildAt(index);
            // A LinearLayout child holds a pair of edit texts told apart by tag, and isLeft picks
            // one. isLeft is a Boolean that is unboxed here, so it must not be null on this path.
            // A child of any other type leaves view null, and nothing happens.
            if (resourceView instanceof LinearLayout) {
                if (isLeft) {
                    view = (EditText) ((LinearLayout) resourceView)
                            .findViewWithTag("leftedittext");
                } else {
                    view = (EditText) ((LinearLayout) resourceView)
                            .findViewWithTag("rightedittext");
                }
            } else if (resourceView instanceof EditText) {
                view = (EditText) resourceView;
            }
        }

        if (view != null) {
            // Focusability is set first so that requestFocus can succeed even when the field was
            // not focusable.
            view.setFocusableInTouchMode(true);
            view.setFocusable(true);
            
            if (isVisible) {
                view.requestFocus();
            }
            
            if (isVisible) {
                // Because this block runs only when isVisible is true, the flag passed to
                // showSoftInput is always SHOW_IMPLICIT.
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, isVisible ? InputMethodManager.SHOW_IMPLICIT : 0);
            }
        }
    }

    /**
     * Simulates a tap at the view's top-left corner by sending a down event and then an up event,
     * which lets the EditText handle them as a click.
     */
    private static void dispatchClickEvent(EditText editText) {
        editText.dispatchTouchEvent(newMotionEvent(MotionEvent.ACTION_DOWN, 0, 0));
        editText.dispatchTouchEvent(newMotionEvent(MotionEvent.ACTION_UP, 0, 0));
    }

    private static MotionEvent newMotionEvent(int action, int x, int y) {
        // Both downTime and eventTime are 0, and the meta state is 0.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /**
     * Returns a view showing a file attachment's icon, name and size.
     */
    public static LinearLayout displayOtherAttachment(Activity activity, Drawable icon,
            String filenameString, String sizeString, String timeString) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Because the layout is inflated with a null parent, the layout_* attributes on its root
        // element are not applied until a caller adds it to a parent with its own parameters.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.file_in_note, null);

        ImageView OtherImage = (ImageView) layout.findViewById(R.id.file_icon);
        OtherImage.setImageDrawable(icon);
        TextView mOtherFileName = (TextView) layout.findViewById(R.id.file_name);
        mOtherFileName.setText(filenameString);
        TextView mOtherSize = (TextView) layout.findViewById(R.id.file_size);
        mOtherSize.setText(sizeString);

        return layout;
    }

    /**
     * Returns a view showing a recording attachment's icon, name and size.
     */
    public static LinearLayout displayRecordAttachment(Activity activity, Drawable icon,
            String filenameString, String sizeString, String timeString) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.sound_recorder_layout, null);

        ImageView OtherImage = (ImageView) layout.findViewById(R.id.recorder_icon);
        OtherImage.setImageDrawable(icon);
        TextView mOtherFileName = (TextView) layout.findViewById(R.id.recorder_name);
        mOtherFileName.setText(filenameString);
        TextView mOtherSize = (TextView) layout.findViewById(R.id.recorder_size);
        mOtherSize.setText(sizeString);

        return layout;
    }

    /**
     * Turns the note into RTF paragraphs in content order, followed by an optional map block. Any
     * exception along the way turns the result into null, which createExportRTF and createShareRTF
     * treat as failure. Text controls become text paragraphs, and every other control becomes an
     * image paragraph.
     */
    private static List<RtfPara> createExportRtfParas(Activity activity, NOTES_DATA noteData) {
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        Bitmap bit = null;
        ControlsUtils controlsUtils = new ControlsUtils();
        // ControlsUtils parses the stored note content into indexed control records. The type
        // string of each record ("text", "video", "record", "other" or a resource picture) decides
        // how it is exported.
        controlsUtils.setControls(noteData.content);
        int count = controlsUtils.getControlsSize();
        List<RtfPara> rtfparas = new LinkedList<RtfPara>();

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        try {
            for (int i = 0; i < count; i++) {
                CONTROL_DATA curr = controlsUtils.getControlData(i);
                if (curr.type.equals("text")) {
                    // Empty text controls produce no paragraph, so blank lines between attachments
                    // leave no trace.
                    if (!curr.content.equals("")) {
                        rtfparas.add(RtfUtils.makeRtfPara(curr.content, null));
                    }
                } else {
                    if (curr.type.equals("video")) {
                        bit = getBitmapListIcon(activity, FileUtils.getResourceStoragePath(),
                                curr.name); // video
                    } else if (curr.type.equals("record")) {
                        bit = getBitmapListIcon(activity, FileUtils.getResourceStoragePath(),
                                "record"); // sound
                    } else if (curr.type.equals("other")) {
                        // A passed-in null path means that "other" attachments never load file
                        // content and always get a suffix icon.
                        bit = getBitmapListIcon(activity, null, curr.content);
                    } else {
                        bit = getBitmapListIcon(activity, FileUtils.getResourceStoragePath(),
                                curr.content);
                    }

                    // Recordings and generic files are drawn as a full-width card: the attachment
                    // background, the icon, the name, the time and the size, on a white bitmap as
                    // tall as the background's intrinsic height.
                    if (curr.type.equals("record") || curr.type.equals("other")) {
                        Drawable background = activity.getResources().getDrawable(
                                R.drawable.attachment_bg);
                        Bitmap bitmap = Bitmap.createBitmap(width,
                                background.getIntrinsicHeight(), Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        Canvas canvas = new Canvas(bitmap);
                        drawOtherAttachment(activity, curr, bit, background, width, canvas, paint);
                        // The card bitmap is recycled right after makeRtfPara returns, so
                        // makeRtfPara must finish with the pixels before it returns.
                        rtfparas.add(RtfUtils.makeRtfPara(bitmap));
                        bitmap.recycle();
                    } else {
                        rtfparas.add(RtfUtils.makeRtfPara(bit));
                    }
                    bit.recycle();
                }
            }

            // The map image is first shrunk to at most width − 4 × pad and then laid on a
            // full-width canvas. With width 1080 and pad 20, a 1200 × 800 map becomes 1000 × 666,
            // then scale = 1.08 makes a 1080 × 719 canvas for drawLocation.
            if (noteData.map != null && !noteData.map.equals("")) {
                bit = getBitmapListIcon(activity, FileUtils.getLocationStoragePath(), noteData.map); // map
                if (bit.getWidth() > width - NOTE_OBJECT_PAD_HORIZONTAL * 4) {
                    Bitmap oldBit = bit;
                    float scale = (float) (width - NOTE_OBJECT_PAD_HORIZONTAL * 4)
                            / (float) oldBit.getWidth();
                    bit = Bitmap.createScaledBitmap(oldBit, width - NOTE_OBJECT_PAD_HORIZONTAL * 4,
                            (int) (oldBit.getHeight() * scale), false);
                    oldBit.recycle();
                }
                float scale = (float) width / bit.getWidth();
                Bitmap bitmap = Bitmap.createBitmap(width, (int) (bit.getHeight() * scale),
                        Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);

                Canvas canvas = new Canvas(bitmap);
                NinePatchDrawable background = (NinePatchDrawable) activity.getResources()
                        .getDrawable(R.drawable.map_bg);
                drawLocation(activity, noteData.address, bit, background, width, canvas, paint);

                bit.recycle();
                bit = null;
                rtfparas.add(RtfUtils.makeRtfPara(bitmap));
                bitmap.recycle();
            }
        } catch (Exception e) {
            Log.e(TAG, "createExportRtfParas exception : " + e);
            rtfparas = null;
        }
        return rtfparas;
    }

    /**
     * Renders the whole note into one bitmap. initExportImage sizes and prepares the parts, the
     * canvas is scaled so that the total height fits, and each part is painted down the page. It
     * returns null if parsing fails or the bitmap cannot be allocated.
     */
    public static Bitmap createExportBitmap(Activity activity, NOTES_DATA noteData) {
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        // Caps the output at four screen heights, to bound the memory of one ARGB_8888 bitmap.
        int maxHeight = activity.getWindowManager().getDefaultDisplay().getHeight() * 4;
        Bitmap bit = null;
        Bitmap outBit = null;
        float scale = 1;
        LinkedList<CONTROL_DATA> controlDataList = new LinkedList<ControlsUtils.CONTROL_DATA>();
        LinkedList<Bitmap> controlBitmapList = new LinkedList<Bitmap>();
        int height = initExportImage(activity, noteData, controlDataList, controlBitmapList);
        if (height == -1) {
            return null;
        }
        // For example, on a 1080 × 1920 screen the cap is 7680. Content 10000 px tall gives scale
        // 0.768, and the output bitmap is 829 × 7680.
        if (height > maxHeight) {
            scale = (float) maxHeight / (float) height;
        }
        // The first value is the scaled width and the second the scaled height, passed in that
        // order to createBitmap as width and height.
        int outHeight = (int) (width * scale);
        int outwidth = (int) (height * scale);
        try {
            outBit = Bitmap.createBitmap(outHeight, outwidth, Config.ARGB_8888);
            outBit.eraseColor(Color.WHITE);
        } catch (OutOfMemoryError e) {
            if (outBit != null) {
                outBit.recycle();
                outBit = null;
            }
            return null;
        }

        Canvas canvas = new Canvas(outBit);
        // Scaling the canvas lets every later drawing step use unscaled layout coordinates. The
        // scale applies to translations as well, so the vertical advances add up to the scaled
        // height.
        canvas.scale(scale, scale);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        // The loop runs over controlDataList only. When a map is present, controlBitmapList has
        // one extra trailing entry, the map, which this loop never reaches.
        for (int i = 0; i < controlDataList.size(); i++) {

            String type = controlDataList.get(i).type;
            bit = controlBitmapList.get(i);
            // drawOtherAttachment moves the canvas down by the icon height + 30 itself, which
            // matches the 30 px gap counted in initExportImage, so there is no translate here.
            if (type.equals("record") || type.equals("other")) {
                Drawable background = activity.getResources().getDrawable(R.drawable.attachment_bg);
                drawOtherAttachment(activity, controlDataList.get(i), bit, background, width,
                        canvas, paint);
            } else {

                // Pictures and text blocks are centred horizontally at their natural size. A part
                // wider than the page gets a negative left edge and is clipped on both sides.
                Rect src = new Rect(0, 0, bit.getWidth(), bit.getHeight());
                Rect dst = new Rect((width - bit.getWidth()) / 2, 0, (width - bit.getWidth()) / 2
                        + bit.getWidth(), bit.getHeight());
                canvas.drawBitmap(bit, src, dst, paint);
                canvas.translate(0, bit.getHeight() + NOTE_OBJECT_PAD_VERTICAL);
            }
        }

        // The map bitmap is the last entry of controlBitmapList, added after the controls and kept
        // after the logo by initExportImage's insert.
        if (noteData.map != null && !noteData.map.equals("")) {
            bit = controlBitmapList.get(controlBitmapList.size() - 1);
            if (bit.getWidth() > width - NOTE_OBJECT_PAD_HORIZONTAL * 4) {
                float bitScale = (float) (width - NOTE_OBJECT_PAD_HORIZONTAL * 4)
                        / (float) bit.getWidth();
                bit = Bitmap.createScaledBitmap(bit, width - NOTE_OBJECT_PAD_HORIZONTAL * 4,
                        (int) (bit.getHeight() * bitScale), false);
            }
            NinePatchDrawable background = (NinePatchDrawable) activity.getResources().getDrawable(
                    R.drawable.map_bg);
            drawLocation(activity, noteData.address, bit, background, width, canvas, paint);
        }

        // Only the bitmap held in bit when the loops end is recycled here: the map, or the last
        // part drawn.
        if (bit != null) {
            bit.recycle();
            bit = null;
        }
        return outBit;
    }

    /**
     * Writes the export bitmap to the given path and then registers it through MediaProviderUtils.
     * It returns false when rendering fails or FileUtils.createFile returns null. The bitmap is
     * recycled in every case once the bitmap exists.
     */
    public static boolean createExportImage(Activity activity, NOTES_DATA noteData,
            String filenameString) {
        Bitmap bitmap = createExportBitmap(activity, noteData);
        if (bitmap != null) {
            try {
                if (FileUtils.createFile(filenameString) != null) {
                    FileUtils.storeBitmap(bitmap, filenameString);
                    MediaProviderUtils mediaProviderUtils = new MediaProviderUtils(activity,
                            filenameString);
                    mediaProviderUtils.commit();
                    return true;
                } else {
                    return false;
                }
            } finally {
                bitmap.recycle();
                bitmap = null;
            }
        } else {
            return false;
        }
    }

    /**
     * Fills the two parallel lists that createExportBitmap paints and returns the total unscaled
     * height, or −1 if a control record cannot be read. Text, video and pictures add their height
     * plus NOTE_OBJECT_PAD_VERTICAL, with no gap after the last control. Recordings and generic
     * files add height + 30, or + 20 when last. The map adds height + 120 and the logo row height
     * + 10.
     */
    private static int initExportImage(Activity activity, NOTES_DATA noteData,
            LinkedList<CONTROL_DATA> controlDataList, LinkedList<Bitmap> controlBitmapList) {
        int height = 0;
        Bitmap bit = null;
        ControlsUtils controlsUtils = new ControlsUtils();
        controlsUtils.setControls(noteData.content);
        int count = controlsUtils.getControlsSize();
        for (int i = 0; i < count; i++) {
            CONTROL_DATA curr = null;
            try {
                curr = controlsUtils.getControlData(i);
            } catch (Exception e) {
                return -1;
            }
            // Empty text controls are skipped with continue, so they enter neither list, and the
            // two lists stay aligned index for index.
            if (curr.type.equals("text")) {
                if (!curr.content.equals("")) {
                    bit = drawTextImage(activity, curr);
                    height += bit.getHeight() + (i == count - 1 ? 0 : NOTE_OBJECT_PAD_VERTICAL);
                } else {
                    continue;
                }

            } else if (curr.type.equals("video")) {
                bit = getBitmapListIcon(activity, FileUtils.getResourceStoragePath(), curr.name); // video
                height += bit.getHeight() + (i == count - 1 ? 0 : NOTE_OBJECT_PAD_VERTICAL);
            } else if (curr.type.equals("record")) {
                bit = getBitmapListIcon(activity, FileUtils.getResourceStoragePath(), "record"); // sound
                // The extra 30 px (20 when last) leaves room for the attachment card, whose
                // background extends 10 px above and 20 px below the icon.
                height += bit.getHeight() + (i == count - 1 ? 20 : 30);
            } else if (curr.type.equals("other")) {
                bit = getBitmapListIcon(activity, null, curr.content);
                height += bit.getHeight() + (i == count - 1 ? 20 : 30);
            } else {
                bit = getBitmapListIcon(activity, FileUtils.getResourceStoragePath(), curr.content); // resource
                height += bit.getHeight() + (i == count - 1 ? 0 : NOTE_OBJECT_PAD_VERTICAL);
            }
            controlDataList.add(curr);
            controlBitmapList.add(bit);
        }

        if (noteData.map != null && !noteData.map.equals("")) {
            bit = getBitmapListIcon(activity, FileUtils.getLocationStoragePath(), noteData.map); // map
            // The extra 120 px leaves room for drawLocation's location icon row and the padding
            // around the map.
            height += bit.getHeight() + 120;
            controlBitmapList.add(bit);
        }

        CONTROL_DATA curr = null;
        // The trailing row holds the share_logo string and the current date and time on a second
        // line. It is drawn small and aligned to the opposite edge by the String variant of
        // drawTextImage.
        bit = drawTextImage(activity, activity.getResources().getString(R.string.share_logo) + '\n'
                + DataFormatUtils.formatYearMonthDayTimeString(activity, System.currentTimeMillis()));
        height += bit.getHeight() + NOTE_OBJECT_PAD_VERTICAL;
        // The logo gets a bare "text" record, so the paint loop treats its bitmap like any other
        // text block.
        curr = new CONTROL_DATA();
        curr.type = "text";
        controlDataList.add(curr);
        // the logo's picture goes beside its entry, before the map's, which is drawn last
        controlBitmapList.add(controlDataList.size() - 1, bit);
        // This keeps createExportBitmap from allocating a zero-height bitmap, falling back to one
        // screen height.
        if (height == 0) {
            height = activity.getWindowManager().getDefaultDisplay().getHeight();
        }
        return height;
    }

    /**
     * Renders one text control at its natural size. The bitmap starts transparent, so on the white
     * export canvas only the glyphs show.
     */
    private static Bitmap drawTextImage(Context context, CONTROL_DATA curr) {

        StaticLayout textLayout = getTextImageLayout(context, curr);

        Bitmap textBitmap = null;
        textBitmap = Bitmap.createBitmap(textLayout.getWidth(), textLayout.getHeight(),
                Config.ARGB_8888);

        Canvas canvas = new Canvas(textBitmap);

        textLayout.draw(canvas);
        return textBitmap;
    }

    /**
     * Lays out the control's text at NoteApp.mTextViewWidth, taking the text size from a TextView
     * styled with the platform's medium text appearance, so exported text matches the on-screen
     * size.
     */
    private static StaticLayout getTextImageLayout(Context context, CONTROL_DATA curr) {

        int textWidth = NoteApp.mTextViewWidth;
        Log.d("wangna", "textWidth" + textWidth);
        TextPaint textpaint = new TextPaint();
        textpaint.setColor(context.getResources().getColor(R.color.note_text_color));
        TextView mTextView = new TextView(context);
        mTextView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        textpaint.setTextSize(mTextView.getTextSize());
        textpaint.setAntiAlias(true);
        StaticLayout textLayout = new StaticLayout(new String(curr.content), textpaint, textWidth,
                Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        return textLayout;
    }

    /**
     * Same as the control variant, but for a plain string. Used for the logo and date row.
     */
    private static Bitmap drawTextImage(Context context, String content) {

        StaticLayout textLayout = getTextImageLayout(context, content);

        Bitmap textBitmap = null;
        textBitmap = Bitmap.createBitmap(textLayout.getWidth(), textLayout.getHeight(),
                Config.ARGB_8888);

        Canvas canvas = new Canvas(textBitmap);

        textLayout.draw(canvas);
        return textBitmap;
    }

    /**
     * Uses the small text appearance and ALIGN_OPPOSITE, so with left-to-right text the logo row
     * is right-aligned within the text width.
     */
    private static StaticLayout getTextImageLayout(Context context, String content) {

        int textWidth = NoteApp.mTextViewWidth;
        TextPaint textpaint = new TextPaint();
        textpaint.setColor(context.getResources().getColor(R.color.note_text_color));
        TextView mTextView = new TextView(context);
        mTextView.setTextAppearance(context, android.R.style.TextAppearance_Small);
        textpaint.setTextSize(mTextView.getTextSize());
        textpaint.setAntiAlias(true);
        StaticLayout textLayout = new StaticLayout(new String(content), textpaint, textWidth,
                Alignment.ALIGN_OPPOSITE, 1.0f, 0.0f, true);
        return textLayout;
    }

    /**
     * Clips the bitmap height to maxHeight. The layout draws from its top, so lines past the limit
     * are cut off.
     */
    private static Bitmap drawTextImage(StaticLayout textLayout, int maxHeight) {
        Bitmap textBitmap = Bitmap.createBitmap(textLayout.getWidth(),
                Math.min(textLayout.getHeight(), maxHeight), Config.ARGB_8888);
        Canvas canvas = new Canvas(textBitmap);
        textLayout.draw(canvas);
        return textBitmap;
    }

    /**
     * Draws a recording or file card at the canvas's current origin and leaves the canvas
     * translated so that the next part starts below it. The x moves sum to 0, and the y moves sum
     * to 10 + (icon height − name height − textsize + 20) + (name height + textsize) = icon height
     * + 30.
     */
    private static void drawOtherAttachment(Context context, CONTROL_DATA curr, Bitmap bit,
            Drawable background, int width, Canvas canvas, Paint paint) {

        TextPaint textpaint = new TextPaint();
        textpaint.setColor(Color.BLACK);
        textpaint.setAntiAlias(true);

        // The background extends 10 px left of the icon, 10 px above the row and 20 px below the
        // icon, which is the margin counted by initExportImage.
        Rect bound = new Rect(NOTE_OBJECT_PAD_HORIZONTAL - 10, -10, width
                - NOTE_OBJECT_PAD_HORIZONTAL, bit.getHeight() + 20);
        background.setBounds(bound);
        background.draw(canvas);

        Rect src = new Rect(0, 0, bit.getWidth(), bit.getHeight());
        // The icon's destination runs from y = 10 to y = icon height, so the icon is drawn 10 px
        // shorter than its natural height.
        Rect dst = new Rect(NOTE_OBJECT_PAD_HORIZONTAL, 10, NOTE_OBJECT_PAD_HORIZONTAL
                + bit.getWidth(), bit.getHeight());
        canvas.drawBitmap(bit, src, dst, paint);

        int textsize = context.getResources().getDimensionPixelSize(R.dimen.export_textsize_medium);
        textpaint.setTextSize(textsize);

        // For example, with width 1080, pad 20 and a 100 px icon, the name may take 1080 − 60 −
        // 100 = 920 px. breakText measures how many characters fit in that width.
        int width2 = width - NOTE_OBJECT_PAD_HORIZONTAL * 3 - bit.getWidth();
        int count = textpaint.breakText(curr.name, true, width2, null);
        // A name that does not fit is cut at that count and given a trailing ".". This rewrites
        // curr.name in the shared record, so later use of the record sees the shortened name.
        if (count < curr.name.length()) {
            curr.name = new StringBuilder(curr.name.substring(0, count)).append(".").toString();
        }

        StaticLayout layoutName = new StaticLayout(new String(curr.name), textpaint, width
                - NOTE_OBJECT_PAD_HORIZONTAL * 2 - bit.getWidth(), Alignment.ALIGN_NORMAL, 1.0f,
                0.0f, true);
        canvas.translate(NOTE_OBJECT_PAD_HORIZONTAL + bit.getWidth(), 10);
        layoutName.draw(canvas);
        textsize = context.getResources().getDimensionPixelSize(R.dimen.export_textsize_small);
        textpaint.setTextSize(textsize);

        StaticLayout layoutTime = new StaticLayout(new String(curr.time), textpaint, width
                - NOTE_OBJECT_PAD_HORIZONTAL * 2 - bit.getWidth(), Alignment.ALIGN_NORMAL, 1.0f,
                0.0f, true);
        // Moves down from the name row so that the time line sits near the bottom of the icon,
        // using the small text size just set.
        canvas.translate(0, bit.getHeight() - layoutName.getHeight() - textsize + 20);
        layoutTime.draw(canvas);

        String sizeText;
        // Only the part before "|" is shown, so "1.2MB|1258291" shows "1.2MB". A size with no "|",
        // or one that starts with "|", is shown whole.
        int srcSize = curr.size.indexOf("|");
        if (srcSize > 0) {
            sizeText = curr.size.subSequence(0, srcSize).toString();
        } else {
            sizeText = curr.size;
        }

        StaticLayout layoutsize = new StaticLayout(new String(sizeText), textpaint, 150,
                Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        // Puts the size in a 150 px box against the card's right side, on the same line as the
        // time.
        canvas.translate(width - NOTE_OBJECT_PAD_HORIZONTAL * 2 - 150 - bit.getWidth(), 0);
        layoutsize.draw(canvas);
        // Undoes the horizontal moves and completes the vertical advance described for this
        // method, leaving the origin at the left edge below the card.
        canvas.translate(NOTE_OBJECT_PAD_HORIZONTAL - width + 150, layoutName.getHeight() + textsize);

    }

    /**
     * Draws the location card: a nine-patch background over the full width, a location pin at the
     * top left, the address text beside the pin and the map image below it. The canvas is left
     * translated by (pad + pin width, pad), so nothing meant to line up with the page should be
     * drawn on this canvas afterwards.
     */
    public static void drawLocation(Context context, String address, Bitmap bit,
            NinePatchDrawable background, int width, Canvas canvas, Paint paint) {

        TextPaint textpaint = new TextPaint();
        textpaint.setColor(Color.BLACK);
        textpaint.setAntiAlias(true);

        Bitmap locationIcon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_map_location);
        // The card height is the map height + the pin height + 40: 10 px above the pin, 10 px
        // between pin and map and 20 px below the map.
        Rect bound = new Rect(0, 0, width, bit.getHeight() + locationIcon.getHeight() + 40);

        background.setBounds(bound);
        background.draw(canvas);

        Rect srcIcon = new Rect(0, 0, locationIcon.getWidth(), locationIcon.getHeight());
        Rect dstIcon = new Rect(NOTE_OBJECT_PAD_HORIZONTAL, 10, NOTE_OBJECT_PAD_HORIZONTAL
                + locationIcon.getWidth(), locationIcon.getHeight() + 10);
        canvas.drawBitmap(locationIcon, srcIcon, dstIcon, paint);

        Rect src = new Rect(0, 0, bit.getWidth(), bit.getHeight());
        // The map is indented by two pads and starts 20 px below the top of the pin row.
        Rect dst = new Rect(NOTE_OBJECT_PAD_HORIZONTAL * 2, locationIcon.getHeight() + 20,
                NOTE_OBJECT_PAD_HORIZONTAL * 2 + bit.getWidth(), bit.getHeight()
                        + locationIcon.getHeight() + 20);
        canvas.drawBitmap(bit, src, dst, paint);

        int textsize = context.getResources().getDimensionPixelSize(
                R.dimen.export_location_text_size);

        textpaint.setTextSize(textsize);
        // The address text wraps within the width left of the pin and its paddings: width − (3 ×
        // pad + pin width).
        StaticLayout layoutName = new StaticLayout(new String(getLocationString(address)),
                textpaint, width
                        - (NOTE_OBJECT_PAD_HORIZONTAL * 3 + locationIcon.getWidth()),
                Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        canvas.translate(NOTE_OBJECT_PAD_HORIZONTAL + locationIcon.getWidth(),
                NOTE_OBJECT_PAD_HORIZONTAL);
        layoutName.draw(canvas);
        if (locationIcon != null) {
            locationIcon.recycle();
            locationIcon = null;
        }
    }

    /**
     * Reads a display string from the stored location JSON. A "Route" object gives the first line
     * of its Description. Otherwise a "Marker" object gives name and address on two lines, for
     * example {"Marker":{"name":"Park","addr":"Main St"}} → "Park\nMain St". Null, malformed JSON
     * or neither key gives "".
     */
    public static String getLocationString(String address) {
        String loc = "";
        if (address != null) {
            try {
                JSONObject jsonObject = new JSONObject(address);
                if (jsonObject.has("Route")) {
                    JSONObject jsonRoute = jsonObject.getJSONObject("Route");
                    if (jsonRoute.has("Description")) {
                        loc = jsonRoute.getString("Description");
                    }
                    // Cuts a multi-line route description to its first line, so "A\nB" becomes
                    // "A".
                    if (loc.indexOf('\n') != -1) {
                        loc = loc.substring(0, loc.indexOf('\n'));
                    }

                } else if (jsonObject.has("Marker")) {
                    JSONObject jsonRoute = jsonObject.getJSONObject("Marker");
                    String name = "";
                    String addr = "";
                    if (jsonRoute.has("name")) {
                        name = jsonRoute.getString("name") + "\n";
                    }
                    if (jsonRoute.has("addr")) {
                        addr = jsonRoute.getString("addr");
                    }
                    loc = name + addr;
                }
                return loc;
            } catch (JSONException e) {
                Log.d(TAG, "updateLocationDisplay JSONException");
                loc = "";
            }
        }
        return loc;
    }

    /**
     * Renders the export bitmap and passes it to PdfUtils.createPdf. It returns false when
     * rendering fails or the file cannot be created. Exceptions from PDF writing reach the caller,
     * after the bitmap is recycled in finally.
     */
    public static boolean createExportPDF(Activity activity, NOTES_DATA noteData,
            String filenameString) throws Exception {
        Bitmap bitmap = createExportBitmap(activity, noteData);
        if (bitmap != null) {
            try {
                if (FileUtils.createFile(filenameString) != null) {
                    PdfUtils.createPdf(bitmap, filenameString);
                    return true;
                } else {
                    return false;
                }
            } finally {
                bitmap.recycle();
                bitmap = null;
            }
        } else {
            return false;
        }
    }

    /**
     * Writes the note as RTF paragraphs instead of one picture. File creation is attempted only
     * when building the paragraphs succeeded, because of the && short-circuit.
     */
    public static boolean createExportRTF(Activity activity, NOTES_DATA noteData,
            String filenameString) throws Exception {
        List<RtfPara> rtfparas = createExportRtfParas(activity, noteData);
        if (rtfparas != null && FileUtils.createFile(filenameString) != null) {
            RtfUtils.createRtf(rtfparas, filenameString);
            return true;
        } else {
            return false;
        }
    }

    public static boolean createShareImage(Activity activity, NOTES_DATA noteData) {
        Bitmap bitmap = createExportBitmap(activity, noteData);
        if (bitmap != null) {
            try {
                String filename = StringUtils.getFileName(1, ".jpg");
                if (FileUtils.createFile(filename) != null) {
                    FileUtils.storeBitmap(bitmap, filename);
                    if (isApkInstalled("com.talletia.snsshare")) {
                        startSnsShareActivity(activity, filename);
                    } else {
                        File file = new File(filename);

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, NoteFileProvider.getUri(file));
                        Intent chooser = Intent.createChooser(intent, activity.getText(R.string.share));
                        activity.startActivity(chooser);
                    }
                    return true;
                } else {
                    return false;
                }
            } finally {
                bitmap.recycle();
                bitmap = null;
            }
        } else {
            return false;
        }
    }
    
    /**
     * Starts a named activity inside the social share package with ACTION_SEND. That package must
     * be installed, which both callers check with isApkInstalled first. The read-URI grant lets
     * the target open the provider URI.
     */
    private static void startSnsShareActivity(Context context, String mFileName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (mFileName != null) {
            File file = new File(mFileName);
            // Uri from File.
            Uri uri = NoteFileProvider.getUri(file);
            intent.putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The extra "show_other" is read by the target activity. This code only sets it to true.
        intent.putExtra("show_other", true);
        intent.setClassName("com.talletia.snsshare", "com.talletia.snsshare.SnsUpdateStatusActivity");
        context.startActivity(intent);
    }

    /**
     * Same flow as createShareImage, but it writes a PDF and always uses the system chooser with
     * application/pdf.
     */
    public static boolean createSharePDF(Activity activity, NOTES_DATA noteData) throws Exception {
        Bitmap bitmap = createExportBitmap(activity, noteData);
        if (bitmap != null) {
            try {
                String filename = StringUtils.getFileName(1, ".pdf");
                if (FileUtils.createFile(filename) != null) {
                    PdfUtils.createPdf(bitmap, filename);
                    File file = new File(filename);

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("application/pdf");
                    intent.putExtra(Intent.EXTRA_STREAM, NoteFileProvider.getUri(file));
                    Intent chooser = Intent.createChooser(intent, activity.getText(R.string.share));
                    activity.startActivity(chooser);
                    return true;
                } else {
                    return false;
                }
            } finally {
                bitmap.recycle();
                bitmap = null;
            }
        } else {
            return false;
        }
    }

    /**
     * Builds the RTF paragraphs, writes them to a new ".rtf" file and shares it through the
     * chooser as application/rtf. It falls through to false when the paragraphs are null or the
     * file cannot be created.
     */
    public static boolean createShareRTF(Activity activity, NOTES_DATA noteData) throws Exception {
        List<RtfPara> rtfparas = createExportRtfParas(activity, noteData);
        if (rtfparas != null) {
            String filename = StringUtils.getFileName(1, ".rtf");
            if (FileUtils.createFile(filename) != null) {
                RtfUtils.createRtf(rtfparas, filename);
                File file = new File(filename);

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("application/rtf");
                intent.putExtra(Intent.EXTRA_STREAM, NoteFileProvider.getUri(file));
                Intent chooser = Intent.createChooser(intent, activity.getText(R.string.share));
                activity.startActivity(chooser);
                return true;

            }
        }
        return false;
    }

    /**
     * filePath is relative to the resource storage directory. The MIME type is asked of FileUtils
     * only when the file exists, and a missing file or unknown type falls back to
     * application/octet-stream.
     */
    public static Intent getShareIntent(String filePath) {
        String type = null;
        File file = new File(FileUtils.getResourceStoragePath() + filePath);

        if (file.exists()) {
            type = FileUtils.getMIMEType(file);
        }
        Log.d("zhangxue", "type=" + type);
        Intent intent = new Intent();
        if (type == null) {
            type = "application/octet-stream";
        }
        intent.setType(type);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, NoteFileProvider.getUri(file));
        // Grants the receiver read access to the provider URI, which it needs to open the file.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * Pictures go to the social share activity when that package is installed. Everything else
     * goes to a chooser built by getShareIntent. The picture test is case-sensitive and has no
     * dot, so "A.JPG" takes the chooser path.
     */
    public static void shareObject(Context context, String name) {
        Intent intent;
        if (isApkInstalled("com.talletia.snsshare") && (name.endsWith("jpg") || name.endsWith("gif")
                || name.endsWith("png") || name.endsWith("jpeg") || name.endsWith("bmp"))) {
            startSnsShareActivity(context, FileUtils.getResourceStoragePath() + name);
        } else {
            intent = getShareIntent(name);
            CharSequence title = context.getText(R.string.share);
            Intent chooser = Intent.createChooser(intent, title);
            context.startActivity(chooser);
        }
    }

    /**
     * First tries an external file manager's save activity with the file name and the app's save
     * path. If startActivity throws, for example because no app handles that action, it retries
     * with the app's own "cloudnotepad.saveas" action, using the same extras.
     */
    public static void saveResource(Context context, String name) {
        try {
            Intent intent = new Intent("talletia.com.cn.filer.download.settings");
            intent.putExtra("filename", name);
            intent.putExtra("filepath", NoteApp.getInstance().getSavePath());
            context.startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent("cloudnotepad.saveas");
            intent.putExtra("filename", name);
            intent.putExtra("filepath", NoteApp.getInstance().getSavePath());
            context.startActivity(intent);
        }
    }

    /**
     * Moves the given map file into location storage as "location_<current millis>.jpg" and
     * returns only that file name. Callers join it to FileUtils.getLocationStoragePath() when
     * loading it, as the export code does.
     */
    public static String saveLocationMap(String filename) {
        String mapFilename = "location_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
        FileUtils.renameTo(filename,
                FileUtils.getLocationStoragePath() + mapFilename);
        return mapFilename;

    }
    
    /**
     * The height is computed once and cached in the default shared preferences. For example, a
     * 1920 px screen with a 72 px status bar and bars of 150 px and 168 px stores 1530. A stored
     * value of 0 or below is treated as missing and computed again.
     */
    public static int getNoteContentThumbnailHeight(Context context) {
        SharedPreferences shardprf = PreferenceManager.getDefaultSharedPreferences(context);
        int height = shardprf.getInt("ContentThumbnailHeight", 0);
        if (height <= 0) {
            int screen_h = NoteApp.getInstance().getScreenHeight();
            int statusBar = NoteApp.getInstance().getStatusBarHeight();
            int action_h_button = context.getResources().getDimensionPixelSize(
                    R.dimen.view_note_actionbar_height);
            int action_h_top = context.getResources().getDimensionPixelSize(
                    R.dimen.action_bar_default_height);
            height = screen_h - statusBar - action_h_button - action_h_top;
            SharedPreferences.Editor editor = shardprf.edit();
            editor.putInt("ContentThumbnailHeight", height);
            editor.commit();
        }
        return height;
    }

    /**
     * Returns true when the package manager knows the package. Because of
     * GET_UNINSTALLED_PACKAGES, this includes packages removed with their data kept. Any
     * exception, such as NameNotFoundException, yields false.
     */
    public static boolean isApkInstalled(String pkgName) {
        PackageManager mPm = NoteApp.getInstance().getPackageManager();
        ApplicationInfo mAppInfo = null;
        try {
            mAppInfo = mPm.getApplicationInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (Exception e) {
        }
        return mAppInfo != null;
    }

    public static Bitmap getVideoThumbnail(Context context, String path) {
        Bitmap oribitmap = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Takes the sync frame closest to time 0, which is usually the video's first keyframe.
            // Any failure leaves the result null, and the retriever is released in every case.
            oribitmap = retriever.getFrameAtTime(0,
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return oribitmap;
    }

    /**
     * Inflates the video preview frame and shows the first-frame thumbnail. If no frame could be
     * read, the bitmap is null and the ImageView shows nothing.
     */
    public static View displayVideoAttachment(Context context, String filePath) {
        LayoutInflater inflater = LayoutInflater.from(context);
        FrameLayout image = (FrameLayout) inflater.inflate(R.layout.show_video_imageview, null);
        Bitmap bm = getVideoThumbnail(context, filePath);
        ImageView videoView = (ImageView) image.findViewById(R.id.show_video_view);
        videoView.setImageBitmap(bm);
        return image;
    }

}
