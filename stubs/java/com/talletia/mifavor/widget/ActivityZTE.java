// Stand-in for the MiFavor UI library's ActivityZTE (the maker's own, not to be had): a plain Activity
// whose setIndicatorColor tints the status bar.
package com.talletia.mifavor.widget;

import android.app.Activity;

public class ActivityZTE extends Activity {

    public void setIndicatorColor(int color) {
        getWindow().setStatusBarColor(color);
    }
}
