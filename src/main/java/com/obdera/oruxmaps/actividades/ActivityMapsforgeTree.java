/*
 * Lets the user pick categories from a mapsforge file's category tree and enter a search text,
 * then returns them to the caller as an activity result. onCreate reads the file path, initial
 * text, bounding box and preview bytes from the intent before initViews builds the screen and
 * starts loadTree. loadTree opens the file on a background AsyncTask, takes the reader's root
 * category and, back on the UI thread, gives its sorted children to MapsTreeAdapter. Checkbox taps
 * add or remove nodes in selectedItems, which the adapter also reads to draw each row's checked
 * state. The save action turns that list into the "cats" id array.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.misviews.LevelBeamView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import pl.openrnd.multilevellistview.MultiLevelAdapter;
import pl.openrnd.multilevellistview.MultiLevelListView;
import pl.openrnd.multilevellistview.NodeInfo;
import pl.openrnd.multilevellistview.OnNodeClickListener;

import unnamed.BoundingBox;
import unnamed.ConfirmDialog;
import unnamed.TileSourceFactory;
import unnamed.CategoryNode;

public class ActivityMapsforgeTree extends MiSherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so it applies to the views created afterwards.
		setTheme(Aplicacion.instance.settings.activityTheme);
		super.onCreate(savedInstanceState);
		if (this.finishIfNotStarted()) {
			return;
		}
		Intent i = getIntent();
		mapsforgeFile = i.getStringExtra("mapsforge_file");
		initialText = i.getStringExtra("texto");
		boundingBox = i.getDoubleArrayExtra("bb");
		previewBytes = i.getByteArrayExtra("bitmap");
		initViews();
		setActionBarHome();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Group and item ids double as actions in onOptionsItemSelected: 0 saves, 1 cancels and 2
		// shows help.
		SubMenu menuHelp = menu.addSubMenu(2, 2, 0, "");
		MenuItem itemHelp = menuHelp.getItem();
		itemHelp.setIcon(app.settings.altIcons ? R.drawable.botones_ayudax : R.drawable.botones_ayuda);
		itemHelp.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		SubMenu menuCanc = menu.addSubMenu(1, 1, 0, "");
		MenuItem itemCanc = menuCanc.getItem();
		itemCanc.setIcon(app.settings.altIcons ? R.drawable.botones_kox : R.drawable.botones_ko);
		itemCanc.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		SubMenu menuSave = menu.addSubMenu(0, 0, 0, "");
		MenuItem itemSave = menuSave.getItem();
		itemSave.setIcon(app.settings.altIcons ? R.drawable.botones_okx : R.drawable.botones_ok);
		itemSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == 0) {
			String chaine = searchText.getText().toString().trim();
			// Saving needs at least one category or some text; otherwise a toast is shown and the
			// screen stays open.
			if (selectedItems.size() == 0 && chaine.length() == 0) {

				showToastResIdAsync(R.string.empty_search);

			} else {
				Intent result = new Intent();
				int[] cats = new int[selectedItems.size()];
				// Ids follow the order in which the nodes were checked.
				for (int i = 0; i < cats.length; i++) {
					cats[i] = selectedItems.get(i).getId();
				}

				result.putExtra("cats", cats);
				if (chaine.length() > 0) {
					result.putExtra("cadena", chaine);
				}
				int max;
				// An empty or non-numeric limit falls back to 9999; a negative entry such as -50
				// is taken as 50.
				try {
					EditText etMax = findViewById(R.id.et_max);
					max = Math.abs(Integer.parseInt(etMax.getText().toString()));
				} catch (Exception e) {
					max = 9999;
				}
				result.putExtra("max", max);
				result.putExtra("ignore", ((Switch) findViewById(R.id.switch1)).isChecked());
				setResult(Activity.RESULT_OK, result);
				finish();
			}
		} else if (id == 2) {
			ConfirmDialog cd = ConfirmDialog.newInstance(getString(R.string.maps_search_info), false);
			cd.show(this.getSupportFragmentManager().beginTransaction(), "info", true);
		} else {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Reacts only to the alwaysExpanded switch and ignores events from other views.
	 */
	public CompoundButton.OnCheckedChangeListener alwaysExpandedListener = (buttonView, isChecked) -> {
		switch (buttonView.getId()) {
			case R.id.alwaysExpanded:
				setAlwaysExpanded(isChecked);
				break;
		}
	};

	/**
	 * The flag is kept here too because getItemView hides the expand arrows while it is set.
	 */
	public final void setAlwaysExpanded(boolean isAlwaysExpanded) {
		this.alwaysExpanded = isAlwaysExpanded;
		listView.setAlwaysExpanded(isAlwaysExpanded);
	}

	/**
	 * Read by the label in initViews as index 0 min lat, 1 max lat, 2 min lon and 3 max lon.
	 */
	public double[] boundingBox;
	public byte[] previewBytes;
	public String mapsforgeFile;
	public String initialText;

	public EditText searchText;
	public MultiLevelListView listView;
	/**
	 * Checked nodes in check order; onCheckClick keeps out duplicates.
	 */
	public ArrayList<CategoryNode> selectedItems = new ArrayList<>();
	public boolean alwaysExpanded;
	public MapsTreeAdapter adapter;

	public final void initViews() {
		setContentView(R.layout.data_activity);
		listView = findViewById(R.id.listView);

		Switch aSwitch = findViewById(R.id.alwaysExpanded);
		aSwitch.setOnCheckedChangeListener(alwaysExpandedListener);

		// Applies the switch's starting state, since the listener fires only on later changes.
		setAlwaysExpanded(aSwitch.isChecked());

		adapter = new MapsTreeAdapter();

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);

		searchText = findViewById(R.id.et_text);
		if (initialText != null) searchText.setText(initialText);

		TextView tvBB = findViewById(R.id.tv_bb);
		// Needs a four-element boundingBox; the label lists max lat, min lon, max lon, then min
		// lat.
		tvBB.setText(String.format(Locale.getDefault(), "Max. Lat: %.4f\nMin. Lon: %.4f     Max. Lon: %.4f\nMin. Lat: %.4f", boundingBox[1], boundingBox[2], boundingBox[3], boundingBox[0]));

		if (previewBytes != null) {
			// Bytes that do not decode to a bitmap leave the preview hidden.
			Bitmap bmPreview = BitmapFactory.decodeByteArray(previewBytes, 0, previewBytes.length);
			if (bmPreview != null) {
				ImageView imageView = findViewById(R.id.im_map);
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(bmPreview);
			}
		}

		// Runs last because its result goes to the adapter created above.
		loadTree(mapsforgeFile);
	}

	/**
	 * Both callbacks are empty, so selection happens only through the row checkboxes, not through
	 * row taps.
	 */
	public OnNodeClickListener itemClickListener = new OnNodeClickListener() {
		@Override
		public void onItemClicked(MultiLevelListView parent, View view, Object item, NodeInfo node) {
		}

		@Override
		public void onGroupItemClicked(MultiLevelListView parent, View view, Object item, NodeInfo node) {
		}
	};

	public class MapsTreeAdapter extends MultiLevelAdapter {
		@Override
		public List<?> getChildItems(Object parent) {
			CategoryNode category = (CategoryNode) parent;
			Collection<CategoryNode> childs = category.getChildren();
			ArrayList<CategoryNode> itemsList = new ArrayList<>(childs);
			// Children are sorted by title each time they are requested, the same order loadTree
			// gives the top level.
			Collections.sort(itemsList, (a, b) -> a.getTitle().compareTo(b.getTitle()));
			return itemsList;
		}

		@Override
		public View getItemView(Object item, View view, NodeInfo node) {
			ViewHolder holder;
			// A new row is inflated only when no view is passed in; a recycled view reuses the
			// holder stored in its tag.
			if (view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(ActivityMapsforgeTree.this).inflate(R.layout.data_item, null);
				holder.info = view.findViewById(R.id.dataItemInfo);
				holder.title = view.findViewById(R.id.dataItemName);
				holder.arrow = view.findViewById(R.id.dataItemArrow);
				holder.levelBeam = view.findViewById(R.id.dataItemLevelBeam);
				holder.checkBox = view.findViewById(R.id.checkBox);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.item = (CategoryNode) item;
			holder.title.setText(holder.item.getTitle());
			// The checkbox carries the holder so the click handler can find the node that this row
			// shows now.
			holder.checkBox.setOnClickListener(clickListener);
			holder.checkBox.setTag(holder);
			// Checked state and background are rebuilt from selectedItems because a recycled row
			// may have shown another node.
			holder.checkBox.setChecked(selectedItems.contains(item));
			if (selectedItems.contains(item)) {
				holder.checkBox.setBackgroundResource(R.drawable.btn_check_on);
			} else {
				holder.checkBox.setBackgroundResource(R.drawable.btn_check_off);
			}
			// The arrow shows only for expandable nodes while the tree is not kept always
			// expanded.
			if (node.isExpandable() && !alwaysExpanded) {
				holder.arrow.setVisibility(View.VISIBLE);
				if (node.isExpanded()) {
					holder.arrow.setImageResource(Aplicacion.instance.settings.altIcons ?
							R.drawable.botones_openx :
							R.drawable.botones_open);
				} else {
					holder.arrow.setImageResource(Aplicacion.instance.settings.altIcons ?
							R.drawable.botones_closedx :
							R.drawable.botones_closed);
				}
			} else {
				holder.arrow.setVisibility(View.GONE);
			}
			holder.levelBeam.setLevel(node.getLevel());
			return view;
		}

		@Override
		public boolean hasChildItems(Object parent) {
			CategoryNode category = (CategoryNode) parent;
			Collection<CategoryNode> childs = category.getChildren();
			// A null or an empty child collection both mark a leaf.
			return childs != null && childs.size() > 0;
		}

		public final View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCheckClick(v);
			}
		};

		/**
		 * Toggles the row: unchecking removes the node, and checking adds it unless it is already
		 * present.
		 */
		private void onCheckClick(View v) {
			CheckedTextView cbTextView = (CheckedTextView) v;
			if (cbTextView.isChecked()) {
				cbTextView.setChecked(false);
				v.setBackgroundResource(R.drawable.btn_check_off);
				selectedItems.remove(((ViewHolder) v.getTag()).item);
			} else {
				cbTextView.setChecked(true);
				v.setBackgroundResource(R.drawable.btn_check_on);
				if (!selectedItems.contains(((ViewHolder) v.getTag()).item)) {
					selectedItems.add(((ViewHolder) v.getTag()).item);
				}
			}
		}

		public class ViewHolder {
			public CategoryNode item;
			public TextView title;
			public TextView info;
			public ImageView arrow;
			public LevelBeamView levelBeam;
			public CheckedTextView checkBox;
		}
	}

	public final void loadTree(final String mapsforgeFile) {
		// The task holds the activity weakly; if the activity has been collected, onPostExecute
		// does nothing.
		final WeakReference<ActivityMapsforgeTree> contextRef = new WeakReference<>(this);
		showProgressDialog(getString(R.string.proceso_largo), null, false);
		new AsyncTask<BoundingBox, Void, CategoryNode>() {

			@Override
			protected CategoryNode doInBackground(BoundingBox... params) {
				// Any failure, including errors thrown while opening, is logged and yields null,
				// which leaves the list empty.
				CategoryNode tree = null;
				TileSourceFactory.TileSource mapReader = null;
				try {
					mapReader = TileSourceFactory.Opener.open(mapsforgeFile, true);
					// The root category is the reader's default value.
					tree = mapReader.createReader().v1Reader.getDefaultValue();
				} catch (Throwable e) {
					Log.e("oruxmaps-->", e.getMessage(), e);
				} finally {
					// The reader is closed whether or not the tree was read.
					if (mapReader != null) {
						mapReader.close();
					}
				}

				return tree;
			}

			@Override
			protected void onPostExecute(CategoryNode posteRoot) {
				ActivityMapsforgeTree activity = contextRef.get();
				if (activity == null) return;
				// The progress dialog is dismissed even when loading failed.
				activity.dismissDialogSafely();
				if (posteRoot != null) {
					// The root itself is not shown; its sorted children form the top level.
					ArrayList<CategoryNode> itemsList = new ArrayList<>(posteRoot.getChildren());
					Collections.sort(itemsList, (a, b) -> a.getTitle().compareTo(b.getTitle()));
					activity.adapter.setItems(itemsList);
					activity.adapter.notifyChanged();
				}
			}

		}.execute();

	}

}
