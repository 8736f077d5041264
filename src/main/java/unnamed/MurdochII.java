/*
 * MurdochProjection variant built with argument 2, reported as "Murdoch II".
 */
package unnamed;

public class MurdochII extends MurdochProjection {
    public MurdochII() { super(2); }

    @Override
    public String toString() { return "Murdoch II"; }
}
