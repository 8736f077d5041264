package unnamed;

/*
* Generic interface for sources of name/value pairs
* Name and value are both Strings
*
* */
public interface NameValue {

    String getName();
    /**
     * Value paired with the name returned by getName.
     */
    String getValue();

}
