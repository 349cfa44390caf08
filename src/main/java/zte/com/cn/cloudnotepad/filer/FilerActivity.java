/*
 * A directory browser that lists one folder at a time, hiding names starting with a dot and files
 * of zero length, with folders sorted ahead of files. fillData is the single place that changes
 * folders: it replaces the static mCurDir and mCurFiles, sorts, relabels the path button and
 * rebinds the list. Folder taps, breadcrumb picks from the action-bar popup and Back all go
 * through it. The launching intent's action sets the mode: in attach mode a tapped file is
 * returned as the result, while the OK item publishes the current folder path to FilerSaveAsAlert.
 */
package zte.com.cn.cloudnotepad.filer;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.talletia.mifavor.widget.ListActivityZTE;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import zte.com.cn.cloudnotepad.R;

public class FilerActivity extends ListActivityZTE {

    /**
     * Compared against the launching intent's action; mState stays null when the intent has no
     * action, so no mode check matches.
     */
    private static final String STATE_ATTACH="cloudnotepad.getattach";
    private static final String STATE_SAVEAS="cloudnotepad.saveas";
    private String mState;
    
    /**
     * Static, so the current folder and its sorted entry names are reachable from other classes;
     * list positions index into mCurFiles, so it must keep the order the list shows.
     */
    public static File mCurDir;
    public static ArrayList<String> mCurFiles = new ArrayList<String>();
    private FilerListAdapter mFilerListAdapter;
    
    private ActionBar mActionBar;
    private Button mPathMenuButton;
    
    private ListPopupWindow mPathPopupWindow;
    private ArrayList<File> mPathArray = new ArrayList<File>();
    
