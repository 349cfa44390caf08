/*
 * Supplies the rows of a home-screen app widget's collection view, one row per note returned by
 * NotesData.getNoteWidgetItems. The factory converts each note into a NOTE_CONTENT holding preview
 * text, attachment flags and a bitmap. getViewAt then builds a RemoteViews row from that entry:
 * title, text, a thumbnail recomputed from the note's raw content, status icons, and a fill-in
 * intent carrying the row position. getCount reloads the whole list on every call, so rows are
 * built from the latest query. The context and the list are state shared across these calls.
 */
package zte.com.cn.cloudnotepad.widget;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.io.File;
import java.util.ArrayList;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotesData;
import zte.com.cn.cloudnotepad.data.NotesData.NOTES_DATA;
import zte.com.cn.cloudnotepad.ui.ViewNotePagerActivity;
import zte.com.cn.cloudnotepad.utils.ControlsUtils;
import zte.com.cn.cloudnotepad.utils.ControlsUtils.CONTROL_DATA;
import zte.com.cn.cloudnotepad.utils.DataFormatUtils;
import zte.com.cn.cloudnotepad.utils.FileUtils;
import zte.com.cn.cloudnotepad.utils.ResourceUtils;
import zte.com.cn.cloudnotepad.widget.ZteNoteAppWidgetProvider.NOTE_CONTENT;

public class ZteNoteAppWidgetService extends RemoteViewsService {

