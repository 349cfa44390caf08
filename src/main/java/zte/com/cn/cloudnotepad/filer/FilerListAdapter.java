/*
 * Supplies the rows of the file browser list from the static FilerActivity.mCurFiles names,
 * resolved against FilerActivity.mCurDir. The adapter holds no data of its own, so those fields
 * must be set before the list draws. getView recycles row views through a FileListViewHolder kept
 * in the view tag. Folders show a fixed icon, while files show size, date and a thumbnail from
 * ThumbnailLoader, falling back to an icon chosen from the file name.
 */
package zte.com.cn.cloudnotepad.filer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import zte.com.cn.cloudnotepad.R;

public class FilerListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * The context must be a FilerActivity, since getView casts it to read the scrolling state.
     */
    public FilerListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }
    
    public class FileListViewHolder {

        public TextView name;
        public TextView size;
        public TextView time;
        public ImageView icon;
    }

    @Override
    public int getCount() {
        return FilerActivity.mCurFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return FilerActivity.mCurFiles.get(position);
    }

    /**
     * Row ids are just positions, so they shift whenever mCurFiles changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileListViewHolder holder;
        View view;

        if (convertView != null) {
            view = convertView;
            holder = (FileListViewHolder) view.getTag();
        } else {
            view = mInflater.inflate(R.layout.file_list_item, null);
            holder = new FileListViewHolder();

            holder.name = (TextView) view.findViewById(R.id.file_name);
            holder.size = (TextView) view.findViewById(R.id.file_size);
            holder.time = (TextView) view.findViewById(R.id.file_time);
            holder.icon = (ImageView) view.findViewById(R.id.file_mimetype);
            view.setTag(holder);
        }
        
        holder.name.setText(FilerActivity.mCurFiles.get(position));
        File file= new File(FilerActivity.mCurDir,FilerActivity.mCurFiles.get(position));
        // The icon's tag records which file this row now shows; the check below compares against
        // it before setting an image.
        holder.icon.setTag(file.getAbsolutePath());

        if (file.isDirectory()) {
            holder.icon.setImageResource(R.drawable.mimetype_folder);
            holder.size.setVisibility(View.GONE);
            holder.time.setVisibility(View.GONE);
        } else {
            // Size and time are made visible again because a recycled view may come from a folder
            // row that hid them.
            holder.size.setVisibility(View.VISIBLE);
            holder.size.setText(Formatter.formatFileSize(mContext,file.length()));
            holder.time.setVisibility(View.VISIBLE);
            holder.time.setText(DateFormat.getDateFormat(mContext).format(file.lastModified()));
            
            boolean isScrolling = ((FilerActivity)mContext).getScrollingState();
            // The scrolling flag and the ImageView are handed to the loader; a null result leads
            // to the name-based icon below.
            Drawable thumbnail = ThumbnailLoader.INSTANCE.loadDrawable(isScrolling, file, holder.icon, mContext);
            
            String tag = (String) holder.icon.getTag();
            // only set the icon if the view still shows this file
            if ((tag != null) && tag.equals(file.getAbsolutePath())) {
                if (thumbnail == null) {
                    holder.icon.setImageDrawable(FilerUtils.getFilerListIcon(mContext, FilerActivity.mCurFiles.get(position)));
                } else {
                    holder.icon.setImageDrawable(thumbnail);
                }
            }
        } 
        return view;
    }

}
