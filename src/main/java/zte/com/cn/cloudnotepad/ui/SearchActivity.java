/*
 * Shows the notes matching a search query taken from the launching intent. The trimmed query goes
 * to a shared NotesData instance, which loads the matching notes on a background thread while a
 * spinner dialog is shown. The results are then bound to a staggered grid through a SearchAdapter,
 * and the title shows how many notes matched. The mSearch flag keeps onResume from loading again
 * during that first search, and later resumes reload on the UI thread. Resuming with low internal
 * storage sets a global flag, shows a toast and closes the screen.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.mifavor.widget.ActivityZTE;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotesData;
import zte.com.cn.cloudnotepad.ui.widget.StaggeredGridView;

public class SearchActivity extends ActivityZTE {
    public int mNoteId;

    public String mSearchString;

    private String mSearchingString;

    public TextView mEmptyHint;

    public ActionBar mActionBar;

    private StaggeredGridView mStaggeredGridView;

    public SearchAdapter mSearchAdapter;

    /**
     * Static and replaced in every onCreate, so getNotesData returns the instance of the most
     * recently created search screen.
     */
    public static NotesData mNotesData;

    /**
     * Set to true in onCreate and cleared by doneSearch. While it is true, onResume skips
     * updateSearchActivity, which needs the mSearchAdapter that doneSearch creates.
     */
    private boolean mSearch = false;

    public NotesData getNotesData() {
        return mNotesData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_notes_list);
        setIndicatorColor(getResources().getColor(R.color.activity_indicator_color));
        mNotesData = new NotesData(this);
        mEmptyHint = (TextView)this.findViewById(R.id.search_empty_hint);
        String searchStringParameter = getIntent().getStringExtra(
                SearchManager.QUERY);
        // getStringExtra gives null when there is no query extra, and that null is stored
        // unchanged. A query such as "  cat " is stored as "cat".
        if (searchStringParameter != null) {
            searchStringParameter = searchStringParameter.trim();
        }
        mSearchString = searchStringParameter;
        this.initActionBar();
        mSearch = true;
        this.startSearch();
    }

    private void initActionBar() {
        mActionBar = getActionBar();
        // Built before the task starts because the progress dialog reuses this text as its
        // message.
        mSearchingString = getString(R.string.searching, mSearchString);
        mActionBar.setTitle(mSearchingString);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setBackgroundDrawable(getResources().getDrawable(R.color.theme_color));
        mActionBar.setDisplayShowHomeEnabled(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NoteApp.isLowSpace = false;
        // onResume also runs right after onCreate, so a low-storage device closes the screen even
        // while the first search is still running.
        if (NoteApp.getInstance().getAvailableInternalMemorySize() <= NoteApp.STORAGE_WARNING_LONG) {
            NoteApp.isLowSpace = true;
            Toast.makeText(SearchActivity.this, R.string.flash_full,
                    Toast.LENGTH_SHORT).show();
            finish();
        } else if (!mSearch) {
            this.updateSearchActivity();
        }
    }

    private void startSearch() {
        new AsyncTask<Void, Void, Void>() {
            ProgressDialog mProgressDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mProgressDialog = new ProgressDialog(SearchActivity.this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mProgressDialog.setMessage(mSearchingString);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... args) {
                SearchActivity.this.getSearchData();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Once the activity is destroyed, the dialog and views are left untouched and
                // doneSearch is not called.
                if (SearchActivity.this.isDestroyed()) {
                    return;
                }
                if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                SearchActivity.this.doneSearch();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    protected void getSearchData() {
        // The return value is ignored. The adapter and updateView read the outcome from
        // mNotesData, filtered by the notebook held statically by HomeActivity.
        mNotesData.getSortListByOrder(HomeActivity.mNotebook, mSearchString);
    }

    public void updateSearchActivity() {
        this.getSearchData();
        mSearchAdapter.notifyDataSetChanged();
    }

    protected void doneSearch() {
        // The grid is bound here on the UI thread, only after the background load has finished.
        mStaggeredGridView = (StaggeredGridView) findViewById(R.id.search_staggeredgridview);
        mSearchAdapter = new SearchAdapter(this, mNotesData);
        mStaggeredGridView.setAdapter(mSearchAdapter);
        updateView();
        mSearch = false;
    }

    public void updateView() {
        // For example, 3 matches for "cat" fills the title with 3 and "cat". A total of 0 shows
        // the empty hint instead of leaving a blank grid.
        String searchResult = getString(R.string.search_results_title, mNotesData.mTotalNumber, mSearchString);
        mActionBar.setTitle(searchResult);
        if (mNotesData.mTotalNumber == 0) {
            mEmptyHint.setVisibility(View.VISIBLE);
        } else {
            mEmptyHint.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            // The Up arrow enabled in initActionBar only finishes this activity.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
