/*
 * Shows one shop item in a panel that fades in and out, fills its labels, colour buttons and
 * purchase pane from a ShopItem, and reports purchases and colour picks to a ShopItemListener.
 * onCreateView binds every view and click handler, so setShopItem must be called after it, because
 * it writes straight into those views. The first layout with non-zero bounds hides the panel at
 * once, so it stays gone until show is called. show and hide share layoutAnimator and
 * translationX, which holds the panel's current alpha, so a fade cut short by the opposite call
 * resumes from the alpha it had reached.
 */
package com.selsatec.app.shop;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.app.R;
import com.selsatec.app.ui.ColorButton;
import com.selsatec.app.util.PreferenceHelper;

import java.util.Locale;

public class ShopItemFragment extends Fragment {

    /**
     * Callbacks the host registers through setShopItemListener; every call passes the item
     * currently shown, and onColorChange also passes "pink", "blue" or "silver".
     */
    public interface ShopItemListener{
        void onPurchaseCoins(ShopItem shopItem);
        void onPurchaseDollars(ShopItem shopItem);
        void onColorChange(ShopItem shopItem,String sColor);
    }

    /**
     * The one fade currently owned by the panel; show and hide cancel it and build a new one each
     * time.
     */
    ObjectAnimator layoutAnimator;
    /**
     * Alpha the next fade starts from: 1 after a finished show, 0 after a finished hide, or the
     * value a cancelled fade had reached.
     */
    float translationX = 0f;
    /**
     * Set at the moment show or hide is called, not when its fade ends, so it reports the
     * requested state.
     */
    public boolean isVisible = true;
    /**
     * Becomes true once the first non-empty layout has triggered the initial hide, so that hide
     * happens only once.
     */
    public boolean viewInit = false;

    TextView txtPink, txtBlue, txtSilver, tvName, tvDescription;
    ImageView imPic;
    ColorButton imBlue, imPink, imSilver;
    ColorButton btnDollars, btnCoins;
    LinearLayout ll_selectpane,ll_purchasepane;

    ShopItem shopItem;
    PreferenceHelper preferenceHelper;
    /**
     * Coin balance captured by the last setShopItem call; the coin button compares the price
     * against this copy, so a balance change only counts after setShopItem is called again.
     */
    int coins=0;

    ShopItemListener shopItemListener;
    public void setShopItemListener(ShopItemListener shopItemListener) {
        this.shopItemListener = shopItemListener;
    }

    /**
     * Expresses horizontal translation as a fraction of the view's width: with width 400 and
     * translationX 100, get returns 0.25, and set(0.5) moves it by 200. A width of 0 or less, as
     * before measuring, makes get return 0 instead of dividing by zero.
     */
    Property<View, Float> property = new Property<View, Float>(float.class, "translation_x_fraction") {
        @Override
        public Float get(View view) {
            return view.getWidth() <= 0 ? 0f : view.getTranslationX() / view.getWidth();
        }

        @Override
        public void set(View view, Float value) {
            view.setTranslationX(view.getWidth() * value);
        }
    };

