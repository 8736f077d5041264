package com.obdera.oruxmaps.actividades;

import android.view.Menu;
import android.view.MenuItem;

import com.obdera.oruxmaps.R;

/**
 * Common part of the composite-map screens: the map preview with the layer controls beside it,
 * and the clear / cancel / OK actions in the action bar.
 */
public abstract class ActivityCompositeCreation extends ActivityAbstractMap {

	public abstract void onOkSelected();

	public abstract void clearComposite();

	@Override
	public int getLayoutId() {
		return R.layout.composite_creation;
	}

	@Override
	public void loadMapLayers() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 3, 0, R.string.clean).setIcon(R.drawable.botones_borrar_rt)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, 1, 0, R.string.cancel).setIcon(R.drawable.botones_ko)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, 2, 0, R.string.aceptar).setIcon(R.drawable.botones_ok)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
				return true;
			case 2:
				onOkSelected();
				return true;
			case 3:
				clearComposite();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
