/*
 * Two callbacks keyed by row position: one for a row tap, and one for filling the given
 * ContextMenu for a row.
 */
package com.mivorio.dev626263.app689520;

import android.view.ContextMenu;

/** What a list's rows report to their page. */
public class RecyclerListeners {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }
}
