/*
 * Builds a slide-in shop panel. onCreateView fills a GridView, through ShopAdapter, with five
 * category tiles: cars, bikes, walking, subscription and coins. Each tile's listener hands its
 * ShopItem list, theme and header text to a ShopListFragment held by weak reference, then shows
 * that fragment. Which item is flagged hd or sd, and which colour image it shows, comes from
 * PreferenceHelper settings read each time the view is created. show and hide slide the whole view
 * sideways with an ObjectAnimator on a width-fraction property, and translationX carries the
 * current fraction between calls. setCoins and updatePurchases push the balance and purchase state
 * in from outside.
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
import android.widget.TextView;

import com.selsatec.app.R;
import com.selsatec.app.upgrade.FragmentUpgrade;
import com.selsatec.app.util.PreferenceHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Expects setShopListFragment and setUpgradeFragment to be called before any tile or the Monthly
 * item is clicked, because those listeners dereference the references without a null check on the
 * reference itself.
 */
public class ShopFragment extends Fragment {

    /**
     * Last balance passed to setCoins. It is written to tvCoins by setCoins while visible, and
     * again by every show call, so a value set while hidden appears on the next show.
     */
    int coins;
    /**
     * Only a weak reference is held. Each category listener calls get() and does nothing if the
     * list fragment has already been collected.
     */
    WeakReference<ShopListFragment> shopListFragment;
    WeakReference<FragmentUpgrade> upgradeFragment;
    /**
     * Current horizontal offset as a fraction of the view's width: 0 means fully shown and 1 means
     * pushed one full width to the right. show and hide start their animations from this value, so
     * it must match the view's real offset.
     */
    float translationX = 0;
    /**
     * Starts true and is flipped by show and hide when they are called, not when their animation
     * ends, so it reports where the panel is heading.
     */
    public boolean isVisible = true;
    /**
     * Becomes true once the first non-empty layout has arrived and the initial hide has been
     * applied, so the layout listener acts only once.
     */
    public boolean viewInit = false;
    TextView tvCoins;
    ImageView imBack;

    /**
     * The single current slide animation. show and hide both cancel a running one before replacing
     * it, so two slides never fight over the view.
     */
    ObjectAnimator layoutAnimator;

    GridView simpleGrid;

    /**
     * These lists are rebuilt from scratch in every onCreateView call, so item state such as
     * purchased is reset whenever the view is recreated.
     */
    ArrayList<ShopCategory> items = new ArrayList<>();
    ArrayList<ShopItem> carList = new ArrayList<>();
    ArrayList<ShopItem> bikeList = new ArrayList<>();
    ArrayList<ShopItem> walkList = new ArrayList<>();
    ArrayList<ShopItem> coinList = new ArrayList<>();
    ArrayList<ShopItem> subscriptionList = new ArrayList<>();

    PreferenceHelper preferenceHelper;

    public void setShopListFragment(ShopListFragment shopListFragment) {
        this.shopListFragment = new WeakReference<>(shopListFragment);
    }

    public void setUpgradeFragment(FragmentUpgrade upgradeFragment) {
        this.upgradeFragment = new WeakReference<>(upgradeFragment);
    }

    /**
     * tvCoins must already exist when isVisible is true, which means onCreateView must have run.
     * isVisible is true from construction, so calling this before the view exists would
     * dereference a null label.
     */
    public void setCoins(int coins) {
        this.coins = coins;
        if (isVisible) {
            tvCoins.setText(Integer.toString(coins));
        }
    }

