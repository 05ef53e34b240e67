/*
 * Debug logging whose tag is the given prefix followed by the class's full name.
 */
package app.recognizer;

import android.util.Log;

public abstract class Logger {

    public static void log(Class clazz, String tag, String msg) {
        Log.d(tag.concat(clazz.getName()), msg);
    }
}
