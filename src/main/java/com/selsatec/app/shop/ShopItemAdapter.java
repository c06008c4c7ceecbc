/*
 * Binds ShopItem entries into shop list rows and reports user actions through ShopItemListener.
 * getView fills each row with the item's image, label, background and prices. It then uses the
 * prices and purchase state to show one of three panels: the coin-and-dollar cost, a dollars-only
 * cost, or the HD/SD toggles. Tapping an HD or SD toggle makes that item the single selected one
 * for that mode across the list, calls onSet with "hd" or "sd", and redraws every row. Tapping the
 * background calls onSelect, and the help button opens a dialog.
 */
package com.selsatec.app.shop;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsatec.app.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

public class ShopItemAdapter extends BaseAdapter {
    /**
     * Weak so the adapter does not pin its Context; once it is cleared, getView returns null.
     */
    WeakReference<Context> context;
    ArrayList<ShopItem> items;
    /**
     * onSelect fires on a tap on the row background. onSet fires after a toggle changes the
     * selection, with type "hd" or "sd".
     */
    public interface ShopItemListener {
        void onSelect(ShopItem item);
        void onSet(ShopItem item, String type);
    }

    /**
     * May stay null; each callback site checks it before calling.
     */
    ShopItemListener shopItemListener;

    public void setShopItemListener(ShopItemListener shopItemListener) {
        this.shopItemListener = shopItemListener;
    }

    public ShopItemAdapter(Context context, ArrayList<ShopItem> items) {
        this.context = new WeakReference<Context>(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Context ctx = context.get();
        if (ctx == null) {
            return null;
        }

        // A reused row carries the visibility, colours and listeners of the item it showed last,
        // so everything below is set again on every bind.
        if (convertView == null)
            convertView = LayoutInflater.from(ctx).inflate(R.layout.fragment_shop_list_item, parent, false);

        ImageView icon = convertView.findViewById(R.id.icon);
        icon.setImageResource(items.get(position).getImage());

        ConstraintLayout cost = convertView.findViewById(R.id.cost);
        ConstraintLayout toggles = convertView.findViewById(R.id.toggles);

        TextView txtLabel = convertView.findViewById(R.id.txtLabel);
        txtLabel.setText(items.get(position).getLabel());

        TextView txtDollars = convertView.findViewById(R.id.txtDollars);
        // Formats with the default locale, so 4.5 shows as "$4.50", or "$4,50" where the comma is
        // the decimal separator. Coins use "%.0f", so 120.0 shows as "120" and 12.6 rounds to
        // "13".
        txtDollars.setText(String.format(Locale.getDefault(), "$%.2f", items.get(position).costDollars));

        TextView txtCoins = convertView.findViewById(R.id.txtCoins);
        txtCoins.setText(String.format(Locale.getDefault(), "%.0f", items.get(position).costCoins));

        LinearLayout llBackground = convertView.findViewById(R.id.llBackground);
        llBackground.setBackgroundResource(items.get(position).background);


        TextView btnHD = convertView.findViewById(R.id.btnHD);
        TextView txtHDMAP = convertView.findViewById(R.id.txtHDMAP);
        TextView btnSD = convertView.findViewById(R.id.btnSD);
        TextView txtSDMAP = convertView.findViewById(R.id.txtSDMAP);
        ConstraintLayout dollarsOnly = convertView.findViewById(R.id.costDollars);
        TextView txtDollarsOnly = convertView.findViewById(R.id.txtDollarsOnly);
        txtDollarsOnly.setText(String.format(Locale.getDefault(), "$%.2f", items.get(position).costDollars));

        // Both branches set text colour and background. Passing 0 to setBackgroundResource clears
        // the green circle a recycled row may still show.
        if(items.get(position).hd) {
            btnHD.setTextColor(ctx.getColor(R.color.black));
            txtHDMAP.setTextColor(ctx.getColor(R.color.black));
            btnHD.setBackgroundResource(R.drawable.ic_green_circle);
        } else {
            txtHDMAP.setTextColor(ctx.getColor(R.color.white));
            btnHD.setTextColor(ctx.getColor(R.color.white));
            btnHD.setBackgroundResource(0);
        }

        if(items.get(position).sd) {
            btnSD.setTextColor(ctx.getColor(R.color.black));
            txtSDMAP.setTextColor(ctx.getColor(R.color.black));
            btnSD.setBackgroundResource(R.drawable.ic_green_circle);
        } else {
            btnSD.setTextColor(ctx.getColor(R.color.white));
            txtSDMAP.setTextColor(ctx.getColor(R.color.white));
            btnSD.setBackgroundResource(0);
        }

        // A tap on an item that already has hd does nothing, so onSet reports only real changes.
        // The loop sets hd on this position and clears it on every other item, leaving at most one
        // selected. notifyDataSetChanged then redraws the rows so the old selection loses its
        // highlight.
        btnHD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!items.get(position).hd) {
                    for(int x = 0; x < items.size(); x++) {
                        if(position == x) {
                            items.get(x).hd = true;
                        } else {
                            items.get(x).hd = false;
                        }
                    }
                    if(shopItemListener != null) {
                        shopItemListener.onSet(items.get(position), "hd");
                    }
                    ShopItemAdapter.this.notifyDataSetChanged();
                }
            }
        });

        // Same rule as the HD toggle, but on the sd flag. The two flags are independent, so HD and
        // SD can be selected on different items.
        btnSD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!items.get(position).sd) {
                    for(int x = 0; x < items.size(); x++) {
                        if(position == x) {
                            items.get(x).sd = true;
                        } else {
                            items.get(x).sd = false;
                        }
                    }
                    if(shopItemListener != null) {
                        shopItemListener.onSet(items.get(position), "sd");
                    }
                    ShopItemAdapter.this.notifyDataSetChanged();
                }
            }
        });

        llBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(shopItemListener != null) {
                    shopItemListener.onSelect(items.get(position));
                }
            }
        });

        // Unpurchased items with costDollars > 0 show the combined cost if costCoins > 0 and the
        // dollars-only cost if costCoins is exactly 0. Every other case shows the toggles. For
        // example, a purchased item, one with costDollars 0, or one with costDollars 1.99 and
        // costCoins -1 all show the toggles.
        if(items.get(position).costDollars > 0 && !items.get(position).purchased && items.get(position).costCoins > 0) {
            cost.setVisibility(View.VISIBLE);
            toggles.setVisibility(View.GONE);
            dollarsOnly.setVisibility(View.GONE);
        } else if(items.get(position).costDollars > 0 && !items.get(position).purchased && items.get(position).costCoins == 0) {
            cost.setVisibility(View.GONE);
            toggles.setVisibility(View.GONE);
            dollarsOnly.setVisibility(View.VISIBLE);
        } else {
            cost.setVisibility(View.GONE);
            toggles.setVisibility(View.VISIBLE);
            dollarsOnly.setVisibility(View.GONE);
        }

        TextView btnHelp = convertView.findViewById(R.id.btnHelp);

        // A new dialog is built from the tapped view's context on each tap, and its close button
        // dismisses it.
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog help = new Dialog(v.getContext());
                help.setContentView(R.layout.dialog_shopitem_help);
                TextView btnClose = help.findViewById(R.id.btnClose);
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        help.dismiss();
                    }
                });
                // getWindow can return null, so the transparent background is applied only when a
                // window exists; it lets the dialog layout's own shape show without the default
                // frame.
                if(help.getWindow() != null) {
                    help.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                }
                help.show();
            }
        });

        return convertView;
    }
}
