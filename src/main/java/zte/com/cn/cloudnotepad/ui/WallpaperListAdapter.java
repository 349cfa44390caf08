/*
 * Backs a row of eight wallpaper thumbnails for the note editor and applies the one the user taps.
 * getView binds each cell to a fixed image and a click listener that calls setWallpaper.
 * setWallpaper moves the selection highlight using lastView, then either writes the choice into
 * the hosting CreateNewNoteActivity's wallpaper field and window background, or opens a gallery
 * picker. The context passed in must be that activity, because both methods cast it.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.utils.ResourceUtils;

public class WallpaperListAdapter extends BaseAdapter {

    /**
     * Size shared by every thumbnail, taken from ResourceUtils; one instance is reused for all
     * cells.
     */
    private LinearLayout.LayoutParams mParams;
    private LayoutInflater mInflater;
    /**
     * Cell count: position 0 is the plain background, 1 to 6 are predefined wallpapers and 7 opens
     * the gallery.
     */
    private static final int NOTE_BG_NUMBER = 8;
    /**
     * Request code that comes back to the activity with the picked image.
     */
    private static final int START_WALLPAPER_PICK_RESULT = 6;
    /**
     * Cell that currently shows the selection highlight, so the next tap can clear it; null until
     * the first tap.
     */
    View lastView = null;

    private Context mContext;

    public WallpaperListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mParams = new LinearLayout.LayoutParams(ResourceUtils.getWallPaperThumbnailWidth(context),
                ResourceUtils.getWallPaperThumbnailHeight(context));
    }

    private class ViewHolder {
        ImageView item;
    }

    @Override
    public int getCount() {
        return NOTE_BG_NUMBER;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int id, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A view is inflated only when no recycled one is offered; recycled views carry their
        // ViewHolder in the tag, so findViewById runs once per view.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.wallpaper_list_item, null);
            holder = new ViewHolder();
            holder.item = (ImageView) convertView.findViewById(R.id.wallpaper_item);
            holder.item.setLayoutParams(mParams);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (id == 0) {
            holder.item.setImageResource(R.drawable.paper_bg0_small);
        } else if (id == 7) {
            holder.item.setImageResource(R.drawable.paper_gallery);
        } else {
            // Positions 1 to 6 map to array indexes 0 to 5, so position 3 reads
            // Predefined_Wallpaper_ResIds[2].
            holder.item.setImageResource(ResourceUtils.Predefined_Wallpaper_ResIds[id - 1]);
        }

        // A new listener is set on every bind because a recycled view may now stand for a
        // different position, and the listener must capture that id.
        holder.item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any failure in setWallpaper, including a failed cast of the context, ends in a
                // long toast instead of escaping the click.
                try {
                    setWallpaper(id, v);
                } catch (Throwable tr) {
                    tr.printStackTrace();
                    String toastText = mContext.getText(R.string.set_wallpaper_failed)
                            .toString();
                    Toast.makeText(mContext, toastText, Toast.LENGTH_LONG).show();
                }

            }
        });
        return convertView;
    }

    @SuppressWarnings("deprecation")
    protected void setWallpaper(int id, View view) {
        // Ids outside 0 to 7 are ignored.
        if (id >= NOTE_BG_NUMBER || id < 0) {
            return;
        }

        // The previous highlight is cleared before the tapped view is marked, so one cell looks
        // selected at a time.
        if (null != lastView) {
            lastView.setBackground(null);
        }
        view.setBackgroundColor(mContext.getResources().getColor(
                R.color.wallpaper_select_bg_color));
        lastView = view;

        // Position 0 clears the stored wallpaper and falls back to the list background colour.
        if (id == 0) {
            ((CreateNewNoteActivity) mContext).wallpaper = null;
            ((Activity) mContext).getWindow().setBackgroundDrawableResource(R.color.list_background_color);
        } else if (id == 7) {
            try {
                // let the user pick a picture from the gallery
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                // Asks for any image from external storage; if starting the picker throws, the
                // error is logged and a short toast is shown.
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");
                ((CreateNewNoteActivity) mContext).startActivityForResult(
                        intent, START_WALLPAPER_PICK_RESULT);
            } catch (Exception e) {
                Log.e("WallpaperListAdapter", "open gallery failed : " + e);
                Toast.makeText(mContext, R.string.open_gallery_fail, Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            // Stores the position as a string, so id 2 saves "2" and shows Wallpaper_ResIds[1] as
            // the window background.
            if (id > 0 && id < 7) {
                Drawable wallpaper = mContext.getResources().getDrawable(
                        ResourceUtils.Wallpaper_ResIds[id - 1]);
                ((CreateNewNoteActivity) mContext).wallpaper = Integer.toString(id);
                Log.d("sampleuser", "wallpaper=" + ((CreateNewNoteActivity) mContext).wallpaper);
                ((Activity) mContext).getWindow().setBackgroundDrawable(wallpaper);

            }
        }
    }
}
