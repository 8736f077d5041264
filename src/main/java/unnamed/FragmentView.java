package unnamed;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

public class FragmentView extends DialogFragment {
	/** Cancel the dialog when the screen pauses (argument "cancelOnPause"). */
	public boolean autoStart = true;
	private boolean cancelOnPause;

	
	public FragmentView() {
	}

	
	public int request(FragmentTransaction transaction, String name) {
		return requestWithFlag(transaction, name, false);
		
	}

	/** Shows the dialog; allowLoss: commit even after the screen saved its state. */
	public int show(FragmentManager manager, String tag, boolean allowLoss) {
		return requestWithFlag(manager.beginTransaction(), tag, allowLoss);
	}

	public int requestWithFlag(FragmentTransaction transaction, String name, boolean allowLoss) {
		transaction.add(this, name);
		return  allowLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
	
	}

	
	@Override
	public void onStart() {
		super.onStart();
		
		if (autoStart)
			performAutoStart();
	}

	/** From now on the dialog is cancelled when the screen pauses. */
	public void performAutoStart() {
		cancelOnPause = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (cancelOnPause)
			dismissAllowingStateLoss();
	}
	
	@Override
	public void onDestroyView() {
		View view = getView();
		
		if (view != null)
			ViewUnbinder.unbind(view);
		
		super.onDestroyView();
	}
}
