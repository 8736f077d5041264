/*
 * Abstract fragment-transaction API over support-library Fragments. Its add, replace, attach,
 * detach and hide operations return the transaction for chaining, and commit or
 * commitAllowingStateLoss finishes the transaction with an int result. Back-stack use can be
 * disabled and then queried.
 */
package unnamed;

import android.support.v4.app.Fragment;

public abstract class FragmentTransactionBase {

	public abstract FragmentTransactionBase replaceWithTag(int containerViewId,  Fragment fragment, String tag);
	public abstract FragmentTransactionBase addWithTag(Fragment fragment, String tag);
	public abstract FragmentTransactionBase addWithTagAt(
			int number_pane,
			Fragment homePane,
			String fragTag);
	public abstract FragmentTransactionBase detach(Fragment fragT);
	public abstract int commit();
	public abstract int commitAllowingStateLoss();
	public abstract FragmentTransactionBase attach(Fragment fragT);
	public abstract FragmentTransactionBase disallowAddToBackStack();
	public abstract boolean isAddToBackStackAllowed();
	public abstract FragmentTransactionBase hide(Fragment homePane);
	public abstract FragmentTransactionBase replace(
			int number_pane,
			Fragment createInstance);
	

}
