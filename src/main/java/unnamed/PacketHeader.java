/*
 * Holds one packet's header fields and payload as public fields, with setters for all of them but
 * getters for flags, id, position and expiry only. No setter checks its argument.
 */
package unnamed;

public class PacketHeader {
    public long id;
    public long timestamp;
    public long retries;
    public long expiry;
    public long deadline;
    public long position;
    public int status;
    public int flags;
    public int type;
    /**
     * Set separately from payload; nothing here keeps it equal to payload.length.
     */
    public int size;
    public byte[] payload;

    public int getFlags() {
        return flags;
    }

    public long getId() {
        return id;
    }

    public long getPosition() {
        return position;
    }

    public long getExpiry() {
        return expiry;
    }

    /**
     * Stores the caller's array reference, so later writes to that array show through this header.
     */
    public void setPayload(byte[] mPayload) { this.payload = mPayload; }

    public void setFlags(int mFlags) { this.flags = mFlags; }

    public void setStatus(int mStatus) { this.status = mStatus; }

    public void setId(long mId) { this.id = mId; }

    public void setTimestamp(long mTimestamp) { this.timestamp = mTimestamp; }

    public void setRetries(long mRetries) { this.retries = mRetries; }

    public void setPosition(long mPosition) { this.position = mPosition; }

    public void setExpiry(long mExpiry) { this.expiry = mExpiry; }

    public void setDeadline(long mDeadline) { this.deadline = mDeadline; }

    public void setType(int mType) { this.type = mType; }

    public void setSize(int mSize) { this.size = mSize; }
}
