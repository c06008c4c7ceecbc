/*
 * A compound view that shows one of two states: a prompt for setting a home or work address, or a
 * row with a saved place's title and short address. It starts with the prompt, and setResult
 * switches it to the row. A tap on either state goes to the same MenuHomeWorkListener.
 * setWorkHomeIcon, setNightMode and setLayout adjust the icons, colours and spacing of both
 * states.
 */
package com.selsatec.app.settings;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selsatec.app.R;
import com.selsatec.app.google.places.PlacesController;
import com.selsatec.app.search.SearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MenuHomeWork extends RelativeLayout implements View.OnClickListener {
    MenuHomeWorkListener menuHomeWorkListener;
    RelativeLayout llSetWorkHomeAddress;
    private TextView tvSetHomeWorkTitle;
    private ImageView ivSetHomeWork;
    private RelativeLayout clHomeWork;
    private ImageView ivHomeWork;
    private TextView tvHomeWorkTitle;
    private TextView tvHomeWorkAddress;

    public MenuHomeWork(Context context) {
        super(context);
        init();
    }

    public MenuHomeWork(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuHomeWork(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setMenuHomeWorkListener(MenuHomeWorkListener menuHomeWorkListener) {
        this.menuHomeWorkListener = menuHomeWorkListener;
    }

    /**
     * Called by every constructor. It inflates the layout into this view, so the findViewById
     * calls below search the new children. It then shows the prompt and hides the saved row until
     * setResult is called.
     */
    private void init() {
        inflate(getContext(), R.layout.relativelayout_menu_home_work, this);
        llSetWorkHomeAddress = findViewById(R.id.ll_set_work_home_address);
        ivSetHomeWork = findViewById(R.id.iv_set_work_home_icon);
        tvSetHomeWorkTitle = findViewById(R.id.tv_set_home_work_title);

        clHomeWork = findViewById(R.id.cl_home_work);
        ivHomeWork = findViewById(R.id.iv_home_work);
        tvHomeWorkTitle = findViewById(R.id.tv_home_work_title);
        tvHomeWorkAddress = findViewById(R.id.tv_home_work_address);

        llSetWorkHomeAddress.setOnClickListener(this);
        clHomeWork.setOnClickListener(this);

        llSetWorkHomeAddress.setVisibility(VISIBLE);
        clHomeWork.setVisibility(GONE);
    }

    public void setNightMode(boolean night) {
        tvSetHomeWorkTitle.setTextColor(getResources().getColor(night ? R.color.white : R.color.lr_blue));
        tvHomeWorkTitle.setTextColor(getResources().getColor(night ? R.color.white : R.color.lr_blue));
        tvHomeWorkAddress.setTextColor(getResources().getColor(night ? R.color.offwhite : R.color.lr_color_7f7f7f));
    }

    /**
     * The same icon goes into both states. type is put into the prompt text through the
     * click_here_to_set_type format string.
     */
    public void setWorkHomeIcon(String type, int resid) {
        ivHomeWork.setImageResource(resid);
        ivSetHomeWork.setImageResource(resid);
        tvSetHomeWorkTitle.setText(String.format(getContext().getString(R.string.click_here_to_set_type), type));
    }

    /**
     * Holds the last value passed to setResult; stays null until then.
     */
    public SearchResult searchResult = null;
    PlacesController placesController;

    public void setActivity(Activity activity) {
        this.placesController = new PlacesController(activity);
    }

    /**
     * searchResult and its getName() must be non-null. Only the first two comma-separated parts of
     * the location are shown; for example, "12 Main St, Springfield, IL" becomes "12 Main St,
     * Springfield". A null location gives an empty address.
     */
    public void setResult(SearchResult searchResult) {
        this.searchResult = searchResult;

        String loc = searchResult.getLocation();
        List<String> locs = new ArrayList<>();
        // Arrays.asList returns a fixed-size list, but it is only read, and the add goes to the
        // ArrayList branch.
        if (loc != null)
            locs = Arrays.asList(loc.split(","));
        else
            locs.add("");

        String finalloc = locs.get(0);
        if (locs.size() > 1) {
            finalloc += "," + locs.get(1);
        }

        tvHomeWorkAddress.setText(finalloc);

        // The names "Home" and "Work" are replaced by the app's localized strings; any other name
        // is shown as it is.
        String label = searchResult.getName();
        if (searchResult.getName().equals("Home")) {
            label = getContext().getString(R.string.home);
        } else if (searchResult.getName().equals("Work")) {
            label = getContext().getString(R.string.work);
        }

        tvHomeWorkTitle.setText(label);

        // Swaps the prompt for the saved place row.
        llSetWorkHomeAddress.setVisibility(GONE);
        clHomeWork.setVisibility(VISIBLE);

    }

    /**
     * Type 1 sets 16-pixel-dimension horizontal padding and icon end margins. Type 2 sets 9 for
     * padding and 12 for margins. Both use 8 for vertical padding, and any other type changes
     * nothing.
     */
    public void setLayout(int type) {
        LayoutParams layoutParams = (LayoutParams) clHomeWork.getLayoutParams();
        LayoutParams lpIcon = (LayoutParams) ivHomeWork.getLayoutParams();
        LayoutParams lpIconSet = (LayoutParams) ivSetHomeWork.getLayoutParams();
        int dimen8 = getResources().getDimensionPixelSize(R.dimen.dimen_8);
        int dimen16 = getResources().getDimensionPixelSize(R.dimen.dimen_16);
        int dimen9 = getResources().getDimensionPixelSize(R.dimen.dimen_9);
        getResources().getDimensionPixelSize(R.dimen.dimen_10);
        int dimen12 = getResources().getDimensionPixelSize(R.dimen.dimen_12);
        switch (type) {
            case 1:
                clHomeWork.setPadding(dimen16, dimen8, dimen16, dimen8);
                tvSetHomeWorkTitle.setPadding(dimen16, dimen8, dimen16, dimen8);
                lpIcon.setMarginEnd(dimen16);
                lpIconSet.setMarginEnd(dimen16);
                break;
            case 2:
                clHomeWork.setPadding(dimen9, dimen8, dimen9, dimen8);
                tvSetHomeWorkTitle.setPadding(dimen9, dimen8, dimen9, dimen8);
                lpIcon.setMarginEnd(dimen12);
                lpIconSet.setMarginEnd(dimen12);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (menuHomeWorkListener != null) {
            menuHomeWorkListener.onClick();
        }
    }

    public interface MenuHomeWorkListener {
        void onClick();
    }
}
