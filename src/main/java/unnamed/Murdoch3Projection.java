/*
 * Murdoch projection variant built with parameter 3, printed as "Murdoch III".
 */
package unnamed;

public class Murdoch3Projection extends MurdochProjection {
    public Murdoch3Projection() {
        super(3);
    }

    @Override
    public String toString() {
        return "Murdoch III";
    }
}
