package unnamed;

import android.view.View;

public class FragmentView extends BaseFragment {
	public boolean autoStart = true;

	
	public FragmentView() {
	}

	
	public int request(FragmentTransactionBase transaction, String name) {
		return requestWithFlag(transaction, name, false);
		
	}

	public int requestWithFlag(FragmentTransactionBase transaction, String name, boolean allowLoss) {
		transaction.addWithTag(this, name);
		return  allowLoss ? transaction.commitAllowingStateLoss() : transaction.commit();
	
	}

	
	@Override
	public void onStart() {
		super.onStart();
		
		if (autoStart)
			performAutoStart();
	}
	
	@Override
	public void onDestroyView() {
		View view = getView();
		
		if (view != null)
			ViewUnbinder.unbind(view);
		
		super.onDestroyView();
	}
}
