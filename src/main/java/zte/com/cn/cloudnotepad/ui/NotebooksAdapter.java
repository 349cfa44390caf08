/*
 * Feeds a list view with rows built from the shared static NotebookData.mNotebookList, with an
 * "all notes" row showing the total note count at position 0 and notebook rows after it. Each
 * row's title, count and selection marker come from that list and from the selected notebook title
 * held by the hosting HomeActivity, so the context passed in must be that activity.
 */
package zte.com.cn.cloudnotepad.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotebookData;
import zte.com.cn.cloudnotepad.data.NotebookData.NOTEBOOK_DATA;

public class NotebooksAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;

    public NotebooksAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        // One row fewer than the list holds, matching getItem's shift by one: 5 entries give rows
        // 0 to 3.
        return NotebookData.mNotebookList.size()-1; //不显示列表第一项
    }

    @Override
    public Object getItem(int position) {
        // Row p reads entry p+1, so row 2 shows entry 3; getView never calls this for row 0.
        return NotebookData.mNotebookList.get(position + 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        // Reuses a recycled row when one is given; the child views are looked up again either way.
        if(convertView==null){
            view = mInflater.inflate(R.layout.notebook_list_item, null);

        }else{
            view = convertView;
        }

        TextView title = (TextView) view.findViewById(R.id.notebook_title);
        TextView number = (TextView) view
                .findViewById(R.id.notes_number);
        View status = (View) view
                .findViewById(R.id.notebook_select_status);
        final int content_color = mContext.getResources().getColor(R.color.theme_color);
        final int title_color = mContext.getResources().getColor(R.color.notebook_title_color);

        if (position > 0) {

            title.setText(((NOTEBOOK_DATA)getItem(position)).title);

            final int numberOfNotes = ((NOTEBOOK_DATA)getItem(position)).number;
            number.setText(Integer.toString(numberOfNotes));

            // Marks the row whose title equals HomeActivity.mNotebook; the else branch resets
            // marker and color so a recycled row loses a stale highlight.
            if (((HomeActivity)mContext).mNotebook != null && ((HomeActivity)mContext).mNotebook
                    .equals(((NOTEBOOK_DATA)getItem(position)).title)){
                status.setVisibility(View.VISIBLE);
                title.setTextColor(content_color);
            }
            else{
                status.setVisibility(View.GONE);
                title.setTextColor(title_color);
            }

        } else if (position == 0) {
            title.setText(R.string.all_notes);

            final int numberOfNotes = NotebookData.getTotalNotesNumber();
            number.setText(Integer.toString(numberOfNotes));

            // A null mNotebook means no single notebook is chosen, so this all-notes row is marked
            // instead.
            if (((HomeActivity)mContext).mNotebook==null){
                status.setVisibility(View.VISIBLE);
                title.setTextColor(content_color);
            }
            else{
                status.setVisibility(View.GONE);
                title.setTextColor(title_color);
            }

        }

        return view;

    }

}
