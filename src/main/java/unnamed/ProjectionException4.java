/*
 * Checked IOException subtype that carries a message and no cause.
 */
package unnamed;

import java.io.IOException;

public class ProjectionException4      extends IOException
{

   public ProjectionException4(String message)
   {
      super(message);

   }

}
