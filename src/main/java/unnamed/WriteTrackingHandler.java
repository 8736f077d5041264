package unnamed;

import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Forwards every call to a delegate {@link HttpResponse2} and records whether
 * {@link HttpResponse2#a} has been called.
 */
public class WriteTrackingHandler implements InvocationHandler {
    public static final Method writeMethod;
    static {
        try {
            writeMethod = HttpResponse2.class.getMethod("a", OutputStream.class);
        } catch (NoSuchMethodException e) {
            // A missing method fails class initialization with an Error.
            throw new Error(e);
        }
    }

    public final HttpResponse2 delegate;

    public boolean writeCalled = false;

    /**
     * Constructor.
     *
     * @param delegate the delegate response object
     */
    public WriteTrackingHandler(HttpResponse2 delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns whether {@link HttpResponse2#a} has been called on
     * the response.
     */
    public boolean wasWriteCalled() {
        return writeCalled;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // Method.equals compares the declaring class, name and parameter types, so only
            // a(OutputStream) declared on HttpResponse2 is tracked.
            if (method.equals(writeMethod)) {
                // Set before the call, so it stays true even if the delegate throws.
                writeCalled = true;
            }
            return method.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            // Re-throw the exception that came from the delegate's method.
            Throwable cause = e.getCause();
            if (cause != null) {
                throw cause;
            } else {
                throw e;
            }
        }
    }
}
