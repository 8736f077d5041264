/*
 * Accepts a Flag only when it is Flag.NO, compared by identity, and INSTANCE is one shared
 * instance.
 */
package unnamed;

public final class NoFlagMatcher implements Matcher2 {
    public static final NoFlagMatcher INSTANCE = new NoFlagMatcher();

    @Override
    public boolean matches(final Flag flag) {

        return flag == Flag.NO;
    }

}
