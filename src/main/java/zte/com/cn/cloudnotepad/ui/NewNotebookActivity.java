/*
 * Lets the user create a notebook, or rename and re-cover an existing one, in the shared
 * NotebookData.mNotebookList. Intent extras select edit mode for the list entry at their
 * "position"; without them, a random cover and the first free numbered default name are proposed.
 * Eight cover drawables are laid out four per page across two pre-inflated ViewPager pages, and
 * mSelectedPosition with mSelectedPage tracks the choice, kept in step by setViewPager and
 * doCoverListClick together with the large preview and the two page indicators. The custom action
 * bar's save button runs saveNotebookData, which validates the name, writes the list and
 * NotebookData, and may update HomeActivity.mNotebook.
 */
package zte.com.cn.cloudnotepad.ui;

import static zte.com.cn.cloudnotepad.data.NotebookData.mNotebookList;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotebookData;
import zte.com.cn.cloudnotepad.data.NotebookData.NOTEBOOK_DATA;

public class NewNotebookActivity extends Activity implements View.OnClickListener {

    /**
     * mState stays STATE_NEW unless onCreate finds intent extras.
     */
    private final static int STATE_NEW = 0, STATE_EDIT = 1;
    /**
     * Covers per pager page; eight covers at four per page give the two pages that onCreate
     * inflates and updateIndicator handles.
     */
    private final static int PAGE_ITEMS_NUMBER = 4; 
    private final static int NAME_CHAR_COUNT = 12;
    /**
     * Upper bound of the numbered default-name search in getNewNotebookName.
     */
    private final static int MAX_NOTEBOOK_NUMBER = 100; 
    
