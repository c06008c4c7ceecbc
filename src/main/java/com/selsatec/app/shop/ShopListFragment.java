/*
 * Shows one shop category as a grid of items in a panel that slides in from the right and back
 * out. The host passes in the item list, category, coin balance and detail fragment. Grid taps
 * open the detail fragment with the current coin count. Choosing an item writes the category's
 * preference key, and colour changes and purchases from the detail fragment go to the
 * ShopListListener. onCreateView must run before setItems, setBackground, setHeader, setHeaderText
 * and setCoins, because they use views and the adapter directly. The category must be set before
 * any adapter or detail callback fires.
 */
package com.selsatec.app.shop;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selsatec.app.R;
import com.selsatec.app.util.PreferenceHelper;

import java.util.ArrayList;

public class ShopListFragment extends Fragment {


    GridView simpleGrid;
    TextView txtHeader;
    ScrollView scHeader;
    ImageView imBack;
    /**
     * Position as a fraction of the view width (0 is on screen, 1 is one full width to the right),
     * used as the start value of the next slide.
     */
    float translationX = 0;
    /**
     * Replaced on every show/hide call; a running one is cancelled first so two slides never fight
     * over the view.
     */
    ObjectAnimator layoutAnimator;
    ShopListListener shopListListener;
    /**
     * Set at the moment show or hide is called, not when the slide ends. It starts true, so
     * setCoins writes to tvCoins straight away.
     */
    public boolean isVisible = true;
    ShopCategory shopCategory;
    PreferenceHelper pref;
    TextView tvCoins;
    /**
     * Becomes true once, when the first non-empty layout has hidden the panel.
     */
    public boolean viewInit = false;

    ArrayList<ShopItem> items = new ArrayList<>();
    public ShopItemAdapter shopItemAdapter;
    ShopItemFragment shopItemFragment;
    /**
     * Cached so show() can refresh tvCoins and onSelect can pass the balance to the detail
     * fragment.
     */
    int coins = 0;

    public void setShopListListener(ShopListListener shopListListener) {
        this.shopListListener = shopListListener;
    }

    /**
     * While hidden, only the field is updated; the next show() copies it into tvCoins.
     */
    public void setCoins(int coins) {
        this.coins = coins;
        if (isVisible) {
            tvCoins.setText(Integer.toString(coins));
        }
    }

    public void setShopItemFragment(ShopItemFragment fragment) {
        shopItemFragment = fragment;
        // The listener closes over shopCategory and pref, so both must be set before the detail
        // fragment reports anything.
        shopItemFragment.setShopItemListener(new ShopItemFragment.ShopItemListener() {
            @Override
            public void onColorChange(ShopItem item, String color) {
                // Only types 1 and 3 store a colour, e.g. car item id 7 writes "car_7_color".
                // Other types only refresh the grid.
                switch (shopCategory.type) {
                    case 1:
                        pref.putStringSettingsValue("car_" + Integer.toString(item.id) + "_color", color);
                        // Both the "hd" and "sd" avatars are told to reload, since one colour key
                        // serves both.
                        if (shopListListener != null) {shopListListener.onAvatarChange("hd");}
                        if (shopListListener != null) {shopListListener.onAvatarChange("sd");}
                        break;
                    case 3:
                        pref.putStringSettingsValue("walk_" + Integer.toString(item.id) + "_color", color);
                        if (shopListListener != null) {shopListListener.onAvatarChange("hd");}
                        if (shopListListener != null) {shopListListener.onAvatarChange("sd");}
                        break;
                }

                // Redraws the grid so the new colour shows on the item's tile.
                shopItemAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPurchaseDollars(ShopItem item) {
                // The category is added so the listener knows which shop the item came from.
                if (shopListListener != null) {shopListListener.onPurchaseDollars(item,shopCategory);}
            }

            @Override
            public void onPurchaseCoins(ShopItem item) {
                if (shopListListener != null) {shopListListener.onPurchaseCoins(item,shopCategory);}
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Waits for the first layout with non-zero bounds, then hides the panel without animation.
        // Hiding sets the translation from the view width, which is only known after layout.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                if (!viewInit && (left != 0 || top != 0 || right != 0 || bottom != 0)) {
                    // Removed at once so later relayouts never push an open panel off screen
                    // again.
                    view.removeOnLayoutChangeListener(this);
                    viewInit = true;
                    hide(false);
                }
            }
        });
    }

    /**
     * The type (1, 2 or 3) selects the preference keys used in onSet and onColorChange.
     */
    public void setShopCategory(ShopCategory category) {
        shopCategory = category;

    }

    public void setItems(ArrayList<ShopItem> shopItems) {
        items = shopItems;
        // The adapter is given the same list reference, not a copy, then told to redraw.
        shopItemAdapter.items = shopItems;
        shopItemAdapter.notifyDataSetChanged();
    }

    public void setBackground(int id) {
        scHeader.setBackgroundResource(id);
    }

    /**
     * Both ids are resources. Any exception from resolving the colour, such as with no context, is
     * swallowed and the old text colour stays.
     */
    public void setHeader(int id, int textColor) {
        txtHeader.setBackgroundResource(id);
        try {
            txtHeader.setTextColor(getContext().getColor(textColor));
        } catch (Exception e) {

        }
    }

