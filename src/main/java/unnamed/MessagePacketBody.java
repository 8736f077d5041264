/*
 * Parses a message body. Byte 10 must be ':', bytes 1 to 9 give the trimmed addressee, and the
 * rest is the text. A "{" splits off the message number; for example, "hi{12" gives comment "hi"
 * and number "12".
 */
package unnamed;

/** A message: ':', the addressee (9 characters), ':', the text and an optional "{" message number. */
public class MessagePacketBody extends BinaryEntity {
    public final String addressee;
    public final String messageNumber;

    public MessagePacketBody(byte[] body, String dest) {
        super(body);
        if (body.length < 11 || body[10] != ':') throw new IllegalArgumentException("bad message");
        addressee = text(1, 10).trim();
        String text = text(11, body.length);
        // Only the last "{" counts, so earlier braces stay in the comment.
        int n = text.lastIndexOf('{');
        messageNumber = n >= 0 ? text.substring(n + 1) : null;
        comment = n >= 0 ? text.substring(0, n) : text;
    }
}
