/*
 * Shows a numeric password prompt as soon as it is constructed, and keeps it open until the input
 * matches the password stored by UserData. The OK handler is replaced after show(), so wrong input
 * shows a toast and the dialog stays open.
 */
package zte.com.cn.cloudnotepad.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import zte.com.cn.cloudnotepad.R;
import zte.com.cn.cloudnotepad.data.UserData;

/**
 * 输入密码的对话框, 创建后即显示, 密码正确时回调 onComplete
 */
public class PasswordDialog {
    private Context mContext;
    private OnCompleteListener mListener;
    private AlertDialog mDialog;
    private EditText mEditText;

    public interface OnCompleteListener {
        boolean onComplete();
    }

    public PasswordDialog(Context context) {
        mContext = context;
        View layout = LayoutInflater.from(context).inflate(R.layout.edit_alert_dialog, null);
        mEditText = (EditText) layout.findViewById(R.id.name_edit);
        // Digits only, with the input masked.
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        mDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.enter_password)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        // getButton works only once show() has created the dialog. Setting the listener directly
        // on the button stops OK from dismissing it automatically.
        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPassword();
            }
        });
    }

    /**
     * The dialog is already showing, so set this before the user can confirm. onComplete's return
     * value is ignored.
     */
    public void setOnCompleteListener(OnCompleteListener listener) {
        mListener = listener;
    }

    private void checkPassword() {
        String input = mEditText.getText().toString();
        // Empty input is rejected before the stored password is read. Each check builds a fresh
        // UserData.
        if (input.length() == 0) {
            Toast.makeText(mContext, R.string.invalid_password, Toast.LENGTH_SHORT).show();
        } else if (!input.equals(new UserData(mContext).getPassword())) {
            Toast.makeText(mContext, R.string.password_fail, Toast.LENGTH_SHORT).show();
        } else {
            // Dismissed before the callback runs.
            mDialog.dismiss();
            if (mListener != null) {
                mListener.onComplete();
            }
        }
    }
}
