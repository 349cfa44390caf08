/*
 * Shows a bottom-anchored dialog with seven wallpaper thumbnails and applies the tapped one as the
 * current activity's window background. The constructor parses the saved wallpaper string into
 * mWallpaper, then builds the thumbnail row with that entry marked, then shows the dialog; the row
 * must come after parsing because it reads mWallpaper. A tap updates the selection marks, the
 * background and the wallpaper field of the CreateNewNoteActivity that must be the context.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.utils.ResourceUtils;

public class SetWallpaperDialog implements android.view.View.OnClickListener {
    private AlertDialog mDialog;

    private LinearLayout mLinearLayout;

    private ArrayList<ImageView> mWallpaperView = new ArrayList<ImageView>();

    private int mWallpaper = 0;

    private Context mContext;

    private static final int WALLPAPER_NUMBER = 7;

    public SetWallpaperDialog(Context context, String wallpaper) {
        mContext = context;
        getWallpaper(wallpaper);
        initLinearLayout();
        initDialog();
    }

    /**
     * Null or empty gives 0; a one-character string such as "3" becomes 3 when it lies within 1 to
     * 7, otherwise 0; longer strings leave mWallpaper unchanged.
     */
    private void getWallpaper(String wallpaper) {
        if (wallpaper == null || "".equals(wallpaper)) {
            mWallpaper = 0;
            return;
        }

        if (wallpaper.length() < 2) {
            int wallpaperPosition = Integer.valueOf(wallpaper);
            if (wallpaperPosition < 1 || wallpaperPosition > WALLPAPER_NUMBER) {
                mWallpaper = 0;
            } else {
                mWallpaper = wallpaperPosition;
            }
        }
    }

    private void initLinearLayout() {
        mLinearLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(
                R.layout.wallpaper_popup_window, null);
        ImageView imageView;
        int imageViewId;
        for (int i = 0; i < WALLPAPER_NUMBER; i++) {
            // Views are looked up by the ids wallpaper_0 to wallpaper_6 in the inflated layout, so
            // a list index equals its wallpaper number.
            imageViewId = mContext.getResources().getIdentifier(
                    "wallpaper_" + i, "id", mContext.getPackageName());
            imageView = (ImageView) mLinearLayout.findViewById(imageViewId);
            if (mWallpaper == i) {
                imageView.setSelected(true);
            }
            imageView.setOnClickListener(this);
            mWallpaperView.add(imageView);
        }
    }

    private void initDialog() {
        // show() runs first, then the window is pinned to the bottom at full width with no dimming
        // and given the thumbnail row as content.
        mDialog = new AlertDialog.Builder(mContext)
        .setTitle(mContext.getResources().getString(R.string.skin)).show();
        Window window = mDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.dimAmount = 0;
        window.setAttributes(lp);
        window.setContentView(mLinearLayout);
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < WALLPAPER_NUMBER; i++) {
            // The tapped view is matched by identity; its index picks the background from
            // ResourceUtils.Wallpaper_ResIds and is stored as a decimal string, e.g. the third
            // thumbnail stores "2".
            if (v == mWallpaperView.get(i)) {
                mWallpaperView.get(i).setSelected(true);
                ((Activity) mContext).getWindow().setBackgroundDrawableResource(
                        ResourceUtils.Wallpaper_ResIds[i]);
                ((CreateNewNoteActivity) mContext).wallpaper = Integer.toString(i);
            } else {
                mWallpaperView.get(i).setSelected(false);
            }
        }

    }
}
