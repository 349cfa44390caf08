/*
 * Draws the breadcrumb list of directories leading to the current folder, one File per row. The
 * phone and SD card roots get a device or card icon with no arrow. Every other entry shows a
 * spacer and an arrow, and is highlighted green when it equals FilerActivity.mCurDir. Rows are
 * recycled, so each branch sets every image's visibility and the background explicitly.
 */
package zte.com.cn.cloudnotepad.filer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import zte.com.cn.cloudnotepad.R;

public class FilerPathAdapter extends ArrayAdapter {

    private Context mContext;
    /**
     * Read by getView; the constructor replaces it with the list also handed to ArrayAdapter.
     */
    private ArrayList<File> mArray = new ArrayList<File>();

    public FilerPathAdapter(Context context, ArrayList<File> array) {
        super(context, R.layout.file_path_list_item, array);
        mContext = context;
        mArray = array;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.file_path_list_item, parent, false);
        } else {
            view = convertView;
        }

        ImageView pathImage = (ImageView) view.findViewById(R.id.path_image);
        ImageView pathImageNull = (ImageView) view.findViewById(R.id.path_image_null);
        ImageView pathImageArrow = (ImageView) view.findViewById(R.id.path_image_arrow);
        TextView pathText = (TextView) view.findViewById(R.id.path_text);

        // Roots are matched by exact absolute path string, so any other spelling of the same
        // directory falls to the last branch.
        String path = mArray.get(position).getAbsolutePath();
        if (path.equals(FilerUtils.mRootPhonePath)) {
            pathImage.setVisibility(View.VISIBLE);
            pathImage.setImageResource(R.drawable.ic_device);
            pathImageNull.setVisibility(View.GONE);
            pathImageArrow.setVisibility(View.GONE);

            view.setBackgroundDrawable(null);
        } else if (path.equals(FilerUtils.mRootSdcardPath)) {

            pathImage.setVisibility(View.VISIBLE);
            pathImage.setImageResource(R.drawable.ic_sdcard);
            pathImageNull.setVisibility(View.GONE);
            pathImageArrow.setVisibility(View.GONE);

            view.setBackgroundDrawable(null);
        } else {
            pathImage.setVisibility(View.GONE);
            pathImageNull.setVisibility(View.VISIBLE);
            pathImageArrow.setVisibility(View.VISIBLE);

            if (path.equals(FilerActivity.mCurDir.getAbsolutePath())) {
                int color = mContext.getResources().getColor(R.color.holo_green_light);
                view.setBackgroundColor(color);
            } else {
                // Clears a highlight that a recycled view may still carry from a row that was the
                // current folder.
                view.setBackgroundDrawable(null);
            }
        }
        // Only the last path segment is shown, so /sdcard/Notes appears as Notes.
        pathText.setText(mArray.get(position).getName());
        return view;
    }

}
