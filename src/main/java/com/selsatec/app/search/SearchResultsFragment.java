/*
 * Shows a vertical list of search results that stays hidden until show() is called. Callers
 * replace the whole list with updateList or one entry with updateItem. When an updated entry has
 * no autocomplete data and an empty location, a background reverse-geocoding task fills the
 * location in later. Running tasks are kept in a list so they can be cancelled when their entry or
 * the whole list is replaced. Taps forward the tapped result to the listener, and once scrolling
 * has been idle for 500 ms the visible range is reported to it.
 */
package com.selsatec.app.search;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selsatec.app.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SearchResultsFragment extends Fragment {

    public interface SearchItemListener {
        void onItemClicked(SearchResult searchResult);
        void onScrollEnd(int firstVisibleItem, int lastVisibleItem);
    }

    /**
     * The same list object is handed to the adapter, so changes made here followed by
     * notifyDataSetChanged show up on screen; getArrayOfResults exposes this live list.
     */
    ArrayList<SearchResult> arrayOfResults = new ArrayList<>();
    SearchAdapter searchAdapter;
    View searchBar;
    RecyclerView listView;
    SearchItemListener searchItemListener;
    public SearchItemListener getSearchItemListener() {
        return searchItemListener;
    }

    public void setSearchItemListener(SearchItemListener searchItemListener) {
        this.searchItemListener = searchItemListener;
    }

    public ArrayList<SearchResult> getArrayOfResults() {
        return arrayOfResults;
    }
    Runnable scrollRunnable;
    public boolean mustHaveGoogle = true;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search_results, container, false);

        searchAdapter = new SearchAdapter(arrayOfResults, getContext());
        // The root starts hidden and show() reveals it.
        view.setVisibility(View.GONE);

        listView = (RecyclerView) view.findViewById(R.id.lvResults);
        listView.setAdapter(searchAdapter);
        listView.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Taps read from the adapter's list at the tapped position. Any exception, such as a
        // position outside the list, is swallowed, so the tap does nothing.
        listView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), listView ,new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                   final SearchResult searchResult =  searchAdapter.arrayOfResults.get(position);
                    if(searchItemListener != null) {
                        searchItemListener.onItemClicked(searchResult);
                    }

                } catch(Exception ex) {
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                isScrollCompleted(newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateVisibleCount();
            }
        });

        searchBar = view.findViewById(R.id.searchBar);
        return view;
    }

    /**
     * Refreshed on every scroll event and read by the delayed runnable when it fires, so it
     * reports the positions at firing time, not at posting time.
     */
    int firstVisibleItem = 0;
    int lastVisibleItem = 0;
    public void updateVisibleCount() {
        if(listView != null) {
            LinearLayoutManager llm = (LinearLayoutManager) listView.getLayoutManager();
            firstVisibleItem = llm.findFirstVisibleItemPosition();
            lastVisibleItem = llm.findLastVisibleItemPosition();
        }
    }

    /**
     * Created when the fragment is constructed, so it posts to the Looper of that thread.
     */
    Handler scrollHander = new Handler();

    /**
     * Acts only when scrolling is idle and last minus first is above 0. Any pending report is
     * replaced, so several stops within 500 ms give one callback; idle at first=2 and last=7 calls
     * onScrollEnd(2, 7) half a second later.
     */
    public void isScrollCompleted(int scrollState) {
        if ((lastVisibleItem - firstVisibleItem) > 0 && scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            if(scrollRunnable != null && scrollRunnable != null) {
                scrollHander.removeCallbacks(scrollRunnable);
            }

            scrollRunnable = new Runnable() {
                @Override
                public void run() {
                    if(searchItemListener != null) {
                        searchItemListener.onScrollEnd(firstVisibleItem, lastVisibleItem);
                    }
                }
            };

            scrollHander.postDelayed(scrollRunnable, 500);
        }
    }

    /**
     * Needs onCreateView to have run, because the adapter and searchBar are created there.
     */
    public void setNightMode(boolean isNightMode) {
        searchAdapter.nightMode = isNightMode;
        searchAdapter.notifyDataSetChanged();
        searchBar.setBackgroundColor(getResources().getColor( (isNightMode) ? R.color.nightTurquoise : R.color.white));
    }

    /**
     * Cancels all pending lookups first, so a late task cannot write a location into a slot that
     * now holds a different result.
     */
    public void updateList(ArrayList<SearchResult> results) {
        clearStreetSearchAsync();
        arrayOfResults.clear();
        arrayOfResults.addAll(results);
        searchAdapter.notifyDataSetChanged();
    }

    public void clearStreetSearchAsync() {
        for (int x = 0; x < streetAsyncHashMap.size(); x++) {
            streetAsyncHashMap.get(x).cancel(true);
        }
        streetAsyncHashMap.clear();
    }

    /**
     * Indexes at or beyond the adapter's item count are ignored. Tasks for this index are
     * cancelled first, walking backwards so removals don't shift unvisited entries. Exceptions,
     * such as a negative index, are swallowed.
     */
    public void updateItem(int index, SearchResult result) {
        try {
            final int listSizeCheck = searchAdapter.getItemCount();
            if (index < listSizeCheck) {
                for (int x = streetAsyncHashMap.size() - 1; x >= 0; x--) {
                    if (streetAsyncHashMap.get(x).index == index) {
                        streetAsyncHashMap.remove(x).cancel(true);
                    }
                }
                arrayOfResults.set(index, result);
                searchAdapter.notifyDataSetChanged();

                String street = "";
                if (result.location != null) {
                    street = result.location;
                }

                // A lookup starts only when there is no autocomplete result and the location is
                // null or blank.
                if (result.getAutocompleteResult() == null && street.trim().equals("")) {
                    GetStreetAsync getStreetAsync = new GetStreetAsync(this, result, index);
                    getStreetAsync.execute();
                    streetAsyncHashMap.add(getStreetAsync);
                }
            }
        } catch (Exception ex) {
        }

    }

    /**
     * Posts to the UI thread so it can be called from any thread; it does nothing while no
     * activity is attached.
     */
    public void hide() {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getView().setVisibility(View.GONE);
                }
            });
        }
    }

    public void show() {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getView().setVisibility(View.VISIBLE);
                }
            });
        }

    }

    /**
     * Despite its name, a list of started tasks in start order; entries leave it only when
     * cancelled through updateItem or clearStreetSearchAsync.
     */
    ArrayList<GetStreetAsync> streetAsyncHashMap = new ArrayList<>();

    /**
     * Holds only weak references, so a running lookup does not keep the fragment or the result
     * alive; index is the list slot the street is written back to.
     */
    private static class GetStreetAsync extends AsyncTask<Void, Void, String> {
        private WeakReference<SearchResultsFragment> activityReference;
        private WeakReference<SearchResult> result;
        private int index = 0;

        // only retain a weak reference to the fragment
        GetStreetAsync(SearchResultsFragment context, SearchResult result, int index) {
            activityReference = new WeakReference<>(context);
            this.result = new WeakReference<>(result);
            this.index = index;
        }

        // doInBackground methods runs on a worker thread
        @Override
        protected String doInBackground(Void... objs) {
            // An empty string means "nothing found", and onPostExecute ignores it.
            if (isCancelled()) {
                return "";
            }

            SearchResultsFragment activity = activityReference.get();

            if (activity == null || activity.getActivity() == null || activity.getActivity().isFinishing()) {
                return "";
            }

            SearchResult searchResult = this.result.get();

            if (searchResult == null) {
                return "";
            }

            // Asks for at most one address. A failing lookup leaves matches empty, which yields
            // "".
            Geocoder geoCoder = new Geocoder(activity.getActivity());
            List<Address> matches = new LinkedList<Address>();

            try {
                matches = geoCoder.getFromLocation(searchResult.lat, searchResult.lon, 1);
            } catch (Exception ex) {

            }
            String streetA = "";
            if (matches != null && !matches.isEmpty()) {
                Address bestMatch = matches.get(0);
                if (bestMatch != null) {
                    // Uses the first line of the best match's address as the street text.
                    streetA = bestMatch.getAddressLine(0);
                }
            }
            return streetA;
        }

        // onPostExecute runs on main thread
        @Override
        protected void onPostExecute(String resultStreet) {
            // Ensures a cancelled task never writes back into the list.
            if (isCancelled()) {
                // Avoid going to the code below in cancelled task
                return;
            }
            SearchResultsFragment activity = activityReference.get();

            if (activity == null || activity.getActivity() == null || activity.getActivity().isFinishing()) {
                return;
            }
            SearchResult searchResult = this.result.get();

            if (searchResult == null || resultStreet == null || resultStreet.equals("")) {
                return;
            }

            // Changes the result object in place and stores it again at its slot, then refreshes
            // the adapter so the row shows the new location.
            searchResult.setLocation(resultStreet);
            activity.arrayOfResults.set(this.index, searchResult);
            activity.searchAdapter.notifyDataSetChanged();

        }
    }

}
