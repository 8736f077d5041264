/*
 * Integer identifiers, one for each card view styling attribute: background colour, corner radius,
 * elevations, padding behaviour, style and the four content paddings. As static final ints set
 * from literals, they are compile-time constants, so Java copies their values into the code that
 * uses them.
 */
package unnamed;

public final class CardViewAttrs {

  public static final int cardBackgroundColor = 2130968677;

  public static final int cardCornerRadius = 2130968678;

  public static final int cardElevation = 2130968679;

  public static final int cardMaxElevation = 2130968680;

  public static final int cardPreventCornerOverlap = 2130968681;

  public static final int cardUseCompatPadding = 2130968682;

  public static final int cardViewStyle = 2130968683;

  public static final int contentPadding = 2130968745;

  public static final int contentPaddingBottom = 2130968746;

  public static final int contentPaddingLeft = 2130968747;

  public static final int contentPaddingRight = 2130968748;

  public static final int contentPaddingTop = 2130968749;
}
