/*
 * Callbacks that report a dragged row moving to a new position or being dismissed.
 */
package com.selsatec.app.navigation;

import android.support.v7.widget.RecyclerView;

interface ItemTouchHelperAdapter {
    Boolean onItemMove(RecyclerView recyclerView, int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
