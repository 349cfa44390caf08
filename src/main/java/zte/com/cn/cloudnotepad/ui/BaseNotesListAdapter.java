/*
 * Turns the notes held in a NotesData object into list rows, and handles taps and long presses on
 * those rows. getView reuses row views through a ViewHolder tag. initView then asks getNoteContent
 * to parse the note's controls into a preview text, a thumbnail and attachment flags, and fills in
 * the title, background colour or image and small status icons. A tap opens the note pager, after
 * a password prompt if the note is locked. A long press shows a popup menu; menuItemSelected
 * checks storage and the lock state before doMenuItemSelected carries out the choice, and lock or
 * unlock writes through NotesData, patches the cached list entry, refreshes the list and
 * broadcasts a widget update.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotesData;
import zte.com.cn.cloudnotepad.data.NotesData.NOTES_DATA;
import zte.com.cn.cloudnotepad.data.UserData;
import zte.com.cn.cloudnotepad.utils.ControlsUtils;
import zte.com.cn.cloudnotepad.utils.FileUtils;
import zte.com.cn.cloudnotepad.utils.ResourceUtils;

/**
 * Subclasses can change row filling and menu handling by overriding the protected hooks initView,
 * menuItemSelected, doMenuItemSelected and onMoveItemSelected.
 */
public class BaseNotesListAdapter extends BaseAdapter {

    /**
     * 以还原笔记颜色
     */
    public static Integer[] mContentColor = {
            R.color.note_color_1,
            R.color.note_color_2,
            R.color.note_color_3,
            R.color.note_color_4,
            R.color.note_color_5,
            R.color.note_color_6
    };

    /**
     * getCount and getItem read mNoteDateList directly, so this must be non-null before the list
     * asks for rows, and any change to the list must be followed by notifyDataSetChanged, as lock
     * and unlock do.
     */
    public NotesData mNotesData = null;
    /**
     * Used to inflate rows, read resources and start activities; the delete, share and export
     * actions cast it to Activity, and viewNoteDetail checks whether it is a SearchActivity.
     */
    public Context mContext = null;
    public int number = 0;
    
    public BaseNotesListAdapter(Context context, NotesData notesData) {
        mContext = context;
        mNotesData = notesData;
    }

    public int getCount() {
        return mNotesData.mNoteDateList.size();
    }

    public Object getItem(int position) {
        return mNotesData.mNoteDateList.get(position);
    }

    /**
     * The id is just the position, so ids shift whenever notes are added to or removed from the
     * list.
     */
    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A recycled row already carries its ViewHolder as a tag, so the findViewById lookups run
        // only once per inflated row.
        if (null != convertView) {
            holder = (ViewHolder)convertView.getTag();
        } else {

            // Inflating with a null parent means the root's layout parameters from the XML are not
            // applied; the list supplies its own.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.notes_list_item, null);

            holder = new ViewHolder();

            holder.thumbnail = (ImageView)convertView.findViewById(R.id.note_content_thumbnail);
            holder.text = (TextView)convertView.findViewById(R.id.note_content_text);
            holder.selected = (ImageView)convertView.findViewById(R.id.note_selected);
            holder.contentLayout = convertView.findViewById(R.id.note_content_layout);
            holder.title = (TextView)convertView.findViewById(R.id.note_content_title);
            holder.otherContent = (LinearLayout)convertView.findViewById(R.id.note_other_content);
            holder.otherContentLayout = (LinearLayout)convertView.findViewById(R.id.note_other_content_layout);
            convertView.setTag(holder);
        }

        // The base adapter always hides the selection mark, which also clears it on recycled rows.
        holder.selected.setVisibility(View.GONE);

        NOTES_DATA data = (NOTES_DATA) getItem(position);

        initView(data, holder);

