package unnamed;

public interface CommonConstants {

    /**
     * Default separator configuration.
     */
    public final static SeparatorConfig defaultInstance = SeparatorConfig.defaults();

    /**
     * Single space separator.
     */
    public final static TextToken spaceSeparator = new TextToken(" ");


}
