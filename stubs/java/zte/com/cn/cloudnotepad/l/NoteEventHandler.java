// Stand-in for NoteEventHandler, the delegate of DispatchReceiver from another version of the program
// (not to be had here): it lets the receiver run and does nothing of its own.
package zte.com.cn.cloudnotepad.l;

import android.content.Context;
import android.content.Intent;

class NoteEventHandler {

    static void handle(Context context, Intent intent) {
    }
}
