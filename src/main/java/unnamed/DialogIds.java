/*
 * Integer identifiers for the content box, title, content, dismiss and exit views of a dialog.
 */
package unnamed;

public final class DialogIds {

  public static final int content_box = 2131296815;

  public static final int tv_content = 2131297465;

  public static final int tv_dismiss = 2131297475;

  public static final int tv_exit = 2131297483;

  public static final int tv_title = 2131297506;
}
