package unnamed;

public class DonateDialog {
}
