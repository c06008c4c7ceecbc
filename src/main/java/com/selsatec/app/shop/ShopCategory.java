package com.selsatec.app.shop;

/**
 * One row of the shop's category list. type is 1 cars, 2 bikes, 3 walking, 4 subscribe, 5 coins;
 * image is a drawable resource. ShopAdapter calls the listener when the row is tapped.
 */
public class ShopCategory {
    public interface ShopCategoryListener {
        void onClick();
    }

    int type;
    String title;
    int image;
    ShopCategoryListener shopCategoryListener;

    public ShopCategory() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getImage() {
        return image;
    }

    public void setShopCategoryListener(ShopCategoryListener shopCategoryListener) {
        this.shopCategoryListener = shopCategoryListener;
    }
}
