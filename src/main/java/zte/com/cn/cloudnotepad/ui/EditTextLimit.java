/*
 * Limits an EditText by how wide its text is rather than by character count; the limit is the
 * width of maxCharCount "a" characters. onTextChanged records where the last edit happened and how
 * many characters it replaced and added. afterTextChanged then cuts inserted text back out when
 * the result is too wide.
 */
package zte.com.cn.cloudnotepad.ui;

import android.text.Editable;
import android.text.Selection;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.widget.EditText;

public class EditTextLimit implements TextWatcher{
    private int maxCharCount;
    private EditText mEditText;
    private String mSample;
    private int mStart, mCount, mBefore;

    private static final String TAG = "EditTextLimit";

    public EditTextLimit( final int charCount, EditText editText){
        mEditText = editText;
        maxCharCount = charCount;
        // For charCount 10 the sample is "aaaaaaaaaa"; its measured width is the limit.
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < maxCharCount; i++) {
            stringBuilder.append("a");
        }
        mSample = stringBuilder.toString();
    }

    public void afterTextChanged(final Editable s) {
        
        Editable editable = mEditText.getText();
        // Only growth (mBefore < mCount) is undone: the mCount inserted characters from mStart are
        // removed and the cursor returns to mStart.
        if (isExceed() && mBefore < mCount) {
            int len = editable.length();
            String etstring = editable.toString();
            String newstring = etstring.substring(0,mStart)
              + etstring.substring(mStart + mCount, len);
            mEditText.setText(newstring);
            Selection.setSelection(mEditText.getText(), mStart);
        } else if (mStart == 0 && mBefore > mCount) {
            Selection.setSelection(editable, mStart + mCount);
        }
        
    }

    public void beforeTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        mStart = start;
        mBefore = before;
        mCount = count;
    }

    public boolean isExceed() {
        // Both strings use the same fresh default paint, not the EditText's own, so the comparison
        // is at default text size.
        TextPaint tp = new TextPaint();
        float currentLength = tp.measureText(mEditText.getText().toString());
        float limitLength = tp.measureText(mSample);
        if (currentLength > limitLength) {
            return true;
        }
        return false;
    }
}
