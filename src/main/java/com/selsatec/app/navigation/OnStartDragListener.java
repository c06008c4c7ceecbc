package com.selsatec.app.navigation;

import android.support.v7.widget.RecyclerView;

/**
 * Lets a row's drag handle ask the owner of the ItemTouchHelper to start (or end) dragging it.
 */
interface OnStartDragListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);

    void onEndDrag(RecyclerView.ViewHolder viewHolder);
}
