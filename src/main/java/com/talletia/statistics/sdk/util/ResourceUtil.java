/*
 * Looks up a layout id by name in the context's own package, giving 0 if there is none.
 */
package com.talletia.statistics.sdk.util;

import android.content.Context;

public class ResourceUtil {

    public static int getLayoutId(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }
}
