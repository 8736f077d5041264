package unnamed;

/**
 * The app keeps some strings encoded (the licence key). They stay hidden: decode() hands the
 * encoded text on unchanged and no decoder is written here.
 */
public class StringDecoder {

    public static String decode(String encoded, String key) {
        return encoded;
    }
}