    /**
     * True during touch scrolling and flinging; passed to ThumbnailLoader.loadDrawable and exposed
     * through getScrollingState.
     */
    boolean mIsScrolling = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filer);
        
        //add indicator here
        setIndicatorColor(getResources().getColor(R.color.activity_indicator_color));
        
        ListView listView = (ListView)findViewById(android.R.id.list);
        listView.setOnScrollListener(mOnScrollListener);
        
        // Must run before fillData, which sets text on the button created here.
        initActionBar();
        
        Intent intent = getIntent();
        String action = intent.getAction();
        if (action != null) {
            mState = action;
        }
        
        String filePath = FilerUtils.getInitPath();
        
        mFilerListAdapter = new FilerListAdapter(this);
        fillData(filePath);
    }
    
    private void initActionBar() {
        mActionBar = getActionBar();
        // The mask lets this call turn on the custom view and turn off home-as-up without touching
        // other options; the next line turns up navigation back on.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM
                | ActionBar.DISPLAY_HOME_AS_UP);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        View mPathActionBar = LayoutInflater.from(this).inflate(R.layout.filer_filepath_actionbar,
                null);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        mActionBar.setCustomView(mPathActionBar, layoutParams);
        mPathMenuButton = (Button) mPathActionBar.findViewById(R.id.file_path_menu);
        mPathMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                createPathPopupWindow();

            }
        });
    }

    /**
     * The popup is rebuilt on every click, so its breadcrumbs always match the folder shown at
     * that moment.
     */
    protected void createPathPopupWindow() {
        mPathPopupWindow = new ListPopupWindow(this, null);
        mPathPopupWindow.setAnchorView(mPathMenuButton);

        // getPathArray only inserts, so the previous breadcrumbs must be cleared first.
        mPathArray.clear();
        getPathArray(mCurDir);
        FilerPathAdapter filePathAdapter = new FilerPathAdapter(this, mPathArray);
        mPathPopupWindow.setAdapter(filePathAdapter);

        mPathPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                doPathPopupWindowClick(position);
            }
        });
        mPathPopupWindow.setModal(true);
        mPathPopupWindow.setWidth(getResources()
                .getDimensionPixelSize(R.dimen.filer_path_popupwidow_width));
        // Shifts the popup 100 pixels left of the button.
        mPathPopupWindow.setHorizontalOffset(-100);
        mPathPopupWindow.show();
    }

    protected void doPathPopupWindowClick(int position) {
        File file = mPathArray.get(position);
        fillData(file.getPath());
        mPathPopupWindow.dismiss();
    }

    /**
     * Walks up the parents, inserting each at index 0 so outer folders come first, and stops at a
     * storage root. Example: sdroot/a/b gives [b], then [a, b]; at sdroot the phone root (if any)
     * goes to 0 and sdroot to 1, giving [phone, sdroot, a, b]. Ending at the phone root appends
     * the sdcard root instead: [phone, a, b, sdroot]. The folder must lie under one of the roots,
     * or getParent eventually returns null and new File(null) throws NullPointerException.
     */
    private void getPathArray(File fl) {
        if (fl.getPath().equals(FilerUtils.mRootSdcardPath)) {
            if (FilerUtils.mRootPhonePath != null) {
                mPathArray.add(0, new File(FilerUtils.mRootPhonePath));
            }
            mPathArray.add(FilerUtils.mRootPhonePath != null ? 1 : 0, fl);
        } else if (fl.getPath().equals(FilerUtils.mRootPhonePath)) {
            if (FilerUtils.mRootSdcardPath != null) {
                mPathArray.add(new File(FilerUtils.mRootSdcardPath));
            }
            mPathArray.add(0, fl);
        } else {
            File flp = new File(fl.getParent());
            mPathArray.add(0, fl);
            getPathArray(flp);
        }
    }

    /**
     * Order matters: the list is emptied and mCurDir set before reading, and the comparator
     * resolves names against mCurDir.
     */
    private void fillData(String path) {
        mCurFiles.clear();
        mCurDir = new File(path);

        getCurFiles();
        Collections.sort(mCurFiles, mFileComparatorByName);
        
        mPathMenuButton.setText(mCurDir.getName());
        // Setting the adapter again makes the ListView rebuild its rows for the new contents.
        setListAdapter(mFilerListAdapter);
    }
    
    private void getCurFiles() {
        // list() returns null when the path is not a readable directory; the list then stays
        // empty.
        String[] files = mCurDir.list();
        if(files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].startsWith("."))        // 不显示隐藏文件
                continue;

            File newfile=new File(mCurDir, files[i]);

            // 不显示大小为0B的文件
            if ((newfile.isDirectory() == true) || ((newfile.length()) != 0)) {
                mCurFiles.add(files[i]);
            }
        }    
  }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True for the items handled here; other ids defer to the superclass.
        boolean rs = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.menu_filer_ok:
                // The OK item publishes the folder being viewed, not a file, then closes.
                FilerSaveAsAlert.saveAsFilepath = mCurDir.getPath();
                finish();
                break;
            case R.id.menu_filer_cancel:
                finish();
                break;
            default:
                rs = super.onOptionsItemSelected(item);
                break;
        }
        return rs;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The row position maps straight into mCurFiles, which holds the sorted names shown.
        File file= new File(mCurDir, mCurFiles.get(position));

        if(file.isDirectory()) {
            fillData(file.getPath());
        } else {
            // Files only act in attach mode; in any other mode tapping a file does nothing.
            if(file.exists() && STATE_ATTACH.equals(mState)) {
                setAttachFile(file);
            }
        }
    }

    private void setAttachFile(File file) {
        Intent intent=new Intent();
        Uri filepath= Uri.fromFile(file);
        intent.setData(filepath);
        // String.valueOf on a File yields its path string.
        intent.putExtra("currentDir", String.valueOf(mCurDir));
        intent.putExtra("fileName", file.getName());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // At either storage root Back closes the screen; anywhere else it moves up one folder.
        if(mCurDir.getPath().equals(FilerUtils.mRootSdcardPath) || mCurDir.getPath().equals(FilerUtils.mRootPhonePath)) {
            finish();
        } else {
            doBackPressed();
        }
    }
    private void doBackPressed() {
        fillData(mCurDir.getParent());
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.filer_menu, menu);
    	MenuItem ok=menu.findItem(R.id.menu_filer_ok);
    	// In attach mode a file tap ends the selection, so the OK item is hidden.
    	if(STATE_ATTACH.equals(mState)) {
    	    ok.setVisible(false);
    	}
        return super.onCreateOptionsMenu(menu);
    }
    
    public boolean getScrollingState() {
        return mIsScrolling;
    }
    
    /**
     * Resolves each name against mCurDir, then puts folders before files and orders same-kind
     * entries with a Chinese-locale collator. Example: folder "b" against file "a.txt" gives -1,
     * so the folder comes first despite the letters. Entries that are neither file nor folder
     * compare equal to everything.
     */
    private Comparator mFileComparatorByName = new Comparator() {
        Comparator collator = Collator.getInstance(Locale.CHINA);

        @Override
        public int compare(Object lhs, Object rhs) {
            int compareResult = 0;
            File file1 = new File(mCurDir, (String) lhs);
            File file2 = new File(mCurDir, (String) rhs);

            if ((file1 != null) && (file2 != null)) {
                if (file1.isDirectory() && file2.isDirectory()) //sort by name if both are directories
                {
                    compareResult = collator.compare(file1.getName(), file2.getName());
                } else if (file1.isFile() && file2.isFile()) {
                    compareResult = collator.compare(file1.getName(), file2.getName());
                } else if (file1.isFile() && file2.isDirectory()) {
                    compareResult = 1;
                } else if (file1.isDirectory() && file2.isFile()) {
                    compareResult = -1;
                }
            }
            
            return compareResult;
        }
    };
    
    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                mIsScrolling = false;
                // Once scrolling stops, visible rows get their real icons, since loads during
                // scrolling were made with the scrolling flag set.
                updateListIcon(view);
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mIsScrolling = true;
                break;
            // A fling also halts pending thumbnail loads.
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                mIsScrolling = true;
                //if scrolling fast, stop load thumbnails
                ThumbnailLoader.INSTANCE.stopLoad();
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
        }
    };
    /**
     * Child i of the ListView corresponds to entry firstVisible + i; the loop stops at the end of
     * mCurFiles as well as at the child count. Rows without a view holder tag are skipped, and a
     * null thumbnail falls back to the type icon from FilerUtils.
     */
    protected void updateListIcon(AbsListView view) {
        int startVisible = view.getFirstVisiblePosition();
        int cnt = view.getChildCount();

        int i = 0;
        while (i < cnt && startVisible + i < mCurFiles.size()) {
            View v = view.getChildAt(i);
            File file= new File(mCurDir,mCurFiles.get(startVisible + i));
            FilerListAdapter.FileListViewHolder holder = (FilerListAdapter.FileListViewHolder) v.getTag();
            
            if(holder != null) {
                if (file.isDirectory()) {
                    holder.icon.setImageResource(R.drawable.mimetype_folder);
                } else {
                    Drawable thumbnail = ThumbnailLoader.INSTANCE.loadDrawable(
                            mIsScrolling, file, holder.icon, this);
                    if (thumbnail == null) {
                        holder.icon.setImageDrawable(FilerUtils.getFilerListIcon(this, file.getAbsolutePath()));
                    } else {
                        holder.icon.setImageDrawable(thumbnail);
                    }
                }
            }
            i++;
        }
    }
    
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Drops the loader's cached thumbnails when the screen goes away.
        ThumbnailLoader.INSTANCE.clearCache();
    }
}
