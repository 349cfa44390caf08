/*
 * Walks the user through creating or changing a single stored password as a small state machine
 * driven by the confirm button. On start it reads any saved password through UserData and picks
 * STATE_NEW or STATE_MODIFY. mProcess then tracks the current step, and each set...View method
 * both sets that step and resets the prompt, button label and button state. doProcess reads mState
 * and mProcess to choose the next step, saves only once two entries match, and calls the static
 * OnCompleteListener after a first-time save.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talletia.mifavor.widget.ActivityZTE;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.UserData;

public class PasswordSettingsActivity extends ActivityZTE implements TextWatcher,View.OnClickListener {

    //数据库操作
    private UserData mUserData;
    /**
     * Password read from UserData at start; null means none is stored yet and selects STATE_NEW,
     * otherwise each old-password entry is compared with it.
     */
    private String mPasswordDb;

    //当前状态
    private final int STATE_NEW = 0;
    private final int STATE_MODIFY = 1;
    private int mState = STATE_NEW;

    //new password
    //new confirm password
    //new password not matching
    private final int PROCESS_NEW           = 10;
    private final int PROCESS_NEW_CONFIRM   = 11;
    private final int PROCESS_NEW_NOT_MATCH = 12;

    //modify old password
    private final int PROCESS_MODIFY                = 20;
    private final int PROCESS_OLD_NOT_CORRECT       = 21;

    //当前流程步骤
    private int mProcess = PROCESS_NEW;

    //UI
    private TextView mPasswordGuide;
    private EditText mPasswordEnter;
    private Button mConfirmButton;

    //密码设置成功的回调函数
    private static OnCompleteListener mListener;

    //新建or改变密码
    private String mTempPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_settings);
        setIndicatorColor(getResources().getColor(R.color.activity_indicator_color));

        mPasswordGuide = (TextView) findViewById(R.id.password_guide);
        mPasswordEnter = (EditText) findViewById(R.id.password_enter);
        mPasswordEnter.addTextChangedListener(this);

        mConfirmButton = (Button) findViewById(R.id.password_confirm);
        mConfirmButton.setOnClickListener(this);

        findViewById(R.id.password_cancel).setOnClickListener(this);

        // Runs after the views are found because the view setters called from initActivity write
        // to them.
        InitActionBar();
        initActivity();

    }

    public static void setOnCompleteListener(OnCompleteListener l){
        mListener = l;
    }

    private void InitActionBar(){
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setBackgroundDrawable(getResources().getDrawable(
                R.color.theme_color));
        actionbar.setDisplayShowHomeEnabled(false);
    }

    private void initActivity() {

        //查询是否已经存储了密码
        getPassword();

        //显示home
        getActionBar().setDisplayHomeAsUpEnabled(true);

        if (mPasswordDb != null) {
            getActionBar().setTitle(R.string.modify_password);
            mState = STATE_MODIFY;
            //输入旧密码，准备修改
            setModifyPasswordView();
        } else {
            getActionBar().setTitle(R.string.set_password);
            //new password
            setNewPasswordView();
        }

    }

    /**
     * Creates the UserData kept in mUserData for the later save or update, and caches the stored
     * password.
     */
    private void getPassword() {
        mUserData = new UserData(this);
        mPasswordDb = mUserData.getPassword();
    }

    /**
     * 设置新建密码的guide
     */
    private void setNewPasswordView() {
        mProcess = PROCESS_NEW;
        mPasswordEnter.setText("");
        mPasswordGuide.setText(R.string.new_password);
        mConfirmButton.setText(R.string.next);
        mConfirmButton.setEnabled(false);
    }

    private void setNewPasswordNotMatchView() {
        mProcess = PROCESS_NEW_NOT_MATCH;
        mPasswordEnter.setText("");
        mPasswordGuide.setText(R.string.not_match_password);
        mConfirmButton.setText(R.string.ok);
        mConfirmButton.setEnabled(false);
    }

    private void setNewPasswordConfirmView() {
        mProcess = PROCESS_NEW_CONFIRM;
        mPasswordEnter.setText("");
        mPasswordGuide.setText(R.string.confirm_new_password);
        mConfirmButton.setText(R.string.ok);
        mConfirmButton.setEnabled(false);
    }

    /**
     * Unlike the other view setters it leaves the field text as it is; at start the field is still
     * empty.
     */
    private void setModifyPasswordView() {
        mProcess = PROCESS_MODIFY;
        mPasswordGuide.setText(R.string.old_password);
        mConfirmButton.setText(R.string.ok);
        mConfirmButton.setEnabled(false);
    }

    private void setOldPasswordNotCorrectView() {
        mProcess = PROCESS_OLD_NOT_CORRECT;
        mPasswordEnter.setText("");
        mPasswordGuide.setText(R.string.old_password_invalid);
        mConfirmButton.setText(R.string.ok);
        mConfirmButton.setEnabled(false);
    }

    @Override
    public void afterTextChanged(Editable arg0) {
    }

    @Override
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
            int arg3) {

    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        // The confirm button needs at least six characters: "12345" keeps it disabled, "123456"
        // enables it.
        if (mPasswordEnter.getText().length() > 5) {
            mConfirmButton.setEnabled(true);
        } else {
            mConfirmButton.setEnabled(false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean isHandled = true;

        switch (id) {
        case android.R.id.home:
            finish();
            break;

        default:
            isHandled = super.onOptionsItemSelected(item);
            break;
        }
        return isHandled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.password_confirm:
            doProcess();
            break;

        case R.id.password_cancel:
            finish();
            break;

        default:
            break;
        }

    }

    /**
     * New mode: the NEW step stores the first entry and asks for confirmation, then CONFIRM or
     * NOT_MATCH compares against it, saving on a match and asking again otherwise. Modify mode
     * first checks the old password at MODIFY or OLD_NOT_CORRECT, retrying on a mismatch, then
     * runs the same new-and-confirm steps but updates instead of inserting.
     */
    private void doProcess() {

        if (mState == STATE_NEW) {
            if (mProcess == PROCESS_NEW) {
                //确认密码
                mProcess = PROCESS_NEW_CONFIRM;
                mTempPassword = mPasswordEnter.getText().toString();
                setNewPasswordConfirmView();
            } else if (mProcess == PROCESS_NEW_CONFIRM || mProcess == PROCESS_NEW_NOT_MATCH) {

                // A mismatch keeps mTempPassword, so the next entry is compared with the same
                // first password rather than restarting.
                if (mTempPassword.equals(mPasswordEnter.getText()
                        .toString())) {
                    //新建密码，保存
                    saveNewPassword();
                } else {
                    setNewPasswordNotMatchView();
                }

            }
        } else {
            if (mProcess == PROCESS_MODIFY) {
                // A match moves on to entering the new password; a wrong old password keeps the
                // user at the old-password step.
                if (mPasswordDb.equals(mPasswordEnter.getText().toString())) {
                    setNewPasswordView();
                } else {
                    setOldPasswordNotCorrectView();
                }
            } else if (mProcess == PROCESS_NEW) {
                //确认密码
                mProcess = PROCESS_NEW_CONFIRM;
                mTempPassword = mPasswordEnter.getText().toString();
                setNewPasswordConfirmView();
            } else if (mProcess == PROCESS_NEW_CONFIRM || mProcess == PROCESS_NEW_NOT_MATCH) {
                if (mTempPassword.equals(mPasswordEnter.getText()
                        .toString())) {
                    saveModifyPassword();
                } else {
                    setNewPasswordNotMatchView();
                }
            } else if (mProcess == PROCESS_NEW_NOT_MATCH) {
                if (mPasswordDb.equals(mPasswordEnter.getText().toString())) {
                    setNewPasswordView();
                } else {
                    setOldPasswordNotCorrectView();
                }
            } else if (mProcess == PROCESS_OLD_NOT_CORRECT) {
                if (mPasswordDb.equals(mPasswordEnter.getText().toString())) {
                    setNewPasswordView();
                } else {
                    setOldPasswordNotCorrectView();
                }
            }
        }
    }

    /**
     * 保存新密码
     *password>5
     */
    private void saveNewPassword(){

        // The field holds the confirm entry, which equals mTempPassword at this point.
        String temp = mPasswordEnter.getText().toString();
        mUserData.savePassword(temp);

        String msg = getString(R.string.set_password_success);
        Toast.makeText(PasswordSettingsActivity.this, msg, Toast.LENGTH_LONG).show();

        //成功设置后，跳转
        setResult(RESULT_OK);

        //通知回调
        mListener.onComplete();

        finish();
    }

    private void saveModifyPassword(){

        String temp = mPasswordEnter.getText().toString();
        // Modify mode updates the stored password instead of saving a new one, and it does not
        // notify mListener.
        mUserData.updatePassword(temp);

        String msg = getString(R.string.change_password_success);
        Toast.makeText(PasswordSettingsActivity.this, msg, Toast.LENGTH_LONG).show();

        //成功设置后，跳转
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Implemented by the caller that needs to know when a password has first been created.
     */
    public interface OnCompleteListener {
        /**
         * 密码设置完成后的回调函数
         */
        public void onComplete();
    }

}
