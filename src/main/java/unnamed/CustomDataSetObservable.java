/*
 * Subclass of DataSetObservable that adds no members of its own.
 */
package unnamed;

import android.database.DataSetObservable;

public class CustomDataSetObservable extends DataSetObservable {
}