        return convertView;
    }

    
    protected void initView(NOTES_DATA data, ViewHolder holder)
    {
        // Recycled rows still hold the icons of the note they showed before, so they are cleared
        // first; without this, icons would pile up on every scroll.
        holder.otherContent.removeAllViews();
        NOTE_LIST_CONTENT noteContent = getNoteContent(data);
        
        holder.title.setText(data.title);

        // A locked note hides its preview text and thumbnail and shows only the lock icon, even
        // though getNoteContent has already decoded the thumbnail.
        if (data.password == 1) {
            holder.text.setVisibility(View.GONE);
            holder.thumbnail.setVisibility(View.GONE);
            noteContent.locked = true;
            holder.otherContent.addView(addImageView(R.drawable.ic_main_lock));
        } else {
            // Text of length 0 or 1 is treated as empty; a single character such as "a" gets no
            // preview line.
            if (noteContent.text == null || noteContent.text.length() <= 1) {
                holder.text.setVisibility(View.GONE);
            } else {
                holder.text.setVisibility(View.VISIBLE);
                holder.text.setText(noteContent.text);
            }

            if (noteContent.bitmap == null) {
                holder.thumbnail.setVisibility(View.GONE);
            } else {
                holder.thumbnail.setVisibility(View.VISIBLE);
                holder.thumbnail.setImageBitmap(noteContent.bitmap);
            }
        }  
        // A wallpaper value that is null, empty or "0" means no background, so the row is painted
        // white.
        if ((null == data.wallpaper || data.wallpaper.equals(""))
                || (data.wallpaper.equals("0"))) {
            holder.contentLayout.setBackgroundColor(mContext.getResources().getColor(R.color.white));
        } else {
            // Values longer than two characters are taken as file names in the wallpaper storage
            // folder; if the file cannot be decoded, getContentBg returns null and the background
            // is cleared.
            if (data.wallpaper.length() > 2) {
                holder.contentLayout.setBackgroundDrawable(getContentBg(data.wallpaper));
            } else {
              // 如果背景资源信息有误，采用默认背景
              	int wallpapeId = Integer.valueOf(data.wallpaper);
              	int i ;
                // Short values are 1-based indexes into mContentColor. For example, "3" gives
                // mContentColor[2], which is note_color_3, while "7" is past the six entries and
                // falls back to white.
                if (wallpapeId <= mContentColor.length)
                 { 
                        i = mContext.getResources().getColor(mContentColor[wallpapeId - 1]);
                  } else {
                      i = mContext.getResources().getColor(R.color.white);
                  }
                holder.contentLayout.setBackgroundColor(i);
            }
        }
        // Status icons are added in a fixed order: lock, reminder, location, file, record.
        if (data.reminder != 0) {
            noteContent.hasReminder = true;
            
            holder.otherContent.addView(addImageView(R.drawable.ic_main_reminder));
        }

        // Any non-null address counts as a location, including an empty string.
        if (data.address != null) {
            noteContent.hasLocation = true;
            holder.otherContent.addView(addImageView(R.drawable.ic_main_location));
        }
        if (noteContent.hasFile) {
        	holder.otherContent.addView(addImageView(R.drawable.ic_main_file));
        }

        if (noteContent.hasRecord) {
        	holder.otherContent.addView(addImageView(R.drawable.ic_main_record));
        }
        
        holder.otherContent.setVisibility(View.VISIBLE);
       
        // The icon strip is shown only when at least one flag is set, so notes without extras take
        // no space for it.
        if (noteContent.locked || noteContent.hasReminder || noteContent.hasLocation || noteContent.hasFile || noteContent.hasRecord) {
        	holder.otherContentLayout.setVisibility(View.VISIBLE);
        } else {
        	holder.otherContentLayout.setVisibility(View.GONE);
        }
            

    }

    /**
     * Builds one small status icon with the shared padding on the left, top and bottom but none on
     * the right. Registering a click listener makes the icon clickable, so a tap on it is taken by
     * the icon and does nothing.
     */
    private View addImageView(int id) {
        ImageView image = new ImageView(mContext);
        image.setImageResource(id);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int padding = (int) mContext.getResources().getDimension(R.dimen.note_list_small_icon_padding);
        layoutParams.setMargins(padding , padding , 0 , padding);
        image.setLayoutParams(layoutParams);
        image.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            { 
            	
            }
        });
        
        return image;
    }
    
    /**
     * Returns true so the caller can report the long press as handled.
     */
    protected boolean doOnItemLongClick(View view, int position)
    {
        showNoteOptionPopupWindow(view, position);
        
        return true;
    }
    
    /**
     * Decodes the wallpaper file and centre-crops it to a strip as wide as the image and one third
     * as tall. For example, 900x1600 becomes 900x300 taken from the middle. The full bitmap is
     * recycled once the strip exists, and null comes back when decoding fails.
     */
    private Drawable getContentBg(String wallpaper)
    {

        File file = new File(FileUtils.getWallPaperStoragePath(), wallpaper);

        Bitmap bitmap;

        BitmapDrawable bd = null;

        bitmap = ResourceUtils.getBitmapFromFile(mContext, file);

        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = w / 3;
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, w, h);
            bitmap.recycle();

            bd = new BitmapDrawable(mContext.getResources(), thumbnail);

            return bd;
        } else {
            return null;
        }
    }
    
    /**
     * Positions at or past the end of the list are ignored. A locked note opens the note only from
     * the password dialog's completion callback, passing true so the pager knows the password was
     * entered.
     */
    public void doOnItemClick(final int position) {
        if (mNotesData.mNoteDateList.size() > position) {
            NOTES_DATA notesData = (NOTES_DATA)mNotesData.mNoteDateList.get(position);
            if (notesData.password == 1) {
                PasswordDialog passwordDlg = new PasswordDialog(mContext);
                passwordDlg.setOnCompleteListener(new PasswordDialog.OnCompleteListener() {
                    public boolean onComplete() {
                        viewNoteDetail(position, true);
                        return true;
                    }
                });
            }else {
                viewNoteDetail(position, false);
            }
        }
    }
    
    /**
     * The pager receives the list position; "isEnterPassword" is added only when true, and the
     * current search text is added when the list lives in SearchActivity.
     */
    public void viewNoteDetail(final int position, final boolean isEnterPassword) {
        Intent intentDetail = new Intent(mContext, ViewNotePagerActivity.class);
        intentDetail.putExtra("position", position);
        if(isEnterPassword) {
            intentDetail.putExtra("isEnterPassword", true);
        }
        if (mContext instanceof SearchActivity) {
            intentDetail.putExtra("searchString", ((SearchActivity) mContext).mSearchString);
        }
        mContext.startActivity(intentDetail);
    }
    
    
    /**
     * Parses the note's content string into controls and scans them in order, picking the first
     * non-empty text, the first decodable image and whether a record or other-file control exists.
     * A control that throws when read is skipped.
     */
    private NOTE_LIST_CONTENT getNoteContent(NOTES_DATA data)
    {
        Log.d("wangna", "getNoteContent"); 
        NOTE_LIST_CONTENT noteContent = new NOTE_LIST_CONTENT();

        ControlsUtils controlsUtils = new ControlsUtils();

        controlsUtils.setControls(data.content);

        int count = controlsUtils.getControlsSize();

        
        Bitmap bitmap = null;

        for (int i = 0; i < count; i++) {
        	
            ControlsUtils.CONTROL_DATA controlData = null;

            // The scan stops early once text, thumbnail, file and record have all been found,
            // since later controls can add nothing.
            if (noteContent.text == null || noteContent.bitmap == null
            		|| !noteContent.hasFile || !noteContent.hasRecord) {
                try {
                    controlData = controlsUtils.getControlData(i);
                } catch (Exception e) {
                    continue;
                }
            } else {
            	//已获取到文本框内容和一张缩略图,跳出循环
                break;
            }

            // Only the first non-empty text control becomes the preview; later text controls are
            // not joined to it.
            if (noteContent.text == null 
            		&& controlData.type.equals("text")
            		&& !controlData.content.equals("")) {
                noteContent.text = controlData.content;
            }

            // Picture, doodle and handwrite controls store the image file name in content, while
            // video controls use name for their preview image. If decoding fails, the bitmap stays
            // null and later controls are still tried.
            if (noteContent.bitmap == null) {
                if (controlData.type.equals("picture")
                        || controlData.type.equals("doodle")
                        || controlData.type.equals("handwrite")) {
                    bitmap = getContentPic(FileUtils.getResourceStoragePath(), controlData.content);                    
                    if (bitmap != null) {
                        noteContent.bitmap = bitmap;
                    }
                } else if (controlData.type.equals("video")) {
                    bitmap = getContentPic(FileUtils.getResourceStoragePath(), controlData.name);
                    if (bitmap != null) {
                        noteContent.bitmap = bitmap;
                    }
                }
            }
            
            // Record and other-file controls set their flag once and record the matching icon id;
            // initView decides which icons to show from the flags.
            if (!noteContent.hasRecord) {
	            if (controlData.type.equals("record")) {
	            	noteContent.hasRecord = true;
	            	noteContent.otherContentId.add(Integer.valueOf(R.drawable.ic_main_record));
	            }
            }
            
            if (!noteContent.hasFile) {
	            if (controlData.type.equals("other")) {
	            	noteContent.hasFile = true;
	            	noteContent.otherContentId.add(Integer.valueOf(R.drawable.ic_main_file));
	            }
            }
            
            if (data.address != null) {
                noteContent.otherContentId.add(Integer.valueOf(R.drawable.ic_main_location));
            }
        }

        return noteContent;
    }
    
    /**
     * Loads an image from filePath/content. A portrait image is centre-cropped to a square as wide
     * as the image, so 600x800 becomes 600x600 and the original is recycled. Landscape or square
     * images are returned at full size. Any Throwable, including running out of memory while
     * decoding, ends in null.
     */
    private Bitmap getContentPic(String filePath, String content)
    {
        File file = null;
        Bitmap bitmap = null;

        try {
            file = new File(filePath, content);
            bitmap = ResourceUtils.getBitmapFromFile(mContext, file);

            int width = NoteApp.getInstance().getScreenWidth();
            width = (int)((double)width * 0.4);

            if (bitmap != null) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                if(w < h){
                    h = w;
                    Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, w, h);
                    bitmap.recycle();
                    bitmap = thumbnail;
                }
                        
            }
            return bitmap;

        } catch(Throwable tr) {
            tr.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Casts the drawable to BitmapDrawable and returns its bitmap; any other drawable type fails
     * the cast inside the try, so the result is null.
     */
    private Bitmap getContentPic(Drawable drawable)
    {
        Bitmap bitmap = null;
        try {
            BitmapDrawable bd = (BitmapDrawable)drawable;
            bitmap = bd.getBitmap();
            if (bitmap != null) {
                bitmap.getWidth();
                bitmap.getHeight();
            } 
            return bitmap;
        } catch(Throwable tr) {
            tr.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Asks ResourceUtils for the list icon that matches a file MIME type, passing no file.
     */
    public Bitmap getContentOther(String fileMime)
    {
        Bitmap bitmap = ResourceUtils.getBitmapListIcon(mContext, null, fileMime);
        return bitmap;
    }
    
    /**
     * Decodes the recorded-note icon from resources each time it is called.
     */
    @SuppressWarnings("unused")
	private Bitmap getContentRecord()
    {
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.ic_note_paper_list_recorded);
        return bitmap;
    }

    /**
     * Builds the long-press menu for one row, hiding lock or unlock to match the note's current
     * state. An exception from show is swallowed, so the press just shows nothing.
     */
    private void showNoteOptionPopupWindow(View view, final int position)
    {
        PopupMenu mPopupMenu = new PopupMenu(mContext, view);
        mPopupMenu.getMenuInflater().inflate(R.menu.note_list_option_menu, mPopupMenu.getMenu());

        final NOTES_DATA data = (NOTES_DATA)getItem(position);

        initMenuItem(mPopupMenu, data.password);

        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                // The password state captured when the menu was built is passed on, not re-read
                // when the item is chosen.
                return menuItemSelected(position, item, data.password);
            }
        });

        try {
            mPopupMenu.show();
        } catch (Exception e) {

        }

    }

    /**
     * A password value of 0 hides Unlock and any other value hides Lock, so only one of the two is
     * ever offered.
     */
    private void initMenuItem(PopupMenu popupMenu, int password)
    {
        MenuItem lockItem = popupMenu.getMenu().findItem(R.id.menu_notelist_lock);
        MenuItem unlockItem = popupMenu.getMenu().findItem(R.id.menu_notelist_unlock);
        if (password == 0) {
            unlockItem.setVisible(false);
        } else {
            lockItem.setVisible(false);
        }
    }

    /**
     * Edit needs internal space and share or export need external space; the storage helpers
     * return 0 for too little space and -1 for storage in use. Either case shows a toast and
     * returns true, so the click is consumed without acting.
     */
    protected boolean menuItemSelected(final int position, final MenuItem item, int password)
    {
        final NOTES_DATA data = (NOTES_DATA)getItem(position);

        if (item.getItemId() == R.id.menu_notelist_edit) {
            int intStorageState = NoteApp.getInstance().hasEnoughInternalStorage();

            if (intStorageState == 0) {
                Toast.makeText(mContext,
                        mContext.getString(R.string.phone_not_enough),
                        Toast.LENGTH_SHORT).show();
                return true;
            } else if (intStorageState == -1) {
                Toast.makeText(mContext,
                        mContext.getString(R.string.storage_occupy_prompt),
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        }

        if (item.getItemId() == R.id.menu_notelist_share
                || item.getItemId() == R.id.menu_notelist_export) {
            int extStorageState = NoteApp.getInstance().hasEnoughExtStorage();

            if (extStorageState == 0) {
                Toast.makeText(mContext,
                        mContext.getString(R.string.sdcard_not_enough),
                        Toast.LENGTH_SHORT).show();
                return true;
            } else if (extStorageState == -1) {
                Toast.makeText(mContext,
                        mContext.getString(R.string.storage_occupy_prompt),
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        }

        // For a locked note this returns false at once; the real action runs later in the password
        // dialog's completion callback.
        if (password == 1) {
            PasswordDialog passwordDlg = new PasswordDialog(mContext);
            passwordDlg.setOnCompleteListener(new PasswordDialog.OnCompleteListener() {
                public boolean onComplete() {
                    return doMenuItemSelected(position, item, data);
                }
            });
            return false;
        }

        return doMenuItemSelected(position, item, data);
    }

    /**
     * Carries out the chosen menu action for the note at position. Each handled item returns true;
     * unknown items return false.
     */
    protected boolean doMenuItemSelected(final int position, MenuItem item, final NOTES_DATA data)
    {
        switch (item.getItemId()) {
            case R.id.menu_notelist_edit:
                {
                    Intent intent = new Intent(mContext, CreateNewNoteActivity.class);
                    intent.putExtra("id", data.id);
                    mContext.startActivity(intent);
                    return true;
                }

            case R.id.menu_notelist_info:
                {
                    CreateAlertDialog.CreateInfoAlertDlg(mContext, data);
                    return true;
                }

            case R.id.menu_notelist_delete:
                {
                    // The delete dialog gets the note id and a ControlsUtils parsed from its
                    // content; like share and export, it needs the context to be an Activity.
                    ControlsUtils controlsUtils = new ControlsUtils();
                    controlsUtils.setControls(data.content);
                    CreateAlertDialog.CreateDeleteAlertDlg((Activity)mContext, data.id,
                            controlsUtils);
                    return true;
                }

            case R.id.menu_notelist_share:
                {
                    CreateAlertDialog.CreateShareDlg((Activity)mContext, data);
                    return true;
                }

            case R.id.menu_notelist_export:
                {
                    CreateAlertDialog.CreateExportDlg((Activity)mContext, data);
                    return true;
                }

            case R.id.menu_notelist_move:
                {
                    // The move dialog starts from the note's current notebook and reports the
                    // chosen one to onMoveItemSelected.
                    MoveNotebookDialog moveDlg = new MoveNotebookDialog(mContext, data.notebook);
                    moveDlg.setOnMoveCompleteListener(new MoveNotebookDialog.OnMoveCompleteListener() {
                        public void onMoveComplete(String notebook) {
                            onMoveItemSelected(notebook, data);
                        }
                    });
                    return true;
                }

            case R.id.menu_notelist_lock:
                {
                    UserData userData = new UserData(mContext);

                    // If a password already exists, the note is locked at once. Otherwise the
                    // password settings screen opens, and the note is locked only when that screen
                    // reports completion.
                    if (userData.getPassword() != null) {
                        ContentValues values = new ContentValues();

                        values.put("password", "1");

                        // The database row and the cached list entry are both updated so the row
                        // redraws as locked without a reload; position must still point at the
                        // same note.
                        mNotesData.updateNoteData(data.id, values);
                        mNotesData.mNoteDateList.get(position).password = 1;
                        notifyDataSetChanged();

                        Toast.makeText(mContext,
                                mContext.getString(R.string.lock_message),
                                Toast.LENGTH_SHORT).show();
                        
                        // 加密/解密笔记后发广播通知widget刷新数据
                        Intent updateWidgetIntent = new Intent(
                                "talletia.com.cn.cloudnotepad.APPWIDGET_UPDATE").setPackage(NoteApp.getInstance().getPackageName());
                        // setPackage limits the broadcast to this app's own receivers, which
                        // refresh the widget's data.
                        mContext.sendBroadcast(updateWidgetIntent);
                    } else {
                        Intent intentPassword = new Intent(mContext,
                                PasswordSettingsActivity.class);

                        // The completion listener is set statically before the activity starts, so
                        // it must be in place when the settings screen finishes.
                        PasswordSettingsActivity
                                .setOnCompleteListener(new PasswordSettingsActivity.OnCompleteListener() {
                                    public void onComplete() {
                                        ContentValues values = new ContentValues();

                                        values.put("password", "1");

                                        mNotesData.updateNoteData(data.id, values);
                                        mNotesData.mNoteDateList.get(position).password = 1;
                                        notifyDataSetChanged();

                                        // 加密/解密笔记后发广播通知widget刷新数据
                                        Intent updateWidgetIntent = new Intent(
                                                "talletia.com.cn.cloudnotepad.APPWIDGET_UPDATE").setPackage(NoteApp.getInstance().getPackageName());
                                        mContext.sendBroadcast(updateWidgetIntent);
                                    }
                                });

                        mContext.startActivity(intentPassword);
                    }

                    return true;
                }

            // Unlock makes no password check here because menuItemSelected has already asked for
            // the password on a locked note.
            case R.id.menu_notelist_unlock:
                {
                    ContentValues values = new ContentValues();

                    values.put("password", "0");

                    mNotesData.updateNoteData(data.id, values);
                    mNotesData.mNoteDateList.get(position).password = 0;
                    notifyDataSetChanged();

                    Toast.makeText(mContext,
                            mContext.getString(R.string.unlock_message),
                            Toast.LENGTH_SHORT).show();
                    
                    // 加密/解密笔记后发广播通知widget刷新数据
                    Intent updateWidgetIntent = new Intent(
                            "talletia.com.cn.cloudnotepad.APPWIDGET_UPDATE").setPackage(NoteApp.getInstance().getPackageName());
                    mContext.sendBroadcast(updateWidgetIntent);
                    return true;
                }

            default:
                {
                    return false;
                }
        }
    }
    
    /**
     * Empty hook called after a notebook is chosen in the move dialog; subclasses override it to
     * apply the move.
     */
    protected void onMoveItemSelected(String notebook, NOTES_DATA data)
    {

    }
    
    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    public static class ViewHolder
    {
        ImageView thumbnail;

        TextView title;

        TextView text;
        
        ImageView selected;
        
        View contentLayout;

        LinearLayout otherContent;
        
        LinearLayout otherContentLayout;
    }
    
    /**
     * Per-row summary built fresh by getNoteContent for every getView call and filled in further
     * by initView for lock, reminder and location.
     */
    public static class NOTE_LIST_CONTENT
    {
        public String text = null;
        
        public Bitmap bitmap = null;
        
        public boolean hasRecord = false;
        
        public boolean hasReminder = false;
        
        public boolean hasFile = false;
        
        public boolean hasLocation = false;
        
        public boolean locked = false;
        
        public ArrayList<Integer> otherContentId = new ArrayList<Integer>();
    }
}
