/*
 * Winkel Tripel projection that hands fixed parameters to ParametricProjection and names itself in
 * toString.
 */
package unnamed;

public class WinkelTripelProjection extends ParametricProjection {

    public WinkelTripelProjection() {
        super(1, 0.6366197723675814d);
    }

    public String toString() {
        return "Winkel Tripel";
    }
}
