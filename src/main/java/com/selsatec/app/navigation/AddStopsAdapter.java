/*
 * RecyclerView adapter for an editable list of route stops, one of which may be an empty
 * placeholder marker. Before each row is bound, the adapter pushes the night mode, the
 * placeholder's index and the row count into the holder, and the holder uses them to pick colours
 * and a numbered marker icon. The move handle reports drag starts to dragStartListener, and moves
 * are passed to Listener unless they touch the first row. Row clicks are reported to Listener
 * after a short delay, and a holder's drag end is passed to itemClearListener.
 */
package com.selsatec.app.navigation;

import android.graphics.Color;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.app.R;
import com.selsatec.app.search.SearchResultMarkerInfo;

import java.util.ArrayList;

public class AddStopsAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {
    /**
     * Held by reference: setItems swaps the list without calling any notify method, so the caller
     * must refresh the RecyclerView itself.
     */
    ArrayList<SearchResultMarkerInfo> items = new ArrayList<>();
    /**
     * Receives the row's holder when the user presses its move handle.
     */
    OnStartDragListener dragStartListener = null;
    Listener listener = null;
    AddStopViewHolder.Listener itemClearListener = null;
    boolean isAddingStop = true;
    public boolean nightMode = false;

    public ArrayList<SearchResultMarkerInfo> getItems() {
        return items;
    }

