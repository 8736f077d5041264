package unnamed;

/**
 * The user's map subscription: featured (premium) maps are offered only with one.
 */
public class SubscriptionCheck {

    /** GATE: the edition's premium flag; no purchase grants it here. */
    public static boolean hasPremium() {
        return BuildFlags.premium;
    }
}
