package unnamed;

/**
 * An interface to handle logging.
 */
public interface Logger2 {

  /**
   * Gets the name of this logger.
   *
   * @return the name
   */
  String getName();

  /**
   * Logs an error message.
   *
   * @param s the message
   * @param e the {@link Throwable}
   */
  void error(String s, Throwable e);

  /**
   * Logs a debug message built from a format and its arguments.
   *
   * @param format the format of the text.
   * @param a the arguments of the template.
   */
  void debug(String format, Object... a);


  /**
   * Logs a warning message.
   *
   * @param t the message
   * @param cause the {@link Throwable}
   */
  void warnWithCause(String t, Throwable cause);

  /**
   * Logs a warning message.
   *
   * @param t the message
   */
  void warn(String t);

  /**
   * Logs a trace message.
   *
   * @param t the message
   */
  void trace(String t);

  /**
   * Logs a fatal message built from a format and its arguments.
   *
   * @param format the format of the text.
   * @param a the arguments of the template.
   *
   */
  void fatal (String format, Object... a);

  /**
   * Logs an informational message. Unlike debug and fatal, it takes the text as is, with no format
   * arguments. Only error and warnWithCause carry a Throwable.
   */
  void info(String s);
  
}
