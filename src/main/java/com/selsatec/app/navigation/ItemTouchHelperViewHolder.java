/*
 * Callbacks that tell a row when a drag on it starts and when it ends.
 */
package com.selsatec.app.navigation;

interface ItemTouchHelperViewHolder {
    void onItemSelected();

    void onItemClear();
}