	static final String TAG = "ZteNoteAppWidgetService";

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		Log.v(TAG,"onGetViewFactory");
		return new ZteNoteFactory(getApplicationContext(), intent);
	}

	/**
	 * Serves as the collection's RemoteViewsFactory; as a BroadcastReceiver, its only added
	 * behaviour is that onReceive replaces the stored context.
	 */
	public static class ZteNoteFactory extends BroadcastReceiver implements RemoteViewsFactory {
		/**
		 * Widget rows indexed by position; getCount replaces the list wholesale and getViewAt
		 * reads it by position.
		 */
		ArrayList<NOTE_CONTENT> mData;
		private Context mContext;

		protected ZteNoteFactory(Context context, Intent intent) {
			mContext = context;
			// Loads once at construction so the list is already filled before the first getCount.
			mData = getWidgetNoteDate(mContext);
		}

		/**
		 * This constructor leaves mContext and mData null; only onReceive sets mContext
		 * afterwards.
		 */
		public ZteNoteFactory() {
		}

		@Override
		public int getCount() {
			// The refresh happens here, so positions later passed to getViewAt must be below this
			// size.
			mData = getWidgetNoteDate(mContext);
			return mData.size();
		}

		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews rv = new RemoteViews(mContext.getPackageName(),
					R.layout.appwidget_child);
			// Counts visible status icons; zero hides both the divider and the icon row below.
			int iconNum = 0;
			rv.setTextViewText(R.id.appwidget_note_title, mData.get(position).title);

			String mNoteText = mData.get(position).text;
			// A missing or empty preview is hidden rather than shown as a blank line.
			if (mNoteText == null || mNoteText.equals("")) {
				rv.setViewVisibility(R.id.appwidget_note_text, View.GONE);
			} else {
				rv.setTextViewText(R.id.appwidget_note_text, mNoteText);
				rv.setViewVisibility(R.id.appwidget_note_text, View.VISIBLE);
			}
			
			// The thumbnail is derived again from the raw content rather than taken from the
			// entry's bitmap; for a locked note (password 1) it is null, so the image view is
			// hidden.
			Bitmap mBitmapBP = getBitmapBP(mData.get(position).content,
					mData.get(position).password,
					mData.get(position).text,
					mData.get(position).address,
					mData.get(position).map);
			if(mBitmapBP == null){
				rv.setViewVisibility(R.id.appwidget_note_image, View.GONE);
			}else{
				rv.setViewVisibility(R.id.appwidget_note_image, View.VISIBLE);
				rv.setImageViewBitmap(R.id.appwidget_note_image, mBitmapBP);
			}

			if (mData.get(position).password == 1) {
				rv.setImageViewResource(R.id.lock, R.drawable.ic_main_lock);
				rv.setViewVisibility(R.id.lock, View.VISIBLE);
				iconNum++;
			} else {
				rv.setViewVisibility(R.id.lock, View.GONE);
			}

			// Any positive reminder value shows the icon; zero or negative hides it.
			if (mData.get(position).reminder > 0) {
				rv.setImageViewResource(R.id.reminder, 
						R.drawable.ic_main_reminder);
				rv.setViewVisibility(R.id.reminder, View.VISIBLE);
				iconNum++;
			} else {
				rv.setViewVisibility(R.id.reminder, View.GONE);
			}

			if (mData.get(position).hasRecord) {
				rv.setImageViewResource(R.id.record, R.drawable.ic_main_record);
				rv.setViewVisibility(R.id.record, View.VISIBLE);
				iconNum++;
			} else {
				rv.setViewVisibility(R.id.record, View.GONE);
			}

			// Only a null address hides the icon, so an empty address string still shows it.
			if (mData.get(position).address != null) {
				rv.setImageViewResource(R.id.location,R.drawable.ic_main_location);
				rv.setViewVisibility(R.id.location, View.VISIBLE);
				iconNum++;
			} else {
				rv.setViewVisibility(R.id.location, View.GONE);
			}

			if (mData.get(position).hasFile) {
				rv.setImageViewResource(R.id.file, R.drawable.ic_main_file);
				rv.setViewVisibility(R.id.file, View.VISIBLE);
				iconNum++;
			} else {
				rv.setViewVisibility(R.id.file, View.GONE);
			}

			
			// Example: a note with only a reminder gives iconNum 1, so the divider and icon row
			// are shown.
			if(iconNum > 0){
				rv.setViewVisibility(R.id.divder, View.VISIBLE);
				rv.setViewVisibility(R.id.note_other_content_layout,
						View.VISIBLE);
			} else {
				rv.setViewVisibility(R.id.divder, View.GONE);
				rv.setViewVisibility(R.id.note_other_content_layout,
						View.GONE);
			}
			
			// Only the position is filled in; the platform merges it into the collection's pending
			// intent template, so a click identifies the tapped row.
			Intent launchViewIntent = new Intent();
			launchViewIntent.putExtra("position", position);
			rv.setOnClickFillInIntent(R.id.appwidget_notes_child, launchViewIntent);
			return rv;
		}

		@Override
		public RemoteViews getLoadingView() {
			Log.v(TAG,"getLoadingView");
			// Returning null lets the platform show its default loading view.
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int position) {
			// Ids equal positions, which hasStableIds reports as stable.
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public void onCreate() {
		}

		@Override
		public void onDataSetChanged() {
		}

		@Override
		public void onDestroy() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// The only effect of a broadcast is to swap the context used for resources and
			// queries.
			mContext = context;
		}
		
		/**
		 * Builds an icon view with wrap_content size and the small-icon padding as left, top and
		 * bottom margins; its click listener does nothing, so it only consumes clicks.
		 */
		private View addImageView(int drawableId){
			ImageView img = new ImageView(mContext);
			img.setImageResource(drawableId);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int iconPadding = (int) mContext.getResources().getDimension(R.dimen.note_list_small_icon_padding);
			params.setMargins(iconPadding, iconPadding, 0, iconPadding);
			img.setLayoutParams(params);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			return img;
		}
		
		/**
		 * For unlocked notes, scans the controls in order and keeps the first picture, doodle or
		 * handwrite whose file decodes. Without one, it falls back to the saved map image when an
		 * address is set. A locked note always gives null.
		 */
		private Bitmap getBitmapBP(String content, int password,
				String text, String address, String map) {
			Bitmap mBitmap = null;
			boolean isPrivacy = password == 1;

			if (!isPrivacy) {
				ControlsUtils controlsUtils = new ControlsUtils();
				controlsUtils.setControls(content);
				int controlsSize = controlsUtils.getControlsSize();
				for (int i = 0; i < controlsSize; i++) {
					// The scan stops early only when text is non-null; otherwise it runs to the
					// end, but the null check below stops a found bitmap from being replaced.
					if (text != null && mBitmap != null) {
						break;
					}
					CONTROL_DATA control;
					try {
						control = controlsUtils.getControlData(i);
					} catch (Exception e) {
						// A control that cannot be read is skipped rather than ending the scan.
						continue;
					}
					if (mBitmap == null) {
						if (control.type.equals("picture") ||
								control.type.equals("doodle") ||
								control.type.equals("handwrite")) {//picture
							mBitmap = getContentPic(mContext, FileUtils.getResourceStoragePath(), control.content);
						}
					}
				}
				if (mBitmap == null) {
					if (address != null) {
						mBitmap = getContentPic(mContext, FileUtils.getLocationStoragePath(), map);
					}
				}
			}
			return mBitmap;
		}
		
		/**
		 * Same scan as getBitmapBP, but for video (looked up by the control's name), record (a
		 * fixed drawable) and other (a list icon from the content). Only the first control of one
		 * of these types is used.
		 */
		private Bitmap getBitmapSP(String content, int password,
				String text, String address, String map) {
			Bitmap mBitmap = null;
			boolean isPrivacy = password == 1;

			if (!isPrivacy) {
				ControlsUtils controlsUtils = new ControlsUtils();
				controlsUtils.setControls(content);
				int controlsSize = controlsUtils.getControlsSize();
				for (int i = 0; i < controlsSize; i++) {
					if (text != null && mBitmap != null) {
						break;
					}
					CONTROL_DATA control;
					try {
						control = controlsUtils.getControlData(i);
						// Once a bitmap is set, the remaining controls are skipped.
						if (mBitmap != null) {
							continue;
						}
					} catch (Exception e) {
						continue;
					}
					if (control.type.equals("video")) {//video
						mBitmap = getContentPic(mContext, FileUtils
								.getResourceStoragePath(),
								control.name);
					} else if (control.type.equals("record")) {//record
						mBitmap = getContentRecord(mContext);
					} else if (control.type.equals("other")) {//other
						mBitmap = getContentOther(mContext, control.content);
					}
				}
			}
			return mBitmap;
		}
		
		/**
		 * Decodes the file named pic under path. A square image is returned as is; otherwise it is
		 * center-cropped to its shorter side. Example: 800x600 gives a 600x600 thumbnail. Any
		 * Throwable, out-of-memory included, yields null.
		 */
		private Bitmap getContentPic(Context mContext, String path, String pic){
			try {
				File picFile = new File(path, pic);
				Bitmap bitmap = ResourceUtils.getBitmapFromFile(mContext,
						picFile);
				if (bitmap != null) {
					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					if (width == height) {
						return bitmap;
					}
					int edge = 0;
					edge = width < height ? width : height;
					Bitmap cutBitmap = ThumbnailUtils.extractThumbnail(bitmap,
							edge, edge);
					// The original is recycled because only the cropped copy is returned.
					bitmap.recycle();
					return cutBitmap;
				} else {
					return null;
				}
			} catch (Throwable iv) {
				iv.printStackTrace();
				return null;
			}
		}
		
		public Bitmap getContentOther(Context context,String content){
			Bitmap bitmap = ResourceUtils.getBitmapListIcon(context,null,content);
			return bitmap;
		}
		
		private Bitmap getContentRecord(Context mContext){
			// Records have no preview image, so a fixed recorded icon stands in.
			return BitmapFactory.decodeResource(
					mContext.getResources(),
					R.drawable.ic_note_paper_list_recorded);
		}
		
		/**
		 * Returns null when the query returns null, and an empty list when there are no widget
		 * notes.
		 */
		private ArrayList<NOTE_CONTENT> getWidgetNoteDate(Context context){
			ArrayList<NOTE_CONTENT> mNOTE_CONTENT = new ArrayList<NOTE_CONTENT>();
			ArrayList<NOTES_DATA> noteItems = new ArrayList<NOTES_DATA>();
			NotesData mNotesData = new NotesData(context);
			noteItems = mNotesData.getNoteWidgetItems();
			if(noteItems != null){
				for(int i=0;i<noteItems.size();i++){
					mNOTE_CONTENT.add(getNoteContent(context, noteItems.get(i)));
				}
				return mNOTE_CONTENT;
			}
			return null;
		}
		
		private NOTE_CONTENT getNoteContent(Context context,
		        NotesData.NOTES_DATA notes_data){
			NOTE_CONTENT note_content = new NOTE_CONTENT();
			long timeMillis = notes_data.updated;
			// The update timestamp is stored as a formatted date and time string.
			note_content.time = DataFormatUtils.formatYearMonthDayTimeString(context, timeMillis);
			note_content.title = notes_data.title;
			note_content.address = notes_data.address;
			note_content.password = notes_data.password;
			note_content.map = notes_data.map;
			note_content.reminder = notes_data.reminder;
			note_content.status = notes_data.reminder_status;
			if (notes_data.password != 1) {
				ControlsUtils controlsUtils = new ControlsUtils();
				controlsUtils.setControls(notes_data.content);
				int controlsSize = controlsUtils.getControlsSize();
				for (int i = 0; i < controlsSize; i++) {
					// Stops once both text and bitmap are found, so hasRecord and hasFile reflect
					// only the controls scanned before that point.
					if (note_content.text != null && note_content.bitmap != null) {
						break;
					}
					CONTROL_DATA control;
					try {
						control = controlsUtils.getControlData(i);
					} catch (Exception e) {
						continue;
					}

					if (note_content.text == null) {
						if (control.type.equals("text")) {//text
							// Empty text controls are skipped so a later text control can supply
							// the preview.
							if(!control.content.equals("")){
								note_content.text = control.content;
							}
						}
					}
					// The first media control of any listed type supplies the bitmap. Example:
					// controls text, record, picture give the text preview, then the recorded icon
					// and hasRecord; the loop stops before the picture.
					if (note_content.bitmap == null) {
						if (control.type.equals("picture") ||
								control.type.equals("doodle") ||
								control.type.equals("handwrite")) {//picture
							note_content.bitmap = getContentPic(context, FileUtils.getResourceStoragePath(), control.content);
						} else if (control.type.equals("video")) {//video
							note_content.bitmap = getContentPic(context, FileUtils.getResourceStoragePath(), control.name);
						} else if (control.type.equals("record")) {//record
							note_content.bitmap = getContentRecord(context);
						} else if (control.type.equals("other")) {//other
							note_content.bitmap = getContentOther(context, control.content);
						}
					}
					if (!note_content.hasRecord && control.type.equals("record")) {
						note_content.hasRecord = true;
					}
					if (!note_content.hasFile && control.type.equals("other")) {
						note_content.hasFile = true;
					}
				}
				// A note with an address but no media falls back to its saved map image.
				if (note_content.bitmap == null && notes_data.address != null) {
					note_content.bitmap =
					    getContentPic(context, FileUtils.getLocationStoragePath(),
							notes_data.map);
				}
			} else {
				// Locked notes show the unlock drawable and keep null text and false attachment
				// flags, hiding their content.
				note_content.bitmap = BitmapFactory.decodeResource(
						context.getResources(),
						R.drawable.ic_unlock);
			}
			note_content.content = notes_data.content;
			// filePath is always the location storage directory, whatever the note contains.
			note_content.filePath = FileUtils.getLocationStoragePath();
			return note_content;
		}
		
	}
 }
