/*
 * Binds a list of ShopCategory entries into rows of a list-style view. Each row is inflated from
 * the category layout or reused, then filled with the category's image resource and title. A click
 * handler forwards the tap to that category's own listener, if one is set.
 */
package com.selsatec.app.shop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsatec.app.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ShopAdapter extends BaseAdapter {
    /**
     * Held weakly so the adapter does not keep its Context alive; once it is reclaimed, getView
     * returns null instead of building a row.
     */
    WeakReference<Context> context;
    ArrayList<ShopCategory> categories;

    public ShopAdapter(Context context, ArrayList<ShopCategory> categories) {
        this.context = new WeakReference<Context>(context);
        this.categories = categories;
    }

    @Override
    public int getCount() {
        return categories.size();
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

        // A recycled row keeps its old image and text, so both are overwritten below on every
        // bind.
        if (convertView == null)
            convertView = LayoutInflater.from(ctx).inflate(R.layout.fragment_shop_category, parent, false);

        ImageView icon = convertView.findViewById(R.id.icon);
        icon.setImageResource(categories.get(position).getImage());

        TextView txtCategory = convertView.findViewById(R.id.txtCategory);
        txtCategory.setText(categories.get(position).getTitle());


        // The listener is replaced on every bind, so a recycled row calls the category now at its
        // position rather than the one it first showed.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(categories.get(position).shopCategoryListener != null) {
                    categories.get(position).shopCategoryListener.onClick();
                }
            }
        });

        return convertView;
    }
}
