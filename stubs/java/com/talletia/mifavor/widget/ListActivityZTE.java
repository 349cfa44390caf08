// Stand-in for the MiFavor UI library's ListActivityZTE (the maker's own, not to be had): a plain ListActivity
// whose setIndicatorColor tints the status bar.
package com.talletia.mifavor.widget;

import android.app.ListActivity;

public class ListActivityZTE extends ListActivity {

    public void setIndicatorColor(int color) {
        getWindow().setStatusBarColor(color);
    }
}
