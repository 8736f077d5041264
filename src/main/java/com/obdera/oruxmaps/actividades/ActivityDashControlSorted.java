/*
 * Lets the user reorder dashboard fields by dragging and switch each field's visibility, then
 * saves both to the current profile. populateList loads the field types into items, and
 * DashAdapter draws each row with a checkbox. The drop listener reorders items, checkedListener
 * records toggles in visibilityMap, and both set changed. OK writes the order and the toggles,
 * then calls DashboardViews.sortItems. With unsaved changes, back and home only show a toast.
 */
package com.obdera.oruxmaps.actividades;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.DashboardModel.DashboardFieldType;
import unnamed.DashboardViews;
import unnamed.PreferenceProfiles;
import unnamed.ViewUnbinder;

public class ActivityDashControlSorted extends MiSherlockFragmentActivity {
	public View progressContainer;
	public ListView listView;
	public List<DashboardFieldType> items;
	/**
	 * Holds only the boxes the user toggled, keyed by field key; fields left untouched keep their
	 * stored value and are not rewritten on save.
	 */
	public HashMap<String, Boolean> visibilityMap = new HashMap<>();
	/**
	 * Set by any drop or toggle. Once set, back and home no longer close the screen, so only
	 * Cancel or OK can.
	 */
	public boolean changed;

	/**
	 * Moves the item at index from to index to, e.g. drop(0,2) on [A,B,C] gives [B,C,A].
	 * moveCheckState keeps the list's check state aligned, and invalidateViews redraws the rows.
	 */
	public DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {

		@Override
		public void drop(int from, int to) {
			if (from != to) {
				changed = true;
				DashboardFieldType item = items.get(from);
				items.remove(from);
				items.add(to, item);
				((DragSortListView) listView).moveCheckState(from, to);
				listView.invalidateViews();
			}
		}
	};

	/**
	 * Above w 0.8 the speed is items.size()/0.001, i.e. 1000 per item (20 items give 20000); below
	 * it, the speed is 10*w.
	 */
	public DragSortListView.DragScrollProfile dragScrollProfile = new DragSortListView.DragScrollProfile() {
		@Override
		public float getSpeed(float w, long t) {
			if (w > 0.8f) {
				return (items.size() / 0.001f);
			} else {
				return 10 * w;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (finishIfNotStarted() == true) return;
		setContentView(R.layout.music_picker5);
		setActionBarHome();

		progressContainer = findViewById(R.id.progressContainer);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setItemsCanFocus(false);
		listView.setTextFilterEnabled(false);
		listView.setSaveEnabled(false);
		((DragSortListView) listView).setDropListener(dropListener);
		((DragSortListView) listView).setDragScrollProfile(dragScrollProfile);
		populateList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        if (Aplicacion.instance.settings.altIcons) {
            menu.add(0, 1, 0, R.string.cancel).setIcon(R.drawable.botones_kox).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, 2, 0, R.string.aceptar).setIcon(R.drawable.botones_okx).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }else {
            menu.add(0, 1, 0, R.string.cancel).setIcon(R.drawable.botones_ko).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, 2, 0, R.string.aceptar).setIcon(R.drawable.botones_ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

		return true;
	}
	@Override
	public void onDestroy() {
		ViewUnbinder.unbind(findViewById(android.R.id.content));
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (changed) {
				showToastResIdAsync(R.string.changes_confirm);
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
			break;
		case 1:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case 2:
			StringBuilder sb = new StringBuilder();
			// Joins each type's toString with commas, e.g. [A,B,C] gives "A,B,C"; an empty list
			// gives "".
			for (DashboardFieldType item_ : items) {
				sb.append(item_.toString()).append(",");
			}
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
			SharedPreferences.Editor prefs = PreferenceProfiles
					.getProfileEditor(Aplicacion.instance.settings.currentProfile);
			prefs.putString("sorted_dashboard", sb.toString());
			for (Map.Entry<String, Boolean> entry : visibilityMap.entrySet()) {
				prefs.putBoolean(entry.getKey(), entry.getValue());
			}
			prefs.apply();
			// Called after the editor is applied, so the dashboard re-sorts using the order just
			// written.
			DashboardViews.sortItems();
			setResult(RESULT_OK);
			finish();
			break;

		default:
			break;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// With unsaved changes, back is consumed after the toast instead of closing the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (changed) {
				showToastResIdAsync(R.string.changes_confirm);
			} else {
				setResult(RESULT_CANCELED);
				finish();
				return true;
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public final void populateList() {
		items = new ArrayList<DashboardFieldType>();
		items.addAll(Arrays.asList(DashboardViews.getItemTypes()));
		// The last type from getItemTypes is left out, so it is never listed or included in the
		// saved order. An empty array would make this call throw.
		items.remove(items.size() - 1);
		listView.setAdapter(new DashAdapter());
		progressContainer.startAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));
		progressContainer.setVisibility(View.GONE);
		listView.startAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		listView.setVisibility(View.VISIBLE);
	}

	public class DashAdapter extends BaseAdapter {

		public DashAdapter() {

		}

		/**
		 * Stored visibility is read from this profile for rows not yet toggled.
		 */
		public SharedPreferences prefs = PreferenceProfiles
				.getProfilePrefs(Aplicacion.instance.settings.currentProfile);

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the field type.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			if (row == null) {
				LayoutInflater inflater = getLayoutInflater();

				row = inflater.inflate(R.layout.dash_item_row_dragable, parent,
						false);
			}
			DashboardFieldType item = items.get(position);
			TextView tv = (TextView) row.findViewById(R.id.text);
			TextView desc = (TextView) row.findViewById(R.id.desc);
			tv.setCompoundDrawablesWithIntrinsicBounds(Aplicacion.instance.settings.altIcons ? item.iconAlt : item.icon, 0, 0, 0);
			tv.setText(item.title);
			// A description of 0 means none, and the row hides its second line.
			if (item.description != 0) {
				desc.setVisibility(View.VISIBLE);
				desc.setText(item.description);
			} else {
				desc.setVisibility(View.GONE);
			}

			CheckBox cb = (CheckBox) row.findViewById(R.id.cb_visible);
			// Removing the listener first stops recycled rows from marking changed or writing to
			// visibilityMap while their state is restored. The tag tells the listener which key
			// the box belongs to.
			cb.setOnCheckedChangeListener(null);
			if (visibilityMap.containsKey(item.key)) {
				cb.setChecked(visibilityMap.get(item.key));
			} else {
				cb.setChecked(prefs.getBoolean(item.key, item.defaultVisible));
			}
			cb.setTag(item.key);
			cb.setOnCheckedChangeListener(checkedListener);

			return row;
		}

	};

	public CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
			changed = true;
			visibilityMap.put((String) buttonView.getTag(), isChecked);
		}
	};

}
