// Stand-in for the Android support library's LinearLayoutManager (not served by any registry here);
// the RecyclerView stand-in always lays its items out in one vertical column.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }
}
