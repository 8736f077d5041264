package unnamed;

/**
 * Limits for the line length and the header count.
 */
public class MessageConstraints implements Cloneable {

    /**
     * The default instance, with both limits at -1 because the builder is given no values.
     */
    public static final MessageConstraints DEFAULT = MessageConstraints.custom().build();

    public final int maxLineLength;
    public final int maxHeaderCount;

    /**
     * Any int is stored as given. There is no range check.
     */
    public MessageConstraints(
            final int maxLineLength,
            final int maxHeaderCount) {
        super();
        this.maxLineLength = maxLineLength;
        this.maxHeaderCount = maxHeaderCount;
    }

    /**
     * getMaxLineLength() returns the line length and getMaxHeaderCount() returns the header count. In the builder, setMaxLineLength() sets the
     * line length and setMaxHeaderCount() sets the header count.
     */
    public int getMaxLineLength() {
        return maxLineLength;
    }

    public int getMaxHeaderCount() {
        return maxHeaderCount;
    }

    @Override
    public MessageConstraints clone() throws CloneNotSupportedException {
        // A shallow clone is enough because both fields are final ints.
        return (MessageConstraints) super.clone();
    }

    @Override
    public String toString() {
        return "[" + "maxLineLength=" + maxLineLength + ", maxHeaderCount=" + maxHeaderCount + "]";
    }

    public static Builder custom() {
        return new Builder();
    }

    public static class Builder {

        public int maxLineLength;
        public int maxHeaderCount;

        public Builder() {
            super();
            // Both limits stay -1 unless they are set.
            this.maxLineLength = -1;
            this.maxHeaderCount = -1;
        }

        /**
         * Sets the maximal line length.
         */
        public Builder setMaxLineLength(final int maxLineLength) {
            this.maxLineLength = maxLineLength;
            return this;
        }

        /**
         * Sets the maximal count of header lines.
         */
        public Builder setMaxHeaderCount(final int maxHeaderCount) {
            this.maxHeaderCount = maxHeaderCount;
            return this;
        }

        /**
         * Builds the {@link MessageConstraints} instance.
         */
        public MessageConstraints build() {
            return new MessageConstraints(
                    maxLineLength,
                    maxHeaderCount);
        }

    }

}
