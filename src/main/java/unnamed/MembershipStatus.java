/*
 * Three membership states, each printing its label; all() builds a new array on every call.
 */
package unnamed;

public enum MembershipStatus {

    MEMBER("member"),
    PENDING("pending"),
    /**
     * The label is the text "null", not a null reference.
     */
    NOT_MEMBER("null");

    public String label;

    MembershipStatus(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

    public static MembershipStatus[] all() {
        return new MembershipStatus[]{MEMBER, PENDING, NOT_MEMBER};
    }
}
