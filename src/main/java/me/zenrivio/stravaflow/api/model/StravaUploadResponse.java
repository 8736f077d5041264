/*
 * Holds the five fields of an upload reply, with getters and setters, a readable toString and
 * value equality. equals and hashCode use the same fields and treat two nulls as equal, so equal
 * objects always hash alike.
 */
package me.zenrivio.stravaflow.api.model;

public class StravaUploadResponse {

    private Integer id;
    private String externalId;
    private String error;
    private String status;
    private Integer activityId;

    public Integer getActivityId() {
        return activityId;
    }

    public String getError() {
        return error;
    }

    public String getExternalId() {
        return externalId;
    }

    public Integer getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public void setActivityId(Integer activityId) {
        this.activityId = activityId;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Lists every field and prints null for any that is unset.
        return "StravaUploadResponse [id=" + id + ", externalId=" + externalId
                + ", error=" + error + ", status=" + status + ", activityId="
                + activityId + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // instanceof rather than an exact class check means a subclass instance can compare equal
        // to this one.
        if (!(obj instanceof StravaUploadResponse)) {
            return false;
        }
        StravaUploadResponse other = (StravaUploadResponse) obj;
        // Each field counts as equal when both values are null; otherwise the comparison uses the
        // field's own equals. The order is activityId, error, externalId, id, status, and the
        // first difference returns false.
        if (activityId == null) {
            if (other.activityId != null) {
                return false;
            }
        } else if (!activityId.equals(other.activityId)) {
            return false;
        }
        if (error == null) {
            if (other.error != null) {
                return false;
            }
        } else if (!error.equals(other.error)) {
            return false;
        }
        if (externalId == null) {
            if (other.externalId != null) {
                return false;
            }
        } else if (!externalId.equals(other.externalId)) {
            return false;
        }
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        if (status == null) {
            if (other.status != null) {
                return false;
            }
        } else if (!status.equals(other.status)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the fields in the same order as equals, with each null counting as 0. With all
        // fields null the running result is 31, 961, 29791, 923521, then 28629151. Larger values
        // overflow int and wrap, which does not harm hashing.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((activityId == null) ? 0 : activityId.hashCode());
        result = prime * result + ((error == null) ? 0 : error.hashCode());
        result = prime * result + ((externalId == null) ? 0 : externalId.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((status == null) ? 0 : status.hashCode());
        return result;
    }
}
