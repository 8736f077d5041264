package unnamed;

/**
 * Limits for the line length and the header count.
 */
public class wa2 implements Cloneable {

    /**
     * The default instance, with both limits at -1 because the builder is given no values.
     */
    public static final wa2 c = wa2.b().a();

    public final int a;
    public final int b;

    /**
     * Any int is stored as given. There is no range check.
     */
    public wa2(
            final int maxLineLength,
            final int maxHeaderCount) {
        super();
        this.a = maxLineLength;
        this.b = maxHeaderCount;
    }

    /**
     * d() returns the line length and c() returns the header count. In the builder, c() sets the
     * line length and b() sets the header count.
     */
    public int d() {
        return a;
    }

    public int c() {
        return b;
    }

    @Override
    public wa2 clone() throws CloneNotSupportedException {
        // A shallow clone is enough because both fields are final ints.
        return (wa2) super.clone();
    }

    @Override
    public String toString() {
        return "[" + "maxLineLength=" + a + ", maxHeaderCount=" + b + "]";
    }

    public static a b() {
        return new a();
    }

    public static class a {

        public int a;
        public int b;

        public a() {
            super();
            // Both limits stay -1 unless they are set.
            this.a = -1;
            this.b = -1;
        }

        /**
         * Sets the maximal line length.
         */
        public a c(final int maxLineLength) {
            this.a = maxLineLength;
            return this;
        }

        /**
         * Sets the maximal count of header lines.
         */
        public a b(final int maxHeaderCount) {
            this.b = maxHeaderCount;
            return this;
        }

        /**
         * Builds the {@link wa2} instance.
         */
        public wa2 a() {
            return new wa2(
                    a,
                    b);
        }

    }

}
