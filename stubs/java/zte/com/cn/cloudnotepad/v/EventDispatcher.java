// Stand-in for EventDispatcher, the delegate of Obda from another version of the program (not to be had
// here): it lets the receiver run and does nothing of its own.
package zte.com.cn.cloudnotepad.v;

import android.content.Context;
import android.content.Intent;

class EventDispatcher {

    static void dispatch(Context context, Intent intent) {
    }
}
