package unnamed;

public class TextHelper {
}
