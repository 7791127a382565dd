/*
 * Stand-in for the support library's LinearLayoutManager: the RecyclerView stand-in
 * already lays its rows out in one vertical line.
 */
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Empty, unlike the library's, which sets up a vertical layout.
     */
    public LinearLayoutManager(Context context) {
    }
}
