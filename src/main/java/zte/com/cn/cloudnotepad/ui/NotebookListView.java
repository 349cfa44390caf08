/*
 * Drives the side list of notebooks inside a HomeActivity. The constructor loads notebook data,
 * binds a NotebooksAdapter to the given ListView and routes taps and long presses. Row 0 is always
 * the "All notes" entry; every other row maps to a NOTEBOOK_DATA title. A long press opens a popup
 * with rename, export and delete. Export and delete first check for password-protected notes, and
 * if any exist they wait for a PasswordDialog's completion callback. Notebook deletion runs in
 * NotebookDeleteTask, which deletes in the background and then refreshes the notebook list, the
 * note list fragment, the title, the widget and the reminders.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import java.util.ArrayList;

import zte.com.cn.cloudnotepad.NoteApp;
import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.NotebookData;
import zte.com.cn.cloudnotepad.data.NotebookData.NOTEBOOK_DATA;
import zte.com.cn.cloudnotepad.data.NotesData;
import zte.com.cn.cloudnotepad.data.NotesData.NOTES_DATA;
import zte.com.cn.cloudnotepad.ui.PasswordDialog.OnCompleteListener;
import zte.com.cn.cloudnotepad.utils.NoteUtils;

public class NotebookListView {

    private Context mContext;

    /**
     * Static, so each new NotebookListView replaces the instance seen by all others.
     * NotebookDeleteTask reads it from a background thread.
     */
    public static NotebookData mNotebookData; //notebook数据管理

    public ListView mNotebookListView;
    public NotebooksAdapter mNoteBooksAdapter;

    public boolean mIsStartDrag = false; //是否编辑模式
    public int mCurItem; //记录当前改变item

    /**
     * The context must be a HomeActivity, because the click handlers and the delete task cast it
     * without checking. The notebook list is fetched before the adapter is attached, so the first
     * bind already has data.
     */
    public NotebookListView(Context context, ListView lv) {
        mContext = context;
        mNotebookListView = lv;
        mNotebookData = new NotebookData(mContext);
        mNotebookData.getNotebookList();
        mNoteBooksAdapter = new NotebooksAdapter(mContext);
        mNotebookListView.setAdapter(mNoteBooksAdapter);

        //侧边item点击事件
        mNotebookListView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                doItemClick(parent, position);
            }
        });

        //侧边item长按事件
        mNotebookListView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                doOnItemLongClick(parent, view, position);
                // Returning true consumes the long press, so the ordinary item click listener does
                // not also fire for the same gesture.
                return true;
            }
        });

    }

    protected void doItemClick(AdapterView<?> parent, int position) {

        // Passing null to doNotebookClick selects all notes. Any other row passes its notebook
        // title, read from the adapter item at that position.
        if (position == 0) {
            //All notes 显示所有面记
            ((HomeActivity) mContext).doNotebookClick(null);
        } else {
            //其他分类,因为position=0对应的是All notes
            String notebook = ((NOTEBOOK_DATA) parent.getItemAtPosition(position)).title;
            ((HomeActivity) mContext).doNotebookClick(notebook);
        }
    }

    /**
     * 侧边栏notebook item长按事件处理函数
     * 弹出notebook菜单
     */
    protected void doOnItemLongClick(final AdapterView<?> parent, View view, final int position) {

        // The popup is anchored to the pressed row's view, so it appears next to the notebook that
        // was held.
        PopupMenu popupMenu = new PopupMenu(mContext, view);
        popupMenu.getMenuInflater().inflate(R.menu.notebook_menu,
                popupMenu.getMenu());

        // The "All notes" row cannot be renamed, so its rename entry is hidden. For a real
        // notebook, the export entry is hidden when the looked-up entry's note count is zero.
        if (position == 0) {
            popupMenu.getMenu().findItem(R.id.menu_notebook_rename)
            .setVisible(false);//Allnotes 没有重命名
        } else if (NotebookData.mNotebookList.get(position+1).number==0){
            popupMenu.getMenu().findItem(R.id.menu_notebook_export)
            .setVisible(false); //没有面记的notebook不能导出
        }

        popupMenu
        .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // parent and position are final, so the menu callback acts on the row that was
                // long-pressed.
                return doMenuItemClick(parent, position, item);
            }
        });

        popupMenu.show();//显示菜单
    }

    /**
     * Menu item的回调函数
     */
    private boolean doMenuItemClick(AdapterView<?> parent, final int position,
            MenuItem item) {

        // Stays true for the rename, export and delete ids. Only the default branch clears it, so
        // unknown items are reported as not handled.
        boolean isHandled = true;

        final NOTEBOOK_DATA notebookdata = (NOTEBOOK_DATA) parent
                .getItemAtPosition(position);
        // Note lookups for export and delete go through the activity's NotesData rather than this
        // class's NotebookData.
        final NotesData notesData = ((HomeActivity)mContext).getNotesData();

        switch (item.getItemId()) {

        case R.id.menu_notebook_rename:
            //弹出创建新的notebook dialog
            new NewNotebookDialog(mContext, mNotebookData, position + 1);
            break;

        case R.id.menu_notebook_export:
            //判断sd card空间
            int spaceLevel = NoteApp.getInstance().hasEnoughExtStorage();
            // Judging by the toast strings, 0 means too little space and -1 means storage is
            // occupied. Each break leaves the whole export case, so nothing is exported.
            if (spaceLevel == 0) {
                Toast.makeText(mContext,
                        mContext.getString(R.string.sdcard_not_enough),
                        Toast.LENGTH_SHORT).show();
                break;
            } else if (spaceLevel == -1) {
                Toast.makeText(mContext,
                        mContext.getString(R.string.storage_occupy_prompt),
                        Toast.LENGTH_SHORT).show();
                break;
            }

            //导出路径
            final String s;
            // A valid title gets its own subfolder. For example, a notebook titled "Work" exports
            // to the export path plus "Work/". Otherwise files go straight into the export path.
            if (NoteUtils.isValidFilename(notebookdata.title)) {
                s = NoteApp.getInstance().getExportPath() + notebookdata.title + "/";
            }else{
                s = NoteApp.getInstance().getExportPath();
            }

            // The "All notes" export ignores s and always writes to the root export path. An empty
            // note collection shows no_note and stops.
            if (position == 0) {
                //全部的notes 导出

                if(notesData.getAllNotesData().size()==0){
                    Toast.makeText(mContext,
                            mContext.getString(R.string.no_note),
                            Toast.LENGTH_SHORT).show();
                    break;
                }

                //判断是否有加密笔记
                boolean haspw = false;
                ArrayList<NOTES_DATA> notesData_data = notesData.getAllNotesData();
                // The scan stops at the first note whose password flag equals 1, since one locked
                // note is enough to require the password.
                for(int i = 0;i<notesData_data.size();i++){
                    if(notesData_data.get(i).password==1){
                        haspw = true;
                        break;
                    }
                }

                // When a locked note exists, the export dialog is created only inside onComplete,
                // so the PasswordDialog's completion callback governs whether the export ever
                // starts.
                if (haspw) {
                    PasswordDialog passwordDlg = new PasswordDialog(mContext);
                    passwordDlg.setOnCompleteListener(new OnCompleteListener() {
                        @Override
                        public boolean onComplete() {
                            CreateAlertDialog.CreateMultiExportDlg((Activity)mContext,
                                    notesData.getAllNotesData(),NoteApp.getInstance().getExportPath());
                            return true;
                        }
                    });
                }else{
                    CreateAlertDialog.CreateMultiExportDlg((Activity)mContext,
                            notesData.getAllNotesData(),NoteApp.getInstance().getExportPath());
                }

                break;
            }

            // Same password gate as the "All notes" path. The note set comes from
            // getByNoteBookName with the notebook title, and the target path is s.
            if (notesData.hasPasswordNoteInNoteBook(notebookdata.title)) {
                PasswordDialog passwordDlg = new PasswordDialog(mContext);
                passwordDlg.setOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public boolean onComplete() {
                        CreateAlertDialog.CreateMultiExportDlg((Activity)mContext,
                                notesData.getByNoteBookName(notebookdata.title),s);
                        return true;
                    }
                });
            }else{
                CreateAlertDialog.CreateMultiExportDlg((Activity)mContext,
                        notesData.getByNoteBookName(notebookdata.title),s);
            }

            break;

        case R.id.menu_notebook_delete:

            // Deleting from "All notes" hands every note, plus a flag saying whether any is
            // locked, to the note list adapter's multi-delete dialog. No PasswordDialog is created
            // here.
            if (position == 0) {

                ArrayList<NOTES_DATA> arraylist = notesData.getAllNotesData();

                //如果其中有加密笔记
                boolean hasPasswordNote = false;
                for (int i = 0; i < arraylist.size(); i++) {
                    if (arraylist.get(i).password == 1) {
                        hasPasswordNote = true;
                        break;
                    }
                }
                //删除
                ((HomeActivity)mContext).mNotelistFragment.mNoteListAdapter.CreateMultiDeleteAlertDlg(arraylist,hasPasswordNote);

                break;
            }

            //判断该notebook 中是否有加密笔记
            if (notesData.hasPasswordNoteInNoteBook(notebookdata.title)) {
                PasswordDialog passwordDlg = new PasswordDialog(mContext);
                passwordDlg.setOnCompleteListener(new OnCompleteListener() {
                    @Override
                    public boolean onComplete() {
                        CreateNotebookDeleteAlertDlg(notebookdata);
                        return true;
                    }
                });
            }else{
                CreateNotebookDeleteAlertDlg(notebookdata);
            }

            break;

        default:
            isHandled = false;
            break;
        }

        return isHandled;

    }

    /**
     * 创建删除对话框
     */
    private void CreateNotebookDeleteAlertDlg(final NOTEBOOK_DATA notebookdata) {

        // If building or showing the dialog throws, the stack trace is printed and no dialog
        // appears, so nothing is deleted.
        try {
            new AlertDialog.Builder(mContext)
            .setTitle(
                    mContext.getResources().getString(R.string.delete))
                    .setMessage(
                            mContext.getResources().getString(
                                    R.string.delete_notebook_message))
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // THREAD_POOL_EXECUTOR lets the delete run in parallel
                                            // instead of queuing on AsyncTask's default serial
                                            // executor. The null params are never read by
                                            // doInBackground.
                                            new NotebookDeleteTask(notebookdata).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);

                                        }
                                    }
                                    )
                                    .setNegativeButton(android.R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 删除notebook task
     *
     */
    public class NotebookDeleteTask extends AsyncTask<Void, Void, Void> {

        /**
         * Created in onPreExecute on the UI thread and dismissed in onPostExecute. It is null
         * until the task starts.
         */
        private ProgressDialog progressDialog;
        private NOTEBOOK_DATA data;

        /**
         * 构建函数
         * @param notebookdata
         */
        public NotebookDeleteTask(NOTEBOOK_DATA notebookdata) {
            data = notebookdata;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(mContext.getText(R.string.delete));
            // Touches outside the spinner do not dismiss it while the deletion runs.
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The notebook is removed by its id, not its title. The title is used only for the
            // selection check below.
            mNotebookData.deleteNotebookData(data.id);

            //如果选中的是该notebook
            if (data.title.equals(HomeActivity.mNotebook) ||
                    HomeActivity.mNotebook==null) {
                HomeActivity.mNotebook = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);


            if (mContext != null && progressDialog != null) {
                progressDialog.dismiss();
            }

            // The notebook list is refreshed first, then the note list fragment. The title is
            // reset to the app name only when the selection is null after the delete.
            updateNotebookListView();

            //更新listfragmeng
            ((HomeActivity)mContext).mNotelistFragment.updateNoteListFragment();

            if (HomeActivity.mNotebook == null) {
                //更新title
                ((HomeActivity)mContext).
                mAppName.setText(mContext.getText(R.string.app_name));
            }

            // setPackage limits the widget update broadcast to receivers inside this app's own
            // package.
            Intent updateWidgetIntent = new Intent(
                    "talletia.com.cn.cloudnotepad.APPWIDGET_UPDATE").setPackage(NoteApp.getInstance().getPackageName());
            mContext.sendBroadcast(updateWidgetIntent);

            // The next reminder is recalculated once the notebook's notes are gone.
            NoteUtils.setNextReminder(mContext);

        }

    }

    /**
     * Re-reads the notebook data, then notifies the adapter. The notify must run on the UI thread,
     * which is why the delete task calls this from onPostExecute.
     */
    public void updateNotebookListView(){

        mNotebookData.getNotebookList();
        mNoteBooksAdapter.notifyDataSetChanged();
    }
}
