package unnamed;

/** Texts of the form widgets. */
public final class AppStrings {
    public static final String nothing_selected = "Nothing selected";
    public static final String required = "required";

    private AppStrings() {
    }
}
