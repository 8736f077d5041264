package unnamed;

// Murdoch I
public class MurdochOneProjection extends ConicProjectionBase {

    /**
     * Passes 1 to the conic base; toString gives the display name.
     */
    public MurdochOneProjection() {
        super(1);
    }

    @Override
    public String toString() {
        return "Murdoch I";
    }

}
