/*
 * ProjectionException4 subtype that carries only a message.
 */
package unnamed;

public class FormatException extends ProjectionException4 {

  public FormatException(String msg) {
    super(msg);
  }
}
