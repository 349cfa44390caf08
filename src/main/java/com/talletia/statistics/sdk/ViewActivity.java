/*
 * Shows a title-less screen: reads a module name from the launching intent, sets the about layout,
 * then passes itself to the about module singleton to display it.
 */
package com.talletia.statistics.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.talletia.statistics.sdk.util.ResourceUtil;

public class ViewActivity extends Activity {
    
    private Module activeModule;
    
    public enum Module {
        ABOUT,
        SURVEY
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题
        // A missing or unknown module extra throws here and ends onCreate.
        activeModule = Module.valueOf(this.getIntent().getStringExtra("module"));
        

        
        setContentView(ResourceUtil.getLayoutId(this, "zte_about"));
        AboutModule.getInstance().doShow(this);
    }
}
