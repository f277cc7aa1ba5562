/*
 * One payment option for a list: a type code, the label way and a checked flag.
 */
package com.renvevan.sharedspaceapp.bean;

public class PayWayBean {
    private int type;
    private String way;
    private boolean checked;

    public PayWayBean(int type, String way, boolean checked) {
        this.type = type;
        this.way = way;
        this.checked = checked;
    }

    public int getType() {
        return type;
    }

    public String getWay() {
        return way;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Only checked can change after construction; type and way stay as built.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
