package com.sweetzpot.stravazpot;

/** Strava's answer to an upload: its id, the activity made from it (once processed), status and error. */
public class UploadStatus {
    long id;
    String externalId;
    String error;
    String status;
    long activityId;

    public long getId() {
        return id;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getError() {
        return error;
    }

    public String getStatus() {
        return status;
    }

    public long getActivityId() {
        return activityId;
    }
}
