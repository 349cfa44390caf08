/*
 * Main screen showing the note list fragment, a drawer with the notebook list, and a custom action
 * bar. The action bar switches between a title/search view and a multi-select view. mNotebook
 * holds the chosen notebook as static state, and null shows the app name as the title. Menu items
 * start note creation, search or settings, or enter select mode for delete (state 0) or export
 * (state 1), which the fragment and updateActionMode then drive. Back presses close the search
 * box, select mode and the drawer, in that order, and only then the activity. Statistics reporting
 * is set up on create only when the isAccept preference is true.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.ActionBar;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.mifavor.widget.ActivityZTE;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotesData;

/**
 * 主界面: 笔记列表和侧边笔记本列表
 */
public class HomeActivity extends ActivityZTE implements View.OnClickListener {
    /**
     * Static, so it outlives this activity and is shared with any other code that reads it. Null
     * makes the title show the app name.
     */
    public static String mNotebook = null;
    public static int mSortOrder = 0;

    public NoteListFragment mNotelistFragment;
    public NotebookListView mNotebookListView;
    public boolean mIsSelectedMode = false;
    /**
     * Which select-mode action is active: 0 comes from the delete menu item, 1 from export.
     */
    public int mActionModeState = 0;
    public TextView mAppName;

    private View mDrawer;
    private View mActionBarView;
    private View mActionModeView;
    private SearchView mSearchView;
    private TextView mSelectText;
    private ImageView mSelectImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
        setIndicatorColor(getResources().getColor(R.color.activity_indicator_color));
        initActionBar();

        mNotelistFragment = new NoteListFragment();
        // commitNow runs the transaction before onCreate continues, instead of queueing it as
        // commit would.
        getFragmentManager().beginTransaction().replace(R.id.content_frame, mNotelistFragment).commitNow();

        mDrawer = findViewById(R.id.menu_layout);
        mNotebookListView = new NotebookListView(this, (ListView) findViewById(R.id.notebook_listview));
        findViewById(R.id.new_notebook).setOnClickListener(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The statistics test shows isAccept being written by the first-run screen's consent
        // checkbox. It defaults to false here, so nothing is set up before consent.
        if (prefs.getBoolean("isAccept", false)) {
            new StaticsPolicy(this).setZteStatsInfo();
        }
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.theme_color));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        LayoutInflater inflater = getLayoutInflater();
        mActionBarView = inflater.inflate(R.layout.home_actionbar, null);
        mActionModeView = inflater.inflate(R.layout.home_actionmode, null);
        mAppName = (TextView) mActionBarView.findViewById(R.id.app_name);
        mActionBarView.findViewById(R.id.home_icon).setOnClickListener(this);
        mSearchView = (SearchView) mActionBarView.findViewById(R.id.search_view);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Intent intent = new Intent(HomeActivity.this, SearchActivity.class);
                intent.putExtra(SearchManager.QUERY, query);
                startActivity(intent);
                showSearch(false);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        mActionModeView.findViewById(R.id.home_back_icon_mode).setOnClickListener(this);
        mActionModeView.findViewById(R.id.select_button).setOnClickListener(this);
        mSelectText = (TextView) mActionModeView.findViewById(R.id.select_text);
        mSelectImage = (ImageView) mActionModeView.findViewById(R.id.select_button_image);
        actionBar.setCustomView(mActionBarView);
        // Sets the title from mNotebook. Because the field is static, it may still hold a notebook
        // chosen in an earlier instance.
        changeNotebook();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is reset first so that a later resume with enough space clears it. At or below
        // STORAGE_WARNING_LONG, the user is told and the activity closes before the notebook list
        // refreshes.
        NoteApp.isLowSpace = false;
        if (NoteApp.getInstance().getAvailableInternalMemorySize() <= NoteApp.STORAGE_WARNING_LONG) {
            NoteApp.isLowSpace = true;
            Toast.makeText(this, R.string.flash_full, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mNotebookListView.updateNotebookListView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false while notes are being selected keeps the options menu from showing.
        return !mIsSelectedMode && super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.home_menu_new_note:
                startActivity(new Intent(this, CreateNewNoteActivity.class));
                return true;
            case R.id.home_menu_record:
                startActivity(new Intent(this, CreateNewNoteActivity.class)
                        .setAction("talletia.com.cn.cloudnotepad.CREATE_RECORD_TO_TEXT"));
                return true;
            case R.id.home_menu_search:
                showSearch(true);
                return true;
            case R.id.home_menu_delete:
                enterActionMode(0);
                return true;
            case R.id.home_menu_export:
                enterActionMode(1);
                return true;
            case R.id.home_menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_icon:
                mDrawer.setVisibility(mDrawer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.new_notebook:
                new NewNotebookDialog(this, NotebookListView.mNotebookData, 0);
                break;
            case R.id.home_back_icon_mode:
                exitActionMode();
                break;
            case R.id.select_button:
                mNotelistFragment.markAll();
                break;
        }
    }

    private void showSearch(boolean show) {
        mSearchView.setVisibility(show ? View.VISIBLE : View.GONE);
        mAppName.setVisibility(show ? View.GONE : View.VISIBLE);
        if (show) {
            // setIconified(false) expands the search field at once. On hide, the query is cleared
            // without being submitted.
            mSearchView.setIconified(false);
        } else {
            mSearchView.setQuery("", false);
        }
    }

    private void enterActionMode(int state) {
        mActionModeState = state;
        mIsSelectedMode = true;
        getActionBar().setCustomView(mActionModeView);
        mNotelistFragment.showMultiSelectBar();
        // Starts with a count of 0 so the bar shows the tap-to-select prompt.
        updateActionMode(0);
    }

    public void exitActionMode() {
        // The guard makes repeat calls do nothing, since both the back icon and the back key call
        // this.
        if (!mIsSelectedMode) {
            return;
        }
        mIsSelectedMode = false;
        mNotelistFragment.exitSelectMode();
        getActionBar().setCustomView(mActionBarView);
    }

    public void updateActionMode(int count) {
        mSelectText.setText(count == 0 ? getString(R.string.tap_to_select) : getString(R.string.selected, count));
        // The mark-all icon is on only when every note is selected, for example 5 of 5. With 0
        // notes, a count of 0 also turns it on while the text still asks the user to tap.
        mSelectImage.setImageResource(count == NoteListFragment.mNotesData.mTotalNumber
                ? R.drawable.ic_markall_on : R.drawable.ic_markall_off);
    }

    public void changeNotebook() {
        mAppName.setText(mNotebook == null ? getString(R.string.app_name) : mNotebook);
    }

    public void doNotebookClick(String notebook) {
        // mNotebook is set before the refreshes that follow, and the drawer closes last.
        mNotebook = notebook;
        changeNotebook();
        mNotelistFragment.updateNoteListFragment();
        mNotebookListView.updateNotebookListView();
        mDrawer.setVisibility(View.GONE);
    }

    public NotesData getNotesData() {
        return NoteListFragment.mNotesData;
    }

    @Override
    public void onBackPressed() {
        if (mSearchView.getVisibility() == View.VISIBLE) {
            showSearch(false);
        } else if (mIsSelectedMode) {
            exitActionMode();
        } else if (mDrawer.getVisibility() == View.VISIBLE) {
            mDrawer.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
}
