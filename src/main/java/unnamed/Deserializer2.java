/*
 * Declares a single method that builds a T from a ClientOptions argument.
 */
package unnamed;

import java.io.IOException;

public interface Deserializer2<T>
{
    public abstract T deserialize(ClientOptions clientoptions) throws WrappedIOException, IOException;

}
