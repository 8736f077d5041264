/*
 * Groups a name with five boolean parsing flags in public mutable fields.
 */
package unnamed;

public class ParseOptions {

   public String name;

   public boolean allowComments;

   public boolean trimWhitespace;

   public boolean ignoreCase;

   public boolean lenient;

   public boolean strict;

}
