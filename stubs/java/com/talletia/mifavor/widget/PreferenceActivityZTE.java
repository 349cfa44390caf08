// Stand-in for the MiFavor UI library's PreferenceActivityZTE (the maker's own, not to be had): a plain PreferenceActivity
// whose setIndicatorColor tints the status bar.
package com.talletia.mifavor.widget;

import android.preference.PreferenceActivity;

public class PreferenceActivityZTE extends PreferenceActivity {

    public void setIndicatorColor(int color) {
        getWindow().setStatusBarColor(color);
    }
}