    /**
     * Animates translation as a fraction of width, so a slide is right however wide the view is,
     * e.g. width 400 and value 0.5 set translationX to 200 px.
     */
    Property<View, Float> property = new Property<View, Float>(Float.TYPE, "translation_x_fraction") {
        @Override
        public Float get(View view) {
            // A zero width would divide by zero, so 0 is reported instead.
            if (view.getWidth() <= 0) {
                return 0f;
            }
            return view.getTranslationX() / view.getWidth();
        }

        @Override
        public void set(View view, Float value) {
            view.setTranslationX(value * view.getWidth());
        }
    };

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_shop_list, container, false);

        imBack = view.findViewById(R.id.imBack);
        // The back arrow closes the panel with the sliding animation.
        imBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
        pref = PreferenceHelper.getInstance(getContext());
        txtHeader = view.findViewById(R.id.txtHeader);
        scHeader = view.findViewById(R.id.scBackground);
        simpleGrid = (GridView) view.findViewById(R.id.simpleGridView); // init GridView
        // Create the adapter to convert the array to views

        shopItemAdapter = new ShopItemAdapter(getContext(), items);
        // Attach the adapter to the GridView
        simpleGrid.setAdapter(shopItemAdapter);
        // Wiring is done here because the adapter only exists after inflation.
        shopItemAdapter.setShopItemListener(new ShopItemAdapter.ShopItemListener() {
            @Override
            public void onSet(ShopItem item, String type) {
                String myProfile = "";
                // Each type maps to a navigation profile and an "hd" or "sd" key, e.g. type 2 with
                // type "sd" and item id 4 stores bike_type_sd = 4. Other types store nothing and
                // keep an empty profile, which never matches below.
                switch (shopCategory.type) {
                    case 1:
                        myProfile = "driving";
                        if (type.equals("hd")) {
                            pref.setIntSettingValue("car_type", item.id);
                        } else {
                            pref.setIntSettingValue("car_type_sd", item.id);
                        }
                        break;
                    case 2:
                        myProfile = "cycling";
                        if (type.equals("hd")) {
                            pref.setIntSettingValue("bike_type", item.id);
                        } else {
                            pref.setIntSettingValue("bike_type_sd", item.id);
                        }
                        break;
                    case 3:
                        myProfile = "walking";
                        if (type.equals("hd")) {
                            pref.setIntSettingValue("walk_type", item.id);
                        } else {
                            pref.setIntSettingValue("walk_type_sd", item.id);
                        }
                        break;
                }

                String navProfile = pref.getStringSettingsValue("nav_profile");
                // A blank stored profile counts as driving.
                if (navProfile.trim().equals("")) {
                    navProfile = "driving";
                }

                // The avatar is only reloaded when the item belongs to the profile now in use.
                if (navProfile.equals(myProfile) && shopListListener != null) {
                    shopListListener.onAvatarChange(type);
                }
            }

            @Override
            public void onSelect(ShopItem item) {
                // Does nothing until setShopItemFragment has been called.
                if (shopItemFragment != null) {
                    shopItemFragment.setShopItem(item, coins);
                    shopItemFragment.show();
                }
            }
        });

        tvCoins = view.findViewById(R.id.tvCoins);
        return view;
    }

    public void setHeaderText(CharSequence str) {
        txtHeader.setText(str);
    }

    public void show() {
        show(true);
    }

    /**
     * Slides the panel to fraction 0, from wherever it currently is.
     */
    public void show(boolean animation) {
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            // If a hide is mid-slide, its current fraction becomes the start, so the panel
            // reverses smoothly. Removing listeners first stops cancel() from firing the hide's
            // end callback, which would set the view GONE.
            translationX = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property,
                translationX, 0f);

        layoutAnimator.setInterpolator(new DecelerateInterpolator());


        if (animation) {
            layoutAnimator.setDuration(300);
            // The view is made visible as the slide starts, since a hidden panel is GONE.
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (getView() != null) {
                        getView().setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    translationX = 0f;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            // Without animation, visibility and position are set now; starting a zero-length
            // animator still applies fraction 0 to the view.
            layoutAnimator.setDuration(0);
            if (getView() != null) {
                getView().setVisibility(View.VISIBLE);
            }
            translationX = 0f;
        }

        if (tvCoins != null) {
            tvCoins.setText(Integer.toString(coins));
        }
        layoutAnimator.start();
        // Marked visible at once, so setCoins during the slide updates the label.
        isVisible = true;
    }

    public void hide() {
        hide(true);
    }

    /**
     * Mirror of show(boolean): slides to fraction 1, one full width to the right.
     */
    public void hide(boolean animation) {
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationX = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        layoutAnimator = ObjectAnimator.ofFloat(getView(), property,
                translationX, 1f);

        layoutAnimator.setInterpolator(new DecelerateInterpolator());

        if (animation) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (getView() != null) {
                        // GONE only once the slide finishes, so the panel stays drawn while
                        // leaving.
                        getView().setVisibility(View.GONE);
                    }
                    translationX = 1f;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            layoutAnimator.start();
        } else {
            // The instant hide is posted to the current thread's looper rather than applied
            // inline. When called from the layout listener it runs after that callback returns.
            // This animator is never started.
            Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        translationX = 1f;
                        // Same as fraction 1, set in pixels directly.
                        getView().setTranslationX(getView().getWidth());
                        getView().setVisibility(View.GONE);
                    }
                }
            });
        }
        // Marked hidden at once, before any slide or posted move completes.
        isVisible = false;
    }

    public interface ShopListListener {
        public void onPurchaseDollars(ShopItem item, ShopCategory category);

        public void onPurchaseCoins(ShopItem item, ShopCategory category);

        /**
         * The profile is "hd" or "sd" from this class, or the adapter's type string from onSet.
         */
        public void onAvatarChange(String profile);
    }
}
