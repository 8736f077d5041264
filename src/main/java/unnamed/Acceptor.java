package unnamed;

/**
 * Option acceptance filter.
 */
public interface Acceptor {

	/**
	 * Determines whether or not the given option is accepted.
	 *
	 * @param option
	 *            The option to test.
	 *
	 * @param request
	 *            The request context.
	 *
	 * @return true if the option is accepted.
	 **/
	boolean accept(ClientOptions option, HttpContext request);

}
