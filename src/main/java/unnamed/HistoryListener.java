/*
 * Callback that receives a History of items of type A.
 */
package unnamed;

import group.pals.android.lib.ui.filechooser.utils.history.History;

public interface HistoryListener<A> {

	void onHistory(History<A> history);

}
