package unnamed;

public class ChoiceDialog {
}
