/*
 * One selectable time cell: display text txt, an int tag, an int price and checked and enabled
 * flags that can change after construction.
 */
package com.renvevan.sharedspaceapp.bean;

public class RoomTimeBean {
    /**
     * txt and tag are fixed once built; checked, enabled and price have setters.
     */
    private String txt;
    private boolean checked;
    private int tag;
    private boolean enabled;
    /**
     * An int, unlike the String price of PriceResponse.
     */
    private int price;

    public RoomTimeBean(String txt, boolean checked, int tag, boolean enabled, int price) {
        this.txt = txt;
        this.checked = checked;
        this.tag = tag;
        this.enabled = enabled;
        this.price = price;
    }

    public String getTxt() {
        return txt;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getTag() {
        return tag;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }
}