    /**
     * Fills every bound view from the item, so onCreateView must have run and the fragment must be
     * attached for getString and getContext; iCoins also decides whether the coin button looks
     * affordable.
     */
    public void setShopItem(ShopItem item, int iCoins){
        coins=iCoins;
        shopItem=item;
        tvName.setText(item.name);
        imPic.setImageResource(item.image);
        tvDescription.setText(item.description);
        // An image id of -1 means the item has no such colour variant, so its button is removed
        // from the layout.
        if(item.pinkImage==-1){
            imPink.setVisibility(View.GONE);
        }else{
            imPink.setVisibility(View.VISIBLE);
        }
        if(item.blueImage==-1){
            imBlue.setVisibility(View.GONE);
        }else{
            imBlue.setVisibility(View.VISIBLE);
        }
        if(item.silverImage==-1){
            imSilver.setVisibility(View.GONE);
        }else{
            imSilver.setVisibility(View.VISIBLE);
        }

        // Only an item with a dollar price that is not yet bought gets the purchase pane;
        // otherwise any colour variant brings up the select pane, and with none both panes stay
        // gone. For example costDollars 0.99, costCoins 500 and iCoins 300 shows the purchase pane
        // with a grey coin button.
        if(item.costDollars>0&&!item.isPurchased()) {
            ll_purchasepane.setVisibility(View.VISIBLE);
            ll_selectpane.setVisibility(View.GONE);
            // The default locale sets the decimal mark, so 0.99 may show as "$0.99" or "$0,99";
            // coins print with no decimals, 500.0 becoming "500".
            btnDollars.setText(String.format(Locale.getDefault(),"$%.2f",item.costDollars));
            btnDollars.setIconImage(R.drawable.dollar_coin);
            btnCoins.setText(String.format(Locale.getDefault(),"%.0f",item.costCoins));
            btnCoins.setIconImage(R.drawable.drive_coin);
            // A zero coin price hides the coin button, leaving dollars as the only way to buy.
            if (item.costCoins == 0) {
                btnCoins.setVisibility(View.GONE);
            } else {
                // Green means affordable; a grey button stays clickable, and its handler then
                // shows the not-enough-coins dialog.
                if (iCoins >= item.costCoins) {
                    btnCoins.setUnselectedGradient(R.color.shop_green_purchase, R.color.shop_green_purchase_end);
                } else {
                    btnCoins.setUnselectedGradient(R.color.color_button_unselected_start_color, R.color.color_button_unselected_end_color);
                }
                btnCoins.setVisibility(View.VISIBLE);
            }
        }else if(item.pinkImage!=-1||item.blueImage!=-1||item.silverImage!=-1) {
            ll_selectpane.setVisibility(View.VISIBLE);
            ll_purchasepane.setVisibility(View.GONE);
        }else{
            ll_selectpane.setVisibility(View.GONE);
            ll_purchasepane.setVisibility(View.GONE);
        }
        // An empty custom label falls back to the built-in colour name; the getter must not return
        // null, since equals is called on its result.
        if(!shopItem.getsPink().equals("")) {
            txtPink.setText(shopItem.getsPink());
        }else{
            txtPink.setText(getString(R.string.pink));
        }
        if(!shopItem.getsBlue().equals("")) {
            txtBlue.setText(shopItem.getsBlue());
        }else{
            txtBlue.setText(getString(R.string.blue));
        }
        if(!shopItem.getsSilver().equals("")) {
            txtSilver.setText(shopItem.getsSilver());
        }else{
            txtSilver.setText(getString(R.string.silver));
        }
        // A label colour of -1 means none was set, so the shared default colour resource is used.
        if(shopItem.getPinkLabelColor()!=-1){
            txtPink.setTextColor(getContext().getColor(shopItem.getPinkLabelColor()));
        }else{
            txtPink.setTextColor(getContext().getColor(R.color.shop_pink_label_color));
        }
        if(shopItem.getBlueLabelColor()!=-1){
            txtBlue.setTextColor(getContext().getColor(shopItem.getBlueLabelColor()));
        }else{
            txtBlue.setTextColor(getContext().getColor(R.color.shop_blue_label_color));
        }
        if(shopItem.getSilverLabelColor()!=-1){
            txtSilver.setTextColor(getContext().getColor(shopItem.getSilverLabelColor()));
        }else{
            txtSilver.setTextColor(getContext().getColor(R.color.shop_silver_label_color));
        }
        // A custom gradient needs both start and end colours; if either is -1 the default pair for
        // that colour is used.
        if(shopItem.getPinkStartColor()!=-1&&shopItem.getPinkEndColor()!=-1){
            imPink.setUnselectedGradient(shopItem.pinkStartColor,shopItem.pinkEndColor);
        }else{
            imPink.setUnselectedGradient(R.color.shop_pink_start_color,R.color.shop_pink_start_end);
        }
        if(shopItem.getBlueStartColor()!=-1&&shopItem.getBlueEndColor()!=-1){
            imBlue.setUnselectedGradient(shopItem.blueStartColor,shopItem.blueEndColor);
        }else{
            imBlue.setUnselectedGradient(R.color.shop_blue_start_color,R.color.shop_blue_start_end);
        }
        if(shopItem.getSilverStartColor()!=-1&&shopItem.getSilverEndColor()!=-1){
            imSilver.setUnselectedGradient(shopItem.silverStartColor,shopItem.silverEndColor);
        }else{
            imSilver.setUnselectedGradient(R.color.shop_silver_start_color,R.color.shop_silver_start_end);
        }
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        // Waits for the first layout with real bounds, then removes itself and hides the panel
        // without animation, so a freshly added fragment starts invisible.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (!viewInit && (left!=0|| top!=0|| right!=0|| bottom!=0)) {
                view.removeOnLayoutChangeListener(this);
                viewInit = true;
                hide(false);
            }
          }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is not attached here; the fragment manager adds it to the container.
        View view = inflater.inflate(R.layout.fragment_shop_item, container, false);
        ImageView btnClose=(ImageView)view.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
        preferenceHelper= PreferenceHelper.getInstance(getContext());
        txtPink=(TextView)view.findViewById(R.id.txtPink);
        txtBlue=(TextView)view.findViewById(R.id.txtBlue);
        txtSilver=(TextView)view.findViewById(R.id.txtSilver);
        tvName=(TextView)view.findViewById(R.id.tvName);
        imPic=(ImageView)view.findViewById(R.id.imPic);
        imPink=(ColorButton)view.findViewById(R.id.imPink);
        // Each colour button does nothing unless an item is set and has that variant; otherwise it
        // stores the variant as the item's image, shows it in the preview, then tells the
        // listener.
        imPink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(shopItem!=null&&shopItem.pinkImage!=-1) {
                    shopItem.setImage(shopItem.pinkImage);
                    imPic.setImageResource(shopItem.pinkImage);
                    if(shopItemListener!=null){
                        shopItemListener.onColorChange(shopItem,"pink");
                    }
                }
            }
        });
        imBlue=(ColorButton)view.findViewById(R.id.imBlue);
        imBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(shopItem!=null&&shopItem.blueImage!=-1) {
                    shopItem.setImage(shopItem.blueImage);
                    imPic.setImageResource(shopItem.blueImage);
                    if(shopItemListener!=null){
                        shopItemListener.onColorChange(shopItem,"blue");
                    }
                }
            }
        });
        imSilver=(ColorButton)view.findViewById(R.id.imSilver);
        imSilver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(shopItem!=null&&shopItem.silverImage!=-1) {
                    shopItem.setImage(shopItem.silverImage);
                    imPic.setImageResource(shopItem.silverImage);
                    if(shopItemListener!=null){
                        shopItemListener.onColorChange(shopItem,"silver");
                    }
                }
            }
        });
        tvDescription=(TextView)view.findViewById(R.id.tvDescription);
        btnCoins=(ColorButton)view.findViewById(R.id.btnCoins);
        ll_purchasepane=(LinearLayout)view.findViewById(R.id.ll_purchasepane);
        // Both panes start hidden, leaving setShopItem to choose which one, if any, to show.
        ll_purchasepane.setVisibility(View.GONE);
        ll_selectpane=(LinearLayout)view.findViewById(R.id.ll_selectpane);
        ll_selectpane.setVisibility(View.GONE);
        btnCoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With enough coins a yes/no dialog asks for confirmation, and only yes calls
                // onPurchaseCoins; with too few coins an OK dialog says so and nothing is bought.
                if(coins>=shopItem.getCostCoins()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                    alertDialog.setTitle(getString(R.string.alert));
                    alertDialog.setMessage(getString(R.string.are_you_sure));
                    // The positive button fires the purchase callback before dismissing, so the
                    // listener runs while the dialog is still showing.
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (shopItemListener != null) {
                                        shopItemListener.onPurchaseCoins(shopItem);
                                    }
                                    dialog.dismiss();

                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }else{
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                    alertDialog.setTitle(getString(R.string.alert));
                    alertDialog.setMessage(getString(R.string.not_enough_coins));
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }
        });
        btnDollars=(ColorButton)view.findViewById(R.id.btnDollars);
        btnDollars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An item's own click handler takes priority; when it is set, onPurchaseDollars is
                // not called, so only one of the two runs per click.
                if(shopItem.onClickListener!=null){
                    shopItem.onClickListener.onClick(shopItem);
                }else {
                    if (shopItemListener != null) {
                        shopItemListener.onPurchaseDollars(shopItem);
                    }
                }
            }
        });

        // Both purchase buttons start green; setShopItem later sets the coin button grey when the
        // balance is too low.
        btnDollars.setUnselectedGradient(R.color.shop_green_purchase,R.color.shop_green_purchase_end);
        btnCoins.setUnselectedGradient(R.color.shop_green_purchase,R.color.shop_green_purchase_end);
        return view;
    }

    public void show(){
        show(true);
    }

    /**
     * A running fade is stopped first: its current alpha is kept in translationX and its listeners
     * are removed, so a hide cut short never reaches its GONE step. A hide stopped at alpha 0.4
     * followed by show fades from 0.4 to 1.
     */
    public void show(boolean animated){
        if (layoutAnimator != null && layoutAnimator.isRunning()){
            translationX = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        layoutAnimator = ObjectAnimator.ofFloat(getView(), "alpha", translationX, 1);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        if (animated) {
            // The animated path makes the view VISIBLE when the fade starts and records alpha 1
            // when the fade ends.
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    if (getView() != null){
                        getView().setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    translationX = 1;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }else {
            // With zero duration the view becomes visible and translationX is set to 1 before the
            // animator starts, not from a listener.
            layoutAnimator.setDuration(0);
            translationX = 1;
            if (getView() != null){
                getView().setVisibility(View.VISIBLE);
            }
        }
        layoutAnimator.start();
        // Set as soon as the fade starts, even though an animated show reaches full alpha only
        // after 300 ms.
        isVisible = true;

    }

    public void hide(){
        hide(true);
    }

    /**
     * Mirror of show: a running fade is stopped at its current alpha, then the panel fades toward
     * 0 and is removed from layout only when the animated fade ends.
     */
    public void hide(boolean animated) {
        if (layoutAnimator != null && layoutAnimator.isRunning()){
            translationX = (float) layoutAnimator.getAnimatedValue();
            layoutAnimator.removeAllListeners();
            layoutAnimator.cancel();
        }
        // Starts from translationX, so a show cut short at alpha 0.7 makes this fade run from 0.7
        // to 0.
        layoutAnimator = ObjectAnimator.ofFloat(getView(), "alpha", translationX, 0);
        layoutAnimator.setInterpolator(new DecelerateInterpolator());
        if (animated) {
            layoutAnimator.setDuration(300);
            layoutAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (getView() != null) {
                        getView().setVisibility(View.GONE);
                    }
                    translationX = 0;
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            layoutAnimator.start();
        }else {
            // The instant path does not start the new animator; it posts a task to the calling
            // thread's looper that zeroes alpha and sets GONE after the current call returns, for
            // example after the layout callback that triggers the first hide.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    // The task may run after the view is destroyed, so it does nothing, not even
                    // resetting translationX, when there is no view.
                    if (getView() != null) {
                        translationX = 0;
                        getView().setAlpha(0);
                        getView().setVisibility(View.GONE);
                    }
                }
            });
        }
        // Set right away, while the view may stay visible until the fade ends or the posted task
        // runs.
        isVisible = false;

    }

}
