package com.sweetzpot.stravazpot;

/** Whether Strava asks the athlete again when the app is already authorised. */
public enum ApprovalPrompt {
    AUTO("auto"), FORCE("force");

    private final String text;

    ApprovalPrompt(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
