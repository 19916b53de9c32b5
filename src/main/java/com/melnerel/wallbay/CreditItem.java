/*
 * Immutable holder for a single link string, read through getLink.
 */
package com.melnerel.wallbay;

public class CreditItem {

    final String Link;

    public CreditItem(String Link) {
        this.Link = Link;
    }

    public String getLink() {
        return Link;
    }

}