    private int mState = STATE_NEW;
    private int mPosition;
    /**
     * mSelectedPosition is an index into mCoverIds (0..7) and mSelectedPage is the page holding
     * it, mSelectedPosition / PAGE_ITEMS_NUMBER.
     */
    private int mSelectedPosition = 0, mSelectedPage = 0;
    private ArrayList<View> mListViews = new ArrayList<View>();
    /**
     * The cover field stored with each notebook entry is used as an index into this array.
     */
    public static Integer[] mCoverIds = {
        R.drawable.notebook_default1,
        R.drawable.notebook_default2,
        R.drawable.notebook_default3,
        R.drawable.notebook_default4,
        R.drawable.notebook_default5,
        R.drawable.notebook_default6,
        R.drawable.notebook_default7,
        R.drawable.notebook_default8
    };
    private EditText mEditText; 
    private CoverAdapter mCoverAdapter;
    private ImageView mNotebookBigCover;
    private ImageView mIndicater0;
    private ImageView mIndicater1;
    private ViewPager mViewPager;
    private NotebookData mNoteBookData;
    private String oriTitle;
    private EditTextLimit mNameLimit;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_notebook);
        InitActionBar();
        
        mViewPager = (ViewPager)findViewById(R.id.notebook_cover_viewpager);
        mIndicater0 = (ImageView)findViewById(R.id.notebook_cover_pager0_indicater);
        mIndicater1 = (ImageView)findViewById(R.id.notebook_cover_pager1_indicater);
        LayoutInflater mInflater = getLayoutInflater();
        mListViews.clear();
        // One page view per group of four covers; the adapter serves these same instances, so
        // setViewPager and doCoverListClick can find slot views in them by page number.
        for(int i = 0; i < 2; i++) {
            View pager = mInflater.inflate(R.layout.notebook_cover_list, null);
            mListViews.add(pager);
        }
        mCoverAdapter = new CoverAdapter(this);
        mViewPager.setAdapter( mCoverAdapter );
        mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        
        mEditText = (EditText)findViewById(R.id.edit_notebook_name);
        mNameLimit = new EditTextLimit(NAME_CHAR_COUNT, mEditText);
        mNoteBookData = new NotebookData(this);
        
        mNotebookBigCover = (ImageView)findViewById(R.id.edit_notebook_big_cover);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Any extras switch to edit mode; Bundle.getInt yields 0 when "position" is absent, which
        // selects the first list entry.
        if(bundle != null){
            mPosition = bundle.getInt("position");
            mState = STATE_EDIT;
            oriTitle = NotebookData.mNotebookList.get(mPosition).title;
            mEditText.setText(oriTitle);  
            mEditText.setSelectAllOnFocus(true);
            mSelectedPosition = NotebookData.mNotebookList.get(mPosition).cover;
        }else{
            mSelectedPosition = getRandomPosition();
            mEditText.setText(getNewNotebookName());
            mEditText.setSelectAllOnFocus(true);
        } 
        // For example cover 5 gives page 5 / 4 = 1, so the pager opens on the page showing the
        // current cover.
        mSelectedPage = mSelectedPosition / PAGE_ITEMS_NUMBER;
        mViewPager.setCurrentItem(mSelectedPage);
        // Fills the starting page directly; the other page is filled when onPageSelected fires for
        // it.
        initViewPager( mSelectedPage );
        
        getWindow().setSoftInputMode(3);
    }
    
    private void InitActionBar(){
        getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);

        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.create_new_note_actionbar,
             new LinearLayout(this), false);

        View customCancelview = mCustomView.findViewById(R.id.action_cancel);
                customCancelview.setOnClickListener(this);
        View customSaveview = mCustomView.findViewById(R.id.action_save);
                customSaveview.setOnClickListener(this);
        getActionBar().setCustomView(mCustomView);
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.action_cancel:
            finish();
            break;
        case R.id.action_save:
            saveNotebookData();
            break;    
        }       
    }   
    
    private void saveNotebookData(){
        String title = mEditText.getText().toString();
        // An empty name is rejected with a hint toast and the screen stays open.
        if(title.equals("")) {
            String msg = getString(R.string.new_notebook_hint);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } else {
            if(mState == STATE_NEW) {
                if(mNoteBookData.getNameDuplicate(title)) {
                    String msg = getString(R.string.notebook_duplicate);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                } 
                NOTEBOOK_DATA data = getNewData();
                // New entries go to index 2 of the shared list, matching the sequence of 2 that
                // getNewData assigns, and become the notebook HomeActivity tracks.
                mNotebookList.add(2, data);
                mNoteBookData.insertNoteBookData(data);
                HomeActivity.mNotebook = data.title;
            } else {
                // An unchanged name and cover closes without setResult, so the caller gets no
                // RESULT_OK.
                if(mNotebookList.get(mPosition).title.equals(title) &&
                    mNotebookList.get(mPosition).cover == mSelectedPosition) {
                    finish();
                    return;
                } 
                // Keeping the entry's own name is allowed; only a changed name is checked for
                // duplicates.
                if(!(mNotebookList.get(mPosition).title.equals(title)) &&
                  mNoteBookData.getNameDuplicate(title)) {
                    String msg = getString(R.string.notebook_duplicate);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                // getUpdateData mutates the existing list entry, so set stores the same object
                // back at mPosition.
                NOTEBOOK_DATA data = getUpdateData();
                mNotebookList.set(mPosition, data);
                // If the edited notebook was HomeActivity's current one, the new title follows it
                // there.
                if(oriTitle.equals(HomeActivity.mNotebook)) {
                    HomeActivity.mNotebook = data.title;//update mNotebook
                }
            }
            // Runs for both new and edited notebooks before RESULT_OK is returned.
            mNoteBookData.updateNotebookData();
            setResult(RESULT_OK);
            finish();
        }
    }
    
    private NOTEBOOK_DATA getUpdateData() {
        NOTEBOOK_DATA data = mNotebookList.get(mPosition);
        data.cover = mSelectedPosition;
        data.title = mEditText.getText().toString();
        return data;    	
    }
    
    private NOTEBOOK_DATA getNewData() {
    	NOTEBOOK_DATA data = new NOTEBOOK_DATA();
    	data.cover = mSelectedPosition;
    	data.title = mEditText.getText().toString();
    	data.sequence = 2;
    	return data;
    }
    
    public class MyOnPageChangeListener implements OnPageChangeListener{

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {           
        }

        @Override
        public void onPageSelected(int arg0) {
            initViewPager(arg0);
        }  
    }  
    
    /**
     * For page 1 this fills slots 0..3 with covers 4..7; the bounds check skips any slot past the
     * end of mCoverIds.
     */
    public void initViewPager(int cur_page) {
        for (int j = 0; j < PAGE_ITEMS_NUMBER; j++ ) {
            if (cur_page * PAGE_ITEMS_NUMBER + j < mCoverIds.length){
                setViewPager(cur_page, j);
            }
        }
    }   
    
    private void setViewPager(final int curPage, final int pos) {
        View curView = (View) mListViews.get(curPage);
        // Views are looked up by names built from the slot number, so the page layout has to
        // define notebook_selector_N, notebook_N and selected_N for slots 0..3.
        int selectorId = getResources().getIdentifier("notebook_selector_" + pos, "id", getPackageName());
        View selectorView = (View) curView.findViewById(selectorId);
        selectorView.setVisibility(View.VISIBLE);
        int imageViewId = getResources().getIdentifier("notebook_" + pos, "id", getPackageName());
        ImageView imageView = (ImageView) curView.findViewById(imageViewId);
        imageView.setImageResource(mCoverIds[curPage * PAGE_ITEMS_NUMBER + pos]);
        updateIndicator(curPage);
        // Only the selected cover gets its mark shown and drives the big preview; marks on other
        // slots are not hidden here.
        if (mSelectedPosition == curPage * PAGE_ITEMS_NUMBER + pos) {
            int selectedId = getResources().getIdentifier("selected_" + pos, "id", getPackageName());
            ImageView imagView = (ImageView) curView.findViewById(selectedId);
            imagView.setVisibility(View.VISIBLE);
            mNotebookBigCover.setImageResource(mCoverIds[mSelectedPosition]);
            
        }
        // A new listener is set each time the page is filled, capturing this page and slot.
        imageView.setOnClickListener(new android.view.View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                doCoverListClick(curPage, pos);
            }
        });
    }   

    private void doCoverListClick(int curPage, int pos)
    {
        // Clicking the already selected cover does nothing.
        if (mSelectedPosition != curPage * PAGE_ITEMS_NUMBER + pos) {
            View curView = (View) mListViews.get(curPage);
            View preView = (View) mListViews.get(mSelectedPage);
            int selectedId = getResources().getIdentifier("selected_" + pos, "id", getPackageName());
            ImageView imagView = (ImageView) curView.findViewById(selectedId);
            imagView.setVisibility(View.VISIBLE);
            // The previous mark's slot comes from the old selection, e.g. cover 6 on page 1 gives
            // slot 6 - 4 = 2, "selected_2", looked up in the previous page's view, which may
            // differ from curView.
            int preSelectedId = getResources().getIdentifier("selected_" + (mSelectedPosition - mSelectedPage * PAGE_ITEMS_NUMBER), "id", getPackageName());
            ImageView preImagView = (ImageView) preView.findViewById(preSelectedId);
            preImagView.setVisibility(View.GONE);
            mSelectedPosition = curPage * PAGE_ITEMS_NUMBER + pos;
            mSelectedPage = curPage;
            updateIndicator(curPage);  
            mNotebookBigCover.setImageResource(mCoverIds[mSelectedPosition]);
        }
    }
     
    private void updateIndicator(int curPage) {
        // Only pages 0 and 1 exist; any other value leaves both indicators unchanged.
        if (curPage == 0) {
            mIndicater0.setImageResource(R.drawable.reticle_selected);
            mIndicater1.setImageResource(R.drawable.reticle);
        } else if (curPage == 1) {
            mIndicater0.setImageResource(R.drawable.reticle);
            mIndicater1.setImageResource(R.drawable.reticle_selected);
        }
    }

    public class CoverAdapter extends PagerAdapter {

        Context mContext;

        public CoverAdapter(Context context) {
            mContext = context;
        }

        /**
         * destroyItem on the ViewPager
         */
        public void destroyItem(View container, int position, Object object) {
            ViewGroup group = (ViewGroup) container;
            group.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as its key object, so identity is the
            // match.
            return arg0 == arg1;
        }

        /**
         * instantiateItem on the ViewPager
         */
        public Object instantiateItem(View container, int position) {
            // The same pre-inflated view is added back each time; if adding throws, the activity
            // logs and closes.
            try {
                ((ViewPager) container).addView((View) mListViews.get(position), 0);
            } catch(Exception e) {
                Log.d("NewNotebookActivity", "addView Exception");
                NewNotebookActivity.this.finish();
            }           
            return mListViews.get(position);
        }
    }
    
    private int getRandomPosition(){
        Random random = new Random();
        // nextInt may be negative, so the remainder lies in -7..7 and abs maps it into 0..7.
        return Math.abs(random.nextInt() % mCoverIds.length);
    }
    
    private String  getNewNotebookName(){
    	String newNotebookName = null;
    	// Tries the numbers 1 through 99 and returns the first formatted name that is not already
    	// in use.
    	for(int i = 1; i < MAX_NOTEBOOK_NUMBER ; i++){
    	    newNotebookName = getString(R.string.new_notebook_name, Integer.toString(i));
            if(mNoteBookData.getNameDuplicate(newNotebookName)){
            } else{
                return newNotebookName;
            }
    	}
        // When all 99 names are taken, the name numbered 100 is returned without a duplicate
        // check.
        newNotebookName = getString(R.string.new_notebook_name, Integer.toString(MAX_NOTEBOOK_NUMBER));
        return newNotebookName;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Attached here and removed in onPause so the limiter is registered once per visible
        // period; the name set in onCreate is already in place before it is attached.
        mEditText.addTextChangedListener(mNameLimit);
        // Same low-storage check as FeedBackActivity: the flag is reset, set again at or below
        // NoteApp.STORAGE_WARNING_LONG, and the activity then closes.
        NoteApp.isLowSpace = false;
        if(NoteApp.getInstance().getAvailableInternalMemorySize() <= NoteApp.STORAGE_WARNING_LONG) {
			NoteApp.isLowSpace = true;
			Toast.makeText(this, R.string.flash_full, Toast.LENGTH_SHORT).show();
			this.finish();
		}
    }    
    
    @Override
    protected void onPause() {
        super.onPause();
        mEditText.removeTextChangedListener(mNameLimit);
    }
}
