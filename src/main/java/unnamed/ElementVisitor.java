/*
 * Visits one EntryStore2-derived element; a visit may throw IOException or ProtocolException.
 */
package unnamed;

import java.io.IOException;

public interface ElementVisitor<T extends EntryStore2> {

  void visit(T element) throws IOException, ProtocolException;

}
