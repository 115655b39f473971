/*
 * Tells whether the calling thread is the Android main thread.
 */
package app.util;

import android.os.Looper;

public final class ThreadUtils {

    public static boolean isMainThread() {
        // A thread without a Looper gets null here, which does not equal the main Looper.
        return Looper.getMainLooper() == Looper.myLooper();
    }

}
