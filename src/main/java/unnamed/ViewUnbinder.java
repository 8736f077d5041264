package unnamed;

public class ViewUnbinder {
}
