/*
 * Shows notes one per page in a swipeable ViewPager and runs menu actions on whichever page is
 * showing. onCreate loads the sorted note list through NotesData and hands it, with the intent's
 * position, to ViewNote's static state. NotePagerAdapter then builds each page from
 * ViewNote.mNotesSortList, and the page listener keeps mCurNotesPosition in step so every menu
 * action targets the visible note. A receiver registered in onCreate and unregistered in onDestroy
 * copies the object last picked in ViewNote to a place named in the broadcast. Playback in the one
 * shared SoundRecorderView is stopped on page change and on pause.
 */
package zte.com.cn.cloudnotepad.ui;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.talletia.mifavor.widget.ActivityZTE;

import java.io.FileInputStream;
import java.io.IOException;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotesData;
import zte.com.cn.cloudnotepad.data.NotesData.NOTES_DATA;
import zte.com.cn.cloudnotepad.data.UserData;
import zte.com.cn.cloudnotepad.utils.ControlsUtils;
import zte.com.cn.cloudnotepad.utils.FileUtils;

/**
 * 查看笔记: 可左右滑动的笔记页
 */
public class ViewNotePagerActivity extends ActivityZTE {
    public boolean mIsEnterPassword = false;
    /**
     * Page the activity opened on; unlike mCurNotesPosition it does not follow swipes.
     */
    public int mOrgPosition = 0;
    public int mCurNotesPosition = 0;
    public NotesData mNotesData;
    /**
     * A single recorder view serves every page, so one stopPlay call halts playback whatever page
     * started it.
     */
    public SoundRecorderView mSoundRecordView;

    private ViewPager mViewPager;

    public NotesData getNotesData() {
        return mNotesData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setIndicatorColor(getResources().getColor(R.color.activity_indicator_color));
        Intent intent = getIntent();
        mIsEnterPassword = intent.getBooleanExtra("isEnterPassword", false);
        mNotesData = new NotesData(this);
        // Loading must come before the adapter is set, because getCount reads
        // ViewNote.mNotesSortList, which is filled from this list on the next line.
        mNotesData.getSortListByOrder(HomeActivity.mNotebook, intent.getStringExtra("searchString"));
        ViewNote.getNotesSortList(mNotesData.mNoteDateList, intent.getIntExtra("position", 0));
        mOrgPosition = ViewNote.mCurPosition;
        mCurNotesPosition = ViewNote.mCurPosition;
        mSoundRecordView = new SoundRecorderView(this);

        setContentView(R.layout.view_note_pager);
        getActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.theme_color));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        mViewPager = (ViewPager) findViewById(R.id.view_note_pager);
        mViewPager.setAdapter(new NotePagerAdapter());
        // Called after setAdapter; before that the pager has no items to move to.
        mViewPager.setCurrentItem(mCurNotesPosition);
        // Not exported, so apps outside this one cannot deliver this action; the matching
        // unregister is in onDestroy.
        registerReceiver(mSaveAsReceiver, new IntentFilter("talletia.com.cn.filer.download.donesettings"),
                RECEIVER_NOT_EXPORTED);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Stops audio from the page being left before the index moves to the new page.
                mSoundRecordView.stopPlay();
                mCurNotesPosition = position;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the receiver registered in onCreate would outlive the activity.
        unregisterReceiver(mSaveAsReceiver);
    }

    /**
     * 另存为: 把长按的对象复制到用户选定的位置
     */
    private BroadcastReceiver mSaveAsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The source is the resource storage root joined with ViewNote.mCurObjectContent;
                // the destination is the broadcast's filepath plus a slash plus filename. Only
                // IOException is caught, and it shows a toast.
                FileUtils.copyFileData(new FileInputStream(FileUtils.getResourceStoragePath() + ViewNote.mCurObjectContent),
                        intent.getStringExtra("filepath") + "/", intent.getStringExtra("filename"));
            } catch (IOException e) {
                Toast.makeText(context, R.string.export_fail_message, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        mSoundRecordView.stopPlay();
    }

    private NOTES_DATA getCurrentNote() {
        // Reads the shared static list, so mCurNotesPosition must be a valid index into it.
        return ViewNote.mNotesSortList.get(mCurNotesPosition);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_note_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no notes getCurrentNote would fail, so every item, the home button included, falls
        // through to the default handling.
        if (ViewNote.mNotesSortList.isEmpty()) {
            return super.onOptionsItemSelected(item);
        }
        final NOTES_DATA data = getCurrentNote();
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_view_note_edit:
                // Opens the editor for this note by id and closes the viewer, so Back from the
                // editor does not land on this page.
                startActivity(new Intent(this, CreateNewNoteActivity.class).putExtra("id", data.id));
                finish();
                return true;
            case R.id.menu_view_note_delete:
                ControlsUtils controlsUtils = new ControlsUtils();
                // The delete dialog receives controls built from the note's content along with the
                // note id.
                controlsUtils.setControls(data.content);
                CreateAlertDialog.CreateDeleteAlertDlg(this, data.id, controlsUtils);
                return true;
            case R.id.menu_view_note_share:
                CreateAlertDialog.CreateShareDlg(this, data);
                return true;
            case R.id.menu_view_note_export:
                CreateAlertDialog.CreateExportDlg(this, data);
                return true;
            case R.id.menu_view_note_lock:
                lockNote(data);
                return true;
            case R.id.menu_view_note_move_notebook:
                MoveNotebookDialog moveDlg = new MoveNotebookDialog(this, data.notebook);
                moveDlg.setOnMoveCompleteListener(new MoveNotebookDialog.OnMoveCompleteListener() {
                    public void onMoveComplete(String notebook) {
                        // Runs only once the dialog reports the chosen notebook, using the note
                        // captured when the menu was tapped.
                        new ViewNote(ViewNotePagerActivity.this).moveNotebook(notebook, data);
                    }
                });
                return true;
            case R.id.menu_view_note_info:
                CreateAlertDialog.CreateInfoAlertDlg(this, data);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void lockNote(final NOTES_DATA data) {
        // With no password stored, the settings screen opens and its completion callback calls
        // lockNote again, so the lock is applied once a password exists.
        if (new UserData(this).getPassword() == null) {
            PasswordSettingsActivity.setOnCompleteListener(new PasswordSettingsActivity.OnCompleteListener() {
                public void onComplete() {
                    lockNote(data);
                }
            });
            startActivity(new Intent(this, PasswordSettingsActivity.class));
            return;
        }
        ContentValues values = new ContentValues();
        // Writes "1" to the stored row and mirrors it in the in-memory note, so the shared list
        // shows the lock without a reload.
        values.put("password", "1");
        mNotesData.updateNoteData(data.id, values);
        data.password = 1;
        Toast.makeText(this, R.string.lock_message, Toast.LENGTH_SHORT).show();
        // The widget refresh broadcast is limited to this package.
        sendBroadcast(new Intent("talletia.com.cn.cloudnotepad.APPWIDGET_UPDATE").setPackage(getPackageName()));
        finish();
    }

    private class NotePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Page count always equals the size of the shared static list.
            return ViewNote.mNotesSortList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = getLayoutInflater().inflate(R.layout.view_note_content, container, false);
            // The position indexes the same ViewNote.mNotesSortList that getCount sizes.
            new ViewNote(ViewNotePagerActivity.this).initNote(page, position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