    /**
     * The panel starts hidden, but hide(false) places it one view width to the right. It therefore
     * waits for a layout pass that gives the view real bounds, since before that getWidth() is 0
     * and the view would stay on screen.
     */
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A first layout with all four edges at 0 means the view has no size yet, so the
                // listener keeps waiting for the next one.
                if (!viewInit) {
                    if (left != 0 || top != 0 || right != 0 || bottom != 0) {
                        // The listener removes itself and sets viewInit before hiding, so later
                        // layout changes, such as rotation, never hide the panel again.
                        view.removeOnLayoutChangeListener(this);
                        viewInit = true;
                        ShopFragment.this.hide(false);
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds every category and item fresh each time the view is inflated. Each item's hd and
        // sd flags are true only when its id equals the matching stored setting, so within one
        // list at most one item holds each flag, because ids inside a list are distinct.
        View view = inflater.inflate(R.layout.fragment_shop, container, false);


        preferenceHelper = PreferenceHelper.getInstance(getContext());

        // The lists are fields that outlive the view, so clearing them prevents a recreated view
        // from showing every item twice.
        items.clear();
        carList.clear();
        bikeList.clear();
        walkList.clear();
        coinList.clear();
        subscriptionList.clear();

        tvCoins = (TextView) view.findViewById(R.id.tvCoins);


        // The back arrow slides the panel out with animation, which is the same path as calling
        // hide().
        imBack = (ImageView) view.findViewById(R.id.imBack);
        imBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShopFragment.this.hide();
            }
        });

        // The HD id is read with no explicit default, while the SD id defaults to -1. The Arrow
        // items use id -1, so with no stored SD choice the Arrow in each list is the SD selection.
        int carID_HD = preferenceHelper.getIntSettingsValue("car_type");
        int carID_SD = preferenceHelper.getIntSettingsValue("car_type_sd", -1);

        // The Arrow uses the same drawable for all three colour slots, so picking any colour
        // leaves its look unchanged.
        ShopItem carArrow = new ShopItem();
        carArrow.id = -1;
        carArrow.background = R.drawable.red_square;
        carArrow.name = "Arrow";
        carArrow.label = "Arrow";
        carArrow.description = getString(R.string.shop_arrow_desc);
        carArrow.image = R.drawable.ic_arrow_left;
        carArrow.pinkImage = R.drawable.ic_arrow_left;
        carArrow.blueImage = R.drawable.ic_arrow_left;
        carArrow.silverImage = R.drawable.ic_arrow_left;
        carArrow.hd = -1 == carID_HD;
        carArrow.sd = -1 == carID_SD;


        ShopItem sedan = new ShopItem();
        sedan.id = 3;
        sedan.background = R.drawable.red_square;
        sedan.name = "Stylish Sedan";
        sedan.label = "Sedan";
        sedan.description = getString(R.string.shop_sedan_desc);

        // A String switch dereferences its value, so this setting must be non-null. Any value
        // other than pink or blue, including an unknown one, falls through to the silver image.
        String car3 = preferenceHelper.getStringSettingsValue("car_3_color");
        switch(car3) {
            case "pink":
                sedan.image = R.drawable.pink_sedan_glow;
                break;
            case "blue":
                sedan.image = R.drawable.blue_sedan_glow;
                break;
            case "silver":
            default:
                sedan.image = R.drawable.silver_sedan_glow;
                break;
        }
        // All three variant images are stored besides the current image, so code that holds the
        // item can switch colours without rereading settings.
        sedan.pinkImage = R.drawable.pink_sedan_glow;
        sedan.blueImage = R.drawable.blue_sedan_glow;
        sedan.silverImage = R.drawable.silver_sedan_glow;

        sedan.hd = 3 == carID_HD;
        sedan.sd = 3 == carID_SD;


        // The SUV, pickup and sports car follow the sedan's pattern. The stored colour picks the
        // glow image, silver is the fallback, and hd or sd is set when the stored id matches.
        ShopItem suv = new ShopItem();
        suv.id = 0;
        suv.background = R.drawable.red_square;
        suv.label = "SUV";
        suv.name = "Flashy SUV";
        suv.description = getString(R.string.shop_suv_desc);

        String car0 = preferenceHelper.getStringSettingsValue("car_0_color");
        switch(car0) {
            case "pink":
                suv.image = R.drawable.pink_suv_glow;
                break;
            case "blue":
                suv.image = R.drawable.blue_suv_glow;
                break;
            case "silver":
            default:
                suv.image = R.drawable.silver_suv_glow;
                break;
        }
        suv.pinkImage = R.drawable.pink_suv_glow;
        suv.blueImage = R.drawable.blue_suv_glow;
        suv.silverImage = R.drawable.silver_suv_glow;

        suv.hd = carID_HD == 0;
        suv.sd = carID_SD == 0;

        ShopItem pickuptruck = new ShopItem();
        pickuptruck.id = 1;
        pickuptruck.background = R.drawable.red_square;
        pickuptruck.name = "Cool Pickup";
        pickuptruck.label = "Pick-up";
        pickuptruck.description = getString(R.string.shop_pickup_desc);

        String car1 = preferenceHelper.getStringSettingsValue("car_1_color");
        switch(car1) {
            case "pink":
                pickuptruck.image = R.drawable.pink_pickup_glow;
                break;
            case "blue":
                pickuptruck.image = R.drawable.blue_pickup_glow;
                break;
            case "silver":
            default:
                pickuptruck.image = R.drawable.silver_pickup_glow;
                break;
        }
        pickuptruck.pinkImage = R.drawable.pink_pickup_glow;
        pickuptruck.blueImage = R.drawable.blue_pickup_glow;
        pickuptruck.silverImage = R.drawable.silver_pickup_glow;

        pickuptruck.hd = 1 == carID_HD;
        pickuptruck.sd = 1 == carID_SD;

        ShopItem sportscar = new ShopItem();
        sportscar.id = 2;
        sportscar.background = R.drawable.red_square;
        sportscar.name = "Sleek n Fast";
        sportscar.label = "Sport";
        sportscar.description = getString(R.string.shop_sportscar_desc);

        String car2 = preferenceHelper.getStringSettingsValue("car_2_color");
        switch(car2) {
            case "pink":
                sportscar.image = R.drawable.pink_sports_glow;
                break;
            case "blue":
                sportscar.image = R.drawable.blue_sports_glow;
                break;
            case "silver":
            default:
                sportscar.image = R.drawable.silver_sports_glow;
                break;
        }
        sportscar.pinkImage = R.drawable.pink_sports_glow;
        sportscar.blueImage = R.drawable.blue_sports_glow;
        sportscar.silverImage = R.drawable.silver_sports_glow;

        sportscar.hd = 2 == carID_HD;
        sportscar.sd = 2 == carID_SD;

        ShopItem beetle = new ShopItem();
        beetle.id = 4;
        beetle.background = R.drawable.red_square;
        beetle.label = "Beetle";
        beetle.name = "Beetle";
        beetle.description = getString(R.string.shop_beetle_desc);

        // The colour keys here do not match the picture names. The stored value pink shows white,
        // silver shows green, and blue shows red-and-black; an unknown value falls back to green.
        // The setsPink, setsBlue and setsSilver labels below name the colour actually shown for
        // each key.
        String car4 = preferenceHelper.getStringSettingsValue("car_4_color");
        switch(car4) {
            case "pink":
                beetle.image = R.drawable.beetle_white;
                break;
            case "silver":
                beetle.image = R.drawable.beetle_green;
                break;
            case "blue":
                beetle.image = R.drawable.beetle_red_and_black;
                break;
            default:
                beetle.image = R.drawable.beetle_green;
                break;
        }
        beetle.blueImage = R.drawable.beetle_red_and_black;
        beetle.pinkImage = R.drawable.beetle_white;
        beetle.silverImage = R.drawable.beetle_green;

        // The beetle is one of the paid cars. Its sku is what updatePurchases matches, and
        // purchased starts false on every view creation until a matching sku is reported.
        beetle.costCoins = 3000;
        beetle.costDollars = 2.99;
        beetle.purchased = false;
        beetle.sku = "car_4_beetle_1";

        beetle.hd = 4 == carID_HD;
        beetle.sd = 4 == carID_SD;

        // Each colour slot gets a display name plus label, start and end colour resources. All
        // three slots are set for the beetle, while the monster truck below sets only pink and
        // silver.
        beetle.setsPink("White");
        beetle.setPinkLabelColor(R.color.black);
        beetle.setPinkStartColor(R.color.white);
        beetle.setPinkEndColor(R.color.off_white);
        beetle.setsBlue("Dark Red");
        beetle.setBlueLabelColor(R.color.lr_traffic_severe);
        beetle.setBlueStartColor(R.color.lr_traffic_severe);
        beetle.setBlueEndColor(R.color.lr_traffic_severe_alternate);
        beetle.setsSilver("Green");
        beetle.setSilverLabelColor(R.color.topProgressFilledColor);
        beetle.setSilverStartColor(R.color.topProgressFilledColor);
        beetle.setSilverEndColor(R.color.lr_light_green);

        ShopItem monstertruck = new ShopItem();
        monstertruck.id = 5;
        monstertruck.background = R.drawable.red_square;
        monstertruck.name = "Monster Truck";
        monstertruck.label = "M. Truck";
        monstertruck.description = getString(R.string.shop_mtruck_desc);

        monstertruck.costCoins = 3000;
        monstertruck.costDollars = 2.99;
        monstertruck.sku = "car_5_mtruck";
        monstertruck.purchased = false;

        // For the monster truck, pink shows red and blue shows blue; silver and any other value
        // show black.
        String car5 = preferenceHelper.getStringSettingsValue("car_5_color");
        switch(car5) {
            case "pink":
                monstertruck.image = R.drawable.monster_truck_red;
                break;
            case "blue":
                monstertruck.image = R.drawable.monster_truck_blue;
                break;
            case "silver":
                monstertruck.image = R.drawable.monster_truck_black;
                break;
            default:
                monstertruck.image = R.drawable.monster_truck_black;
                break;
        }
        monstertruck.blueImage = R.drawable.monster_truck_blue;
        monstertruck.pinkImage = R.drawable.monster_truck_red;
        monstertruck.silverImage = R.drawable.monster_truck_black;

        monstertruck.setsPink("Red");
        monstertruck.setPinkLabelColor(R.color.lr_traffic_heavy);
        monstertruck.setPinkStartColor(R.color.lr_traffic_heavy);
        monstertruck.setPinkEndColor(R.color.lr_traffic_severe);
        monstertruck.setsSilver("Black");
        monstertruck.setSilverLabelColor(R.color.black);
        monstertruck.setSilverStartColor(R.color.lr_navigation_info_reroute_gray);
        monstertruck.setSilverEndColor(R.color.black75Alpha);

        monstertruck.hd = 5 == carID_HD;
        monstertruck.sd = 5 == carID_SD;

        // List order is display order, not id order. The Arrow comes first, then the sedan with id
        // 3 ahead of the SUV with id 0, and the two paid cars last.
        carList.add(carArrow);
        carList.add(sedan);
        carList.add(suv);
        carList.add(pickuptruck);
        carList.add(sportscar);
        carList.add(beetle);
        carList.add(monstertruck);

        // Bikes have no colour variants: each gets a single image, and only bike2 carries a price
        // and sku.
        int bikeID_HD = preferenceHelper.getIntSettingsValue("bike_type");
        int bikeID_SD = preferenceHelper.getIntSettingsValue("bike_type_sd", -1);

        ShopItem bikeArrow = new ShopItem();
        bikeArrow.id = -1;
        bikeArrow.background = R.drawable.red_square;
        bikeArrow.name = "Arrow";
        bikeArrow.label = "Arrow";
        bikeArrow.description = getString(R.string.shop_arrow_desc);
        bikeArrow.image = R.drawable.ic_arrow_left;
        bikeArrow.hd = -1 == bikeID_HD;
        bikeArrow.sd = -1 == bikeID_SD;

        ShopItem bike0 = new ShopItem();
        bike0.id = 0;
        bike0.background = R.drawable.red_square;
        bike0.label = "Pro Racer";
        bike0.name = "Pro Racer";
        bike0.description = getString(R.string.shop_pro_racer);
        bike0.image = R.drawable.biker_male;
        bike0.hd = bikeID_HD == 0;
        bike0.sd = bikeID_SD == 0;

        ShopItem bike1 = new ShopItem();
        bike1.id = 1;
        bike1.background = R.drawable.red_square;
        bike1.name = "Racing Girl";
        bike1.label = "Racing Girl";
        bike1.description = getString(R.string.shop_racing_girl);
        bike1.image = R.drawable.biker_female;
        bike1.hd = 1 == bikeID_HD;
        bike1.sd = 1 == bikeID_SD;

        ShopItem bike2 = new ShopItem();
        bike2.id = 2;
        bike2.background = R.drawable.red_square;
        bike2.name = "Biken-Herb";
        bike2.label = "Biken-Herb";
        bike2.description = getString(R.string.shop_biken_herb);
        bike2.image = R.drawable.biker_herb;
        bike2.hd = 2 == bikeID_HD;
        bike2.sd = 2 == bikeID_SD;
        bike2.costCoins = 4000;
        bike2.costDollars = 3.99;
        bike2.sku = "bike_2_herb";


        bikeList.add(bikeArrow);
        bikeList.add(bike0);
        bikeList.add(bike1);
        bikeList.add(bike2);

        // Default HD walker is 2
        int walkID_HD = preferenceHelper.getIntSettingsValue("walk_type", 2);
        // As with cars, the SD walker defaults to -1, so the Arrow is the SD choice when nothing
        // is stored.
        int walkID_SD = preferenceHelper.getIntSettingsValue("walk_type_sd", -1);


        ShopItem walkArrow = new ShopItem();
        walkArrow.id = -1;
        walkArrow.background = R.drawable.red_square;
        walkArrow.name = "Arrow";
        walkArrow.label = "Arrow";
        walkArrow.description = getString(R.string.shop_arrow_desc);
        walkArrow.image = R.drawable.ic_arrow_left;
        walkArrow.hd = -1 == walkID_HD;
        walkArrow.sd = -1 == walkID_SD;

        ShopItem walk0 = new ShopItem();
        walk0.id = 0;
        walk0.background = R.drawable.red_square;
        walk0.label = "S. Joe";
        walk0.name = "Strolling Joe";
        walk0.description = getString(R.string.shop_strolling_joe);

        walk0.costCoins = 2500;
        walk0.costDollars = 2.49;
        walk0.sku = "walk_0_joe";

        // For Strolling Joe, pink shows black, blue shows blue, and silver or any other value
        // shows red. Only the silver and pink slots get custom labels, matching those images.
        String walk0Color = preferenceHelper.getStringSettingsValue("walk_0_color");
        switch(walk0Color) {
            case "pink":
                walk0.image = R.drawable.male_black_cut;
                break;
            case "silver":
                walk0.image = R.drawable.male_red_cut;
                break;
            case "blue":
                walk0.image = R.drawable.male_blue_cut;
                break;
            default:
                walk0.image = R.drawable.male_red_cut;
                break;
        }
        walk0.blueImage = R.drawable.male_blue_cut;
        walk0.pinkImage = R.drawable.male_black_cut;
        walk0.silverImage = R.drawable.male_red_cut;

        walk0.setsSilver("Red");
        walk0.setSilverLabelColor(R.color.lr_traffic_heavy);
        walk0.setSilverStartColor(R.color.lr_traffic_heavy);
        walk0.setSilverEndColor(R.color.lr_traffic_severe);
        walk0.setsPink("Black");
        walk0.setPinkLabelColor(R.color.black);
        walk0.setPinkStartColor(R.color.lr_navigation_info_reroute_gray);
        walk0.setPinkEndColor(R.color.black75Alpha);


        walk0.hd = walkID_HD == 0;
        walk0.sd = walkID_SD == 0;

        ShopItem walk1 = new ShopItem();
        walk1.id = 1;
        walk1.background = R.drawable.red_square;
        walk1.name = "Hip Girl";
        walk1.label = "Hip Girl";
        walk1.description = getString(R.string.shop_hip_girl);

        walk1.costCoins = 2500;
        walk1.costDollars = 2.49;
        walk1.sku = "walk_1_hipgirl";

        // For Hip Girl, pink shows purple, silver shows blue, blue shows green, and an unknown
        // value falls back to blue. All three slots are labelled to match.
        String walk1Color = preferenceHelper.getStringSettingsValue("walk_1_color");
        switch(walk1Color) {
            case "pink":
                walk1.image = R.drawable.female_purple_cut;
                break;
            case "silver":
                walk1.image = R.drawable.female_blue_cut;
                break;
            case "blue":
                walk1.image = R.drawable.female_green_cut;
                break;
            default:
                walk1.image = R.drawable.female_blue_cut;
                break;
        }
        walk1.blueImage = R.drawable.female_green_cut;
        walk1.pinkImage = R.drawable.female_purple_cut;
        walk1.silverImage = R.drawable.female_blue_cut;

        walk1.setsPink("Purple");
        walk1.setPinkLabelColor(R.color.shop_purple_label_color);
        walk1.setPinkStartColor(R.color.shop_purple_start_color);
        walk1.setPinkEndColor(R.color.shop_purple_start_end);
        walk1.setsBlue("Green");
        walk1.setBlueLabelColor(R.color.topProgressFilledColor);
        walk1.setBlueStartColor(R.color.topProgressFilledColor);
        walk1.setBlueEndColor(R.color.lr_light_green);
        walk1.setsSilver("Blue");
        walk1.setSilverLabelColor(R.color.shop_blue_label_color);
        walk1.setSilverStartColor(R.color.shop_blue_start_color);
        walk1.setSilverEndColor(R.color.shop_blue_start_end);


        walk1.hd = 1 == walkID_HD;
        walk1.sd = 1 == walkID_SD;

        ShopItem walk2 = new ShopItem();
        walk2.id = 2;
        walk2.background = R.drawable.red_square;
        walk2.label = "Cool Guy";
        walk2.name = "Cool Guy";
        walk2.description = getString(R.string.shop_cool_guy);
        walk2.image = R.drawable.preman_cut;
        walk2.hd = 2 == walkID_HD;
        walk2.sd = 2 == walkID_SD;

        ShopItem walk3 = new ShopItem();
        walk3.id = 3;
        walk3.background = R.drawable.red_square;
        walk3.label = "S. Chick";
        walk3.name = "Stylish Chick";
        walk3.description = getString(R.string.shop_stylish_chick);
        walk3.image = R.drawable.pregirl_pink_cut;
        walk3.hd = 3 == walkID_HD;
        walk3.sd = 3 == walkID_SD;


        // Free walkers are listed first and the two priced walkers, walk0 and walk1, last, so the
        // order differs from id order.
        walkList.add(walkArrow);
        walkList.add(walk2);
        walkList.add(walk3);
        walkList.add(walk0);
        walkList.add(walk1);

        // Coin packs carry only a dollar price and a coinsToAdd amount, with no coin price and no
        // hd or sd flags. The name and label strings are written by hand, so changing coinsToAdd
        // needs a matching text change.
        ShopItem coin1 = new ShopItem();
        coin1.id = 0;
        coin1.background = R.drawable.yellow_item_background;
        coin1.image = R.drawable.small_pile_of_coins;
        coin1.costDollars = 1.99;
        coin1.coinsToAdd = 2500;
        coin1.sku = "coins_2500";
        coin1.description = getString(R.string.small_pile_of_coins);
        coin1.name ="2,500 Coins";
        coin1.label ="2,500";

        ShopItem coin2 = new ShopItem();
        coin2.id = 1;
        coin2.background = R.drawable.yellow_item_background;
        coin2.image = R.drawable.medium_pile_of_coins;
        coin2.costDollars = 5.99;
        coin2.coinsToAdd = 8500;
        coin2.description = getString(R.string.medium_pile_of_coins);
        coin2.sku = "coins_8500";
        coin2.name ="8,500 Coins";
        coin2.label ="8,500";


        ShopItem coin3 = new ShopItem();
        coin3.id = 2;
        coin3.background = R.drawable.yellow_item_background;
        coin3.image = R.drawable.big_pile_of_coins;
        coin3.costDollars = 14.99;
        coin3.coinsToAdd = 25000;
        coin3.description = getString(R.string.large_pile_of_coins);
        coin3.sku = "coins_25000";
        coin3.name ="25,000 Coins";
        coin3.label ="25,000";


        ShopItem coin4 = new ShopItem();
        coin4.id = 3;
        coin4.background = R.drawable.yellow_item_background;
        coin4.image = R.drawable.massive_coin;
        coin4.description = getString(R.string.massive_pile_of_coins);
        coin4.costDollars = 49.99;
        coin4.coinsToAdd = 100000;
        coin4.sku = "coins_100000";
        coin4.name ="100,000 Coins";
        coin4.label ="100,000";

        coinList.add(coin1);
        coinList.add(coin2);
        coinList.add(coin3);
        coinList.add(coin4);


        // Fixed-term passes can be bought for dollars or coins. daysToAdd is 30 for the month pass
        // and 365 for the year pass.
        ShopItem sub1 = new ShopItem();
        sub1.id = 0;
        sub1.background = R.drawable.yellow_item_background;
        sub1.description = "1 month of Premium HD";
        sub1.sku = "sub_1month";
        sub1.costDollars = 0.99;
        sub1.image = R.drawable.ico_logo;
        sub1.costCoins = 1000;
        sub1.daysToAdd = 30;
        sub1.name = "1 Month";
        sub1.label = "1 Month";

        ShopItem sub2 = new ShopItem();
        sub2.id = 1;
        sub2.background = R.drawable.yellow_item_background;
        sub2.description = "1 Year of Premium HD";
        sub2.sku = "sub_1year";
        sub2.costDollars = 9.99;
        sub2.image = R.drawable.ico_logo;
        sub2.costCoins = 10000;
        sub2.daysToAdd = 365;
        sub2.name = "1 Year";
        sub2.label = "1 Year";

         // The Monthly entry uses id 3, skipping 2, and sets no sku or coin price. Clicking it
         // opens the upgrade fragment, if that fragment is still alive, instead of any purchase
         // handled in this code.
         ShopItem sub3 = new ShopItem();
         sub3.id = 3;
         sub3.background = R.drawable.yellow_item_background;
         sub3.description = "Monthly subscription of Premium HD";
         sub3.costDollars = 0.99;
         sub3.image = R.drawable.ico_logo;
         sub3.name = "Monthly";
         sub3.label = "Monthly";
         sub3.setOnClickListener(new ShopItem.OnClickListener() {
             @Override
             public void onClick(ShopItem item) {
                 FragmentUpgrade fup = upgradeFragment.get();
                 if (fup != null) {
                     fup.show();
                 }
             }
         });

        subscriptionList.add(sub1);
        subscriptionList.add(sub2);
        subscriptionList.add(sub3);

        // The category type values 1 to 5 follow grid order. Each listener configures the list
        // fragment fully before calling show(), so the list appears with its own theme and items
        // and not the previous category's.
        final ShopCategory cars = new ShopCategory();
        cars.setType(1);
        cars.setTitle("Cars");
        cars.image = R.drawable.ico_driving;
        cars.setShopCategoryListener(new ShopCategory.ShopCategoryListener() {
            @Override
            public void onClick() {
                ShopListFragment slf = shopListFragment.get();
                if (slf != null) {
                    slf.setShopCategory(cars);
                    slf.setBackground(R.drawable.red_background_marketplace);
                    slf.setHeader(R.drawable.red_ribbon, R.color.white);
                    slf.setItems(carList);
                    slf.setHeaderText("Cars");
                    slf.show();
                }
            }
        });

        final ShopCategory bikes = new ShopCategory();
        bikes.setType(2);
        bikes.image = R.drawable.ico_bike;
        bikes.setTitle("Bikes");
        bikes.setShopCategoryListener(new ShopCategory.ShopCategoryListener() {
            @Override
            public void onClick() {
                ShopListFragment slf = shopListFragment.get();
                if (slf != null) {
                    slf.setShopCategory(bikes);
                    slf.setBackground(R.drawable.red_background_marketplace);
                    slf.setHeader(R.drawable.red_ribbon, R.color.white);
                    slf.setItems(bikeList);
                    slf.setHeaderText("Bikes");
                    slf.show();
                }
            }
        });

        final ShopCategory walking = new ShopCategory();
        walking.setType(3);
        walking.image = R.drawable.ico_walking;
        walking.setTitle("Walking");
        walking.setShopCategoryListener(new ShopCategory.ShopCategoryListener() {
            @Override
            public void onClick() {
                ShopListFragment slf = shopListFragment.get();
                if (slf != null) {
                    slf.setShopCategory(walking);
                    slf.setBackground(R.drawable.red_background_marketplace);
                    slf.setHeader(R.drawable.red_ribbon, R.color.white);
                    slf.setItems(walkList);
                    slf.setHeaderText("Walk");
                    slf.show();
                }
            }
        });

        final ShopCategory subscribe = new ShopCategory();
        subscribe.setType(4);
        subscribe.image = R.drawable.ico_logo;
        subscribe.setTitle("Subscribe");
        subscribe.setShopCategoryListener(new ShopCategory.ShopCategoryListener() {
            @Override
            public void onClick() {
                ShopListFragment slf = shopListFragment.get();
                if (slf != null) {
                    slf.setShopCategory(subscribe);
                    // Subscribe and Buy Coins use the yellow theme with a black header colour,
                    // while the three item categories use red with white.
                    slf.setBackground(R.drawable.yellow_background_marketplace);
                    slf.setHeader(R.drawable.yellow_ribbon, R.color.black);
                    slf.setItems(subscriptionList);
                    slf.setHeaderText("Premium HD");
                    slf.show();
                }
            }
        });

        // Inside onCreateView this local name hides the int field coins. Here coins means the
        // category object, and the balance is reached only through this.coins.
        final ShopCategory coins = new ShopCategory();
        coins.setType(5);
        coins.image = R.drawable.drive_coin;
        coins.setTitle("Buy Coins");
        coins.setShopCategoryListener(new ShopCategory.ShopCategoryListener() {
            @Override
            public void onClick() {
                ShopListFragment slf = shopListFragment.get();
                if (slf != null) {
                    slf.setShopCategory(coins);
                    slf.setBackground(R.drawable.yellow_background_marketplace);
                    slf.setHeader(R.drawable.yellow_ribbon, R.color.black);
                    slf.setItems(coinList);
                    slf.setHeaderText("Coins");
                    slf.show();
                }
            }
        });

        // Insertion order is tile order in the grid: Cars, Bikes, Walking, Subscribe, Buy Coins.
        items.add(cars);
        items.add(bikes);
        items.add(walking);
        items.add(subscribe);
        items.add(coins);


        simpleGrid = (GridView) view.findViewById(R.id.simpleGridView); // init GridView
        // Create a ShopAdapter and set it on the GridView
        ShopAdapter shopItemAdapter = new ShopAdapter(getContext(), items);
        // The adapter receives the same items list that was just filled, so it must be filled
        // before this call.
        simpleGrid.setAdapter(shopItemAdapter);

        return view;

    }

    /**
     * Each reported sku is checked against the car, bike and walk lists, and every item with an
     * equal sku is marked purchased. Coin and subscription items are never marked. An empty list
     * changes nothing, and a repeated sku only marks the same item again. onCreateView rebuilds
     * items with purchased false, so purchases must be reported again after each view creation.
     */
    public void updatePurchases(ArrayList<String> skus) {
        for(String sku : skus) {
            for (ShopItem i : carList) {
                if (i.sku.equals(sku)) {
                    i.setPurchased(true);
                }
            }

            for (ShopItem i : bikeList) {
                if (i.sku.equals(sku)) {
                    i.setPurchased(true);
                }
            }

            for (ShopItem i : walkList) {
                if (i.sku.equals(sku)) {
                    i.setPurchased(true);
                }
            }
        }
    }

    /**
     * Animates translation as a fraction of the view's own width, so the same values 0 and 1 work
     * on any screen size. For example, with width 1080, a value of 0.5 sets translationX to 540.
     */
    Property<View, Float> property = new Property<View, Float>(float.class, "translation_x_fraction") {
        @Override
        public Float get(View view) {
            // An unmeasured view reports width 0, and dividing by it would give NaN or infinity.
            // The fraction is reported as 0 instead.
            if (view.getWidth() <= 0) {
                return 0f;
            }
            return view.getTranslationX() / view.getWidth();
        }

        @Override
        public void set(View view, Float value) {
            view.setTranslationX(view.getWidth() * value);
        }
    };

    /**
     * Defaults to the animated slide-in.
     */
    public void show() {
        show(true);
    }


    public void show(boolean animated) {
        // A running slide is stopped at its current fraction, so a reversal continues from where
        // it is. For example, a hide stopped at 0.4 animates from 0.4 back to 0. Listeners are
        // removed before cancel because cancel also fires onAnimationEnd, and the hide listener
        // would then set the view GONE and translationX to 1 in the middle of the show.
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationX = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }

        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationX, 0);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        // The view becomes VISIBLE at the start of the slide, since a finished hide left it GONE.
        // translationX is set to 0 only when the slide ends, so a cancel partway through still
        // reads the live fraction from the animator.
        if (animated) {
            layoutAnimator.setDuration(300);


            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (getView() != null) {
                        getView().setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    translationX = 0;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        else {
            // A zero-length animation still runs, so the property setter snaps the view to offset
            // 0. Visibility and translationX are set at once instead of from a listener.
            layoutAnimator.setDuration(0);
            translationX = 0;
            if (getView() != null) {
                getView().setVisibility(View.VISIBLE);
            }
        }

        // Rewrites the label from the stored balance, picking up any setCoins call made while the
        // panel was hidden.
        if (tvCoins != null) {
            tvCoins.setText(Integer.toString(coins));
        }
        layoutAnimator.start();
        // Set after the animator starts but before it finishes, so setCoins updates the label
        // while the panel is still sliding in.
        isVisible = true;
    }

    /**
     * Defaults to the animated slide-out, which is what the back arrow uses.
     */
    public void hide() {
        hide(true);
    }

    /**
     * Mirrors show with target fraction 1, meaning one full width to the right. The view is set
     * GONE only when the slide finishes, so it stays visible while moving.
     */
    public void hide(boolean animated) {
        // This uses the same cancel order as show, so a show listener on the stopped animator
        // cannot run its end handler after this hide has begun.
        if (layoutAnimator != null && layoutAnimator.isRunning()) {
            translationX = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }

        layoutAnimator = ObjectAnimator.ofFloat(getView(), property, translationX, 1);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());

        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (getView() != null) {
                        getView().setVisibility(View.GONE);
                    }
                    translationX = 1;
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            layoutAnimator.start();
        }
        else {
            // The instant hide is posted to the current thread's Handler, so it runs after the
            // current message, such as the layout pass that called it. It sets the pixel offset
            // directly from the measured width. The animator created above is never started in
            // this branch.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        // translationX is only set to 1 when a view exists, so if the view is gone
                        // when the post runs, the stored fraction keeps its old value.
                        translationX = 1;
                        getView().setTranslationX(getView().getWidth());
                        getView().setVisibility(View.GONE);
                    }
                }
            });
        }
        // Marks the panel hidden right away, even though the posted or animated hide has not
        // finished yet, so setCoins stops touching the label from this point.
        isVisible = false;
    }




}
