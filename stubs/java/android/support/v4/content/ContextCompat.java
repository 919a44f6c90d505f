// Stand-in for the Android support library's ContextCompat (not served by any registry here), built on the framework.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    public static int getColor(Context context, int id) {
        // Calls Context.getColor, which exists only from API 23; the library falls back to
        // Resources.getColor below that.
        return context.getColor(id);
    }
}
