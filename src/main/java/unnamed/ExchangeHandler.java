/*
 * Handles one ExchangeMessage with its context, and may fail with ExchangeException or
 * IOException.
 */
package unnamed;

import java.io.IOException;

public interface ExchangeHandler {
	void handle(ExchangeMessage message, ExchangeContext context) throws ExchangeException, IOException;
}
