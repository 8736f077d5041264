package unnamed;

// Murdoch I
public class MurdochOneProjection extends MurdochProjection {

    /**
     * Passes 1 to MurdochProjection; toString gives the display name.
     */
    public MurdochOneProjection() {
        super(1);
    }

    @Override
    public String toString() {
        return "Murdoch I";
    }

}
