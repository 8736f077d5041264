/*
 * Stores and looks up lists of Cookie objects keyed by HttpUrl; EMPTY always returns an empty list
 * and discards whatever accept receives.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public interface PathProvider
{
	public static final PathProvider EMPTY = new PathProvider() {

		@Override
		public List<Cookie> getSegments( HttpUrl url )
		{
			return Collections.EMPTY_LIST;
		}

		@Override
		public void accept( HttpUrl url, List<Cookie> segs )
		{
		}
	};
	
	public void accept( HttpUrl url, List<Cookie> segs );
	
	public List<Cookie> getSegments( HttpUrl url );
}
