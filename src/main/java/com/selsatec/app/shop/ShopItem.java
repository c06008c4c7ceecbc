/*
 * Holds the data for one shop entry: label, name, image and background resources, prices in coins
 * and dollars, purchase state, HD/SD selection flags, and pink, blue and silver variants of
 * images, label colours, gradient start/end colours and strings. It is a plain mutable bean with
 * getters and setters. ShopItemAdapter in the same package reads several package-private fields
 * directly (hd, sd, costDollars, costCoins, purchased, background) and writes hd and sd when a
 * toggle is tapped.
 */
package com.selsatec.app.shop;

import java.util.Date;

public class ShopItem {
    /**
     * Callback type that takes a ShopItem; an instance is kept in onClickListener through
     * setOnClickListener.
     */
    public interface OnClickListener {
        void onClick(ShopItem item);
    }

    int id;
    String name;
    String label;
    int image;
    int background;
    String googleID;
    String []categories;
    /**
     * Prices are doubles; ShopItemAdapter shows costDollars with two decimals and costCoins with
     * none, and tests both against 0 to choose which cost panel a row shows. For example,
     * costDollars 4.99 with costCoins 0 on an unpurchased item gives the dollars-only panel.
     */
    double costCoins = 0;
    double costDollars = 0;
    /**
     * Public, unlike most fields here, and set with no setter; they start at 0.
     */
    public int coinsToAdd = 0;
    public int daysToAdd = 0;
    String filePath;
    /**
     * The F literals are widened to double, so these three start at exactly 1.0, 1.0 and 12.0.
     */
    double glowScale = 1F;
    double scale = 1F;
    double autoScaleZoom = 12F;
    /**
     * When true, ShopItemAdapter shows the HD/SD toggles for this item instead of a price,
     * whatever the costs are.
     */
    boolean purchased = false;
    /**
     * Selection flags that ShopItemAdapter rewrites across its whole list. After a tap on a row's
     * HD toggle, only that item has hd set; the same holds for sd. One item can carry hd while
     * another carries sd.
     */
    boolean hd = false;
    boolean sd = false;
    /**
     * Null until setExpiration is called.
     */
    Date expiration;
    String description = "";
    int version = 1;
    /**
     * These image and colour values start at -1 and stay there until their setter runs, so a
     * reader cannot tell an unset value from one set to -1.
     */
    int pinkImage = -1;
    int blueImage = -1;
    int silverImage = -1;
    int pinkLabelColor = -1;
    int blueLabelColor = -1;
    int silverLabelColor = -1;
    /**
     * Default to empty strings rather than null, so callers of the matching getters get a non-null
     * string unless null is passed to a setter.
     */
    String sPink = "";
    String sBlue = "";
    String sSilver = "";

    int pinkStartColor = -1;
    int pinkEndColor = -1;
    int blueStartColor = -1;
    int blueEndColor = -1;
    int silverStartColor = -1;
    int silverEndColor = -1;
    /**
     * Empty string until setSku is called.
     */
    String sku = "";

    /**
     * Null until setOnClickListener is called, so anything invoking it must check for null first.
     */
    OnClickListener onClickListener = null;

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public int getPinkStartColor() {
        return pinkStartColor;
    }

    public void setPinkStartColor(int pinkStartColor) {
        this.pinkStartColor = pinkStartColor;
    }

    public int getPinkEndColor() {
        return pinkEndColor;
    }

    public void setPinkEndColor(int pinkEndColor) {
        this.pinkEndColor = pinkEndColor;
    }

    public int getBlueStartColor() {
        return blueStartColor;
    }

    public void setBlueStartColor(int blueStartColor) {
        this.blueStartColor = blueStartColor;
    }

    public int getBlueEndColor() {
        return blueEndColor;
    }

    public void setBlueEndColor(int blueEndColor) {
        this.blueEndColor = blueEndColor;
    }

    public int getSilverStartColor() {
        return silverStartColor;
    }

    public void setSilverStartColor(int silverStartColor) {
        this.silverStartColor = silverStartColor;
    }

    public int getSilverEndColor() {
        return silverEndColor;
    }

    public void setSilverEndColor(int silverEndColor) {
        this.silverEndColor = silverEndColor;
    }

    public int getPinkLabelColor() {
        return pinkLabelColor;
    }

    public int getBlueLabelColor() {
        return blueLabelColor;
    }

    public int getSilverLabelColor() {
        return silverLabelColor;
    }

    public String getsPink() {
        return sPink;
    }

    public String getsBlue() {
        return sBlue;
    }

    public String getsSilver() {
        return sSilver;
    }

    public void setsPink(String sPink) {
        this.sPink = sPink;
    }

    public void setsBlue(String sBlue) {
        this.sBlue = sBlue;
    }

    public void setsSilver(String sSilver) {
        this.sSilver = sSilver;
    }

    public void setPinkLabelColor(int pinkLabelColor) {
        this.pinkLabelColor = pinkLabelColor;
    }

    public void setBlueLabelColor(int blueLabelColor) {
        this.blueLabelColor = blueLabelColor;
    }

    public void setSilverLabelColor(int silverLabelColor) {
        this.silverLabelColor = silverLabelColor;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPinkImage(int pinkImage) {
        this.pinkImage = pinkImage;
    }

    public void setBlueImage(int blueImage) {
        this.blueImage = blueImage;
    }

    public void setSilverImage(int silverImage) {
        this.silverImage = silverImage;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBackground() {
        return background;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGoogleID() {
        return googleID;
    }

    public void setGoogleID(String googleID) {
        this.googleID = googleID;
    }

    public double getCostCoins() {
        return costCoins;
    }

    public void setCostCoins(double costCoins) {
        this.costCoins = costCoins;
    }

    public double getCostDollars() {
        return costDollars;
    }

    public void setCostDollars(double costDollars) {
        this.costDollars = costDollars;
    }

    public String[] getCategories() {
        return categories;
    }

    public void setCategories(String[] categories) {
        this.categories = categories;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public double getGlowScale() {
        return glowScale;
    }

    public void setGlowScale(double glowScale) {
        this.glowScale = glowScale;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public double getAutoScaleZoom() {
        return autoScaleZoom;
    }

    public void setAutoScaleZoom(double autoScaleZoom) {
        this.autoScaleZoom = autoScaleZoom;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public Date getExpiration() {
        return expiration;
    }

    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    }
}
