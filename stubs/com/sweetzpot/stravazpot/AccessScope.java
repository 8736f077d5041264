package com.sweetzpot.stravazpot;

/** What the app may do with the athlete's data. */
public enum AccessScope {
    PUBLIC("public"), WRITE("write"), VIEW_PRIVATE("view_private"), VIEW_PRIVATE_WRITE("view_private,write");

    private final String text;

    AccessScope(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
