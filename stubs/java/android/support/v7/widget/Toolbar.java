// Stand-in for the Android support library's Toolbar (not served by any registry here),
// the framework Toolbar under the support name (its LayoutParams are the framework's).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Built on the framework Toolbar, which needs API 21; the library's works below that.
 */
public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