    public void setItems(ArrayList<SearchResultMarkerInfo> items) {
        this.items = items;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public AddStopViewHolder.Listener getItemClearListener() {
        return itemClearListener;
    }

    public void setItemClearListener(AddStopViewHolder.Listener itemClearListener) {
        this.itemClearListener = itemClearListener;
    }

    @Override
    public AddStopViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_navigation_add_stop, parent, false);
        AddStopViewHolder holder = new AddStopViewHolder(view);
        return holder;
    }


    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The framework calls this untyped overload; the cast holds because onCreateViewHolder
        // only ever creates AddStopViewHolder.
        onBindViewHolder((AddStopViewHolder) holder, position);
    }

    public void onBindViewHolder(final AddStopViewHolder holder, final int position) {
        // These three values must be set before bind, which reads them to choose colours and the
        // marker icon.
        holder.setNightMode(nightMode);
        holder.emptyIndex = getEmptyMarkerIndex();
        holder.count = getItemCount();
        holder.bind(items.get(position));
        // The handle is hidden when there are two or fewer stops, and always on the first row; for
        // example, with 3 items only rows 1 and 2 show it.
        if (items.size() <= 2)
            holder.icMove.setVisibility(View.INVISIBLE);
        else
            if (position != 0)
                holder.icMove.setVisibility(View.VISIBLE);
            else {
                holder.icMove.setVisibility(View.INVISIBLE);
            }
        holder.icMove.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                    dragStartListener.onStartDrag(holder);
                // Returning false lets the touch carry on to the other handlers on the view.
                return false;
            }
        });
        final AddStopsAdapter adapter = this;
        // The click is reported 300 ms later through a Handler on the current thread's looper,
        // with the position captured when the row was bound.
        holder.itemView.setOnClickListener(view -> {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onItemClicked(adapter, position);
                }
            }, 300);
        });
        holder.listener = itemClearListener;
    }

    /**
     * Linear scan that returns the index of the first placeholder, or -1 when the list has none.
     */
    int getEmptyMarkerIndex() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmptyMarker())
                return i;
        }
        return -1;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onItemDismiss(int position) {
    }

    @Override
    public Boolean onItemMove(RecyclerView recyclerView, int fromPosition, int toPosition) {
        // Moves from or onto row 0 are not forwarded, which keeps the first stop in place; true is
        // returned in every case.
        if (fromPosition != 0 && toPosition != 0) {
            if (listener != null) {
                listener.onItemMove(recyclerView, fromPosition, toPosition);
            }
        }
        return true;
    }

    interface Listener {
        void onItemMove(RecyclerView recyclerView, int fromPosition, int toPosition);
        void onItemClicked(AddStopsAdapter adapter, int position);
    }

    /**
     * Row view for one stop; emptyIndex and count are set by the adapter before each bind.
     */
    static final class AddStopViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
        View view;
        private ImageView icMarker;
        private TextView tvLocation;
        ImageButton icMove;
        View divider;
        Listener listener = null;
        int emptyIndex = -1;
        int count = 1;
        boolean nightMode = false;

        public AddStopViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            icMarker = itemView.findViewById(R.id.ic_map_stop_marker);
            tvLocation = itemView.findViewById(R.id.tv_location);
            icMove = itemView.findViewById(R.id.ic_move);
            divider = itemView.findViewById(R.id.divider);
        }

        public void setNightMode(boolean nightMode) {
            this.nightMode = nightMode;
        }

        public void setListener(Listener listener) {
            this.listener = listener;
        }

        @Override
        public void onItemSelected() {
            // Highlights the row while it is being dragged.
            view.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // Clears the drag highlight, then tells the adapter's clear listener that the drag has
            // ended.
            view.setBackgroundColor(0);
            if (listener != null)
                listener.onItemClear();
        }

        void bind(final SearchResultMarkerInfo model) {

            divider.setBackgroundResource(nightMode ? R.drawable.divider_light : R.drawable.divider);
            icMove.setImageResource(nightMode ? R.drawable.ic_dehaze_white_24dp : R.drawable.ic_dehaze_black_24dp);
            if (model.isEmptyMarker()) {
                // count - 1 is the number of other rows; with one other row the start icon is
                // used, otherwise with count 3 the call is getMarkerInfoResourceId(2, 3,
                // nightMode).
                switch (count - 1) {
                    case 1: {
                        icMarker.setImageResource(R.drawable.ic_route_marker_start_route_selection);
                        break;
                    }
                    default: {
                        icMarker.setImageResource(model.getMarkerInfoResourceId(count - 1, count, nightMode));
                    }
                }
                // The placeholder's address is shown in italics in the secondary colour; the spans
                // cover its full length, so address must be non-null.
                SpannableString st = new SpannableString(model.address);
                st.setSpan(new ForegroundColorSpan(ResourcesCompat.getColor(itemView.getResources(), nightMode ? R.color.white : R.color.black50Alpha, itemView.getContext().getTheme())), 0, model.address.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                st.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), 0, model.address.length(), 0);
                tvLocation.setText(st);
            }

            else {
                tvLocation.setTextColor(ResourcesCompat.getColor(itemView.getResources(), nightMode ? R.color.white : R.color.black50Alpha, itemView.getContext().getTheme()));
                // A stop shows its navigation item's name when it has one, and its raw address
                // otherwise.
                tvLocation.setText(model.navigationItem == null ? model.address : model.navigationItem.getName());
                if (getAdapterPosition() != emptyIndex) {
                    // Number the stops as if the empty marker were not in the list
                    int realPosition = getAdapterPosition() > emptyIndex ? getAdapterPosition() - 1 : getAdapterPosition();
                    int realCount = count;
                    // With no placeholder the position is used unchanged; the line above would
                    // otherwise subtract 1, because every position is greater than -1.
                    if (emptyIndex == -1)
                        realPosition = getAdapterPosition();
                    else
                        realCount -= 1;
                    // For example, with items [A, empty, B, C], C at position 3 gets realPosition
                    // 2 and realCount 3, so getMarkerInfoResourceId(3, 3, nightMode); A at 0 gets
                    // the start icon.
                    int resourceId = realPosition + 1 == 1 ? R.drawable.ic_route_marker_start_route_selection : model.getMarkerInfoResourceId(realPosition + 1, realCount, nightMode);
                    icMarker.setImageResource(resourceId);
                }
            }

        }

        public interface Listener {
            void onItemClear();
        }
    }

}
