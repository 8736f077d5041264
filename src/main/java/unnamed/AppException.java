/*
 * Unchecked exception type that can carry an optional detail message.
 */
package unnamed;

public class AppException extends RuntimeException
{
	public AppException()
	{
		super();
	}

	public AppException(String detailMessage)
	{
		super(detailMessage);
	}
}
