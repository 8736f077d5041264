package unnamed;

public class ConfirmDialogs {
}
