/*
 * A deprecated ProtocolException that also carries a Request, set once and returned by getDetail.
 */
package unnamed;

@Deprecated
public class DetailedException extends ProtocolException {
    public final Request detail;

    public DetailedException(String message, Request detail) {
        super(message);
        this.detail = detail;
    }

    public Request getDetail() {
        return detail;
    }
}
