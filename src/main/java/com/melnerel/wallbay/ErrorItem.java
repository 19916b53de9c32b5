/*
 * Holds a title, a hint and two int values, an image and a gravity, all fixed in the constructor
 * because the class offers only getters.
 */
package com.melnerel.wallbay;

public class ErrorItem {
    private String title,hint;
    private int img , gravity;

    public ErrorItem(String title, String hint, int img, int grav) {
        this.title=title;
        this.hint=hint;
        this.img=img;
        this.gravity=grav;
    }

    public String getTitle() {
        return title;
    }

    public String getHint() {
        return hint;
    }

    public int getImg() {
        return img;
    }

    public int getGravity() {
        return gravity;
    }
}
