/*
 * Builds the dashboard's field views in two layouts, a classic one (ClassicDashItem, SupDashItem)
 * and a newer one (NewDashItem), and places them either in wrapped horizontal rows or in a
 * three-slot top row. The static initializer reads cell sizes, loads a bold typeface, sorts all
 * field types by the order saved in the current profile and creates the shared long-press
 * listener. computeFlags gives a bitmask of active sources, and buildRows and buildTopRow keep
 * only types whose groupMask meets it. Each item registers with app.prefsHelper under its title
 * and then shows DashboardCell values through updateText.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.DashboardModel.DashboardCell;
import unnamed.DashboardModel.DashboardFieldType;
import unnamed.DashboardModel.FieldInfo;
import unnamed.DashboardModel.MapListener;
import unnamed.SensorListener.SensorItem;

public class DashboardViews {
	/**
	 * Cell sizes in pixels from dimension resources: dashWidth and dashHeight serve the classic
	 * style and the dashNew pair the new one. buildRows divides the available width by the
	 * matching width.
	 */
	public static final float dashNewWidth, dashNewHeight;
	public static final float dashWidth, dashHeight;
	public static final DashboardFieldType[] sortedItemTypes;
	static public Typeface boldTypeface;
	public static View.OnLongClickListener longClickListener;
	public enum DashStyle {
		ANTIGUO, NUEVO;
		public static DashStyle[] allStyles() { return new DashStyle[] { ANTIGUO, NUEVO }; }
	}
	static {
		Aplicacion app = Aplicacion.instance;
		Resources res = app.getResources();
		dashNewHeight = res.getDimension(R.dimen.dash_new_alto);
		dashWidth = res.getDimension(R.dimen.dash_ancho);
		dashNewWidth = res.getDimension(R.dimen.dash_new_ancho);
		dashHeight = res.getDimension(R.dimen.dash_alto);
		// A missing or unreadable font asset falls back to the default typeface instead of failing
		// class initialization.
		try { boldTypeface = Typeface.createFromAsset(app.getAssets(), "fonts/RobotoBoldCondensed.ttf"); } catch (Exception e) { boldTypeface = Typeface.DEFAULT; }
		sortedItemTypes = DashboardFieldType.values();
		// Must come after sortedItemTypes is assigned, since sortItems sorts that array in place.
		sortItems();
		longClickListener = v -> onDashLongClick(v);
	}
	/**
	 * Rank is the index of the type name's first whole-name occurrence in the comma-separated saved
	 * string. Types not found get 100000 and NULO gets 100001, so NULO always sorts last. For
	 * example, with "B,A" B ranks 0 and A ranks 2.
	 */
	public static int compareByOrder(String sorted, DashboardFieldType i1, DashboardFieldType i2) {
		int o1 = (i1 == DashboardFieldType.NULO) ?  100001 : indexOfName(sorted, i1.toString());
		if (o1 < 0) o1 = 100000;
		int o2 = (i2 == DashboardFieldType.NULO) ?  100001 : indexOfName(sorted, i2.toString());
		if (o2 < 0) o2 = 100000;
		return o1 - o2;
	}
	/**
	 * Wrapping both strings in commas makes only whole entries match: in "AB,A" the name "A" is
	 * found at index 3 of ",AB,A,", not inside "AB".
	 */
	private static int indexOfName(String sorted, String name) {
		return ("," + sorted + ",").indexOf("," + name + ",");
	}
	/**
	 * Reads the DashItem from the view's tag, which constructors set only together with this
	 * listener when the dashboard is not locked. Returns true to consume the press for tilt and
	 * coordinate fields and false for every other type. Tilt fields take the current pitch or roll
	 * as the new offset.
	 */
	public static boolean onDashLongClick(View v) {
		DashItem item = (DashItem) v.getTag();
		switch(item.item) {
		case LADEOFRONTAL:
			Compass.getInstance().setPitchOffset(Compass.getInstance().getPitch());
			Aplicacion.instance.showResourceMessage(R.string.pitch_reset, Toast.LENGTH_SHORT);
			return true;
		case LADEOLATERAL:
			Compass.getInstance().setRollOffset(Compass.getInstance().getRoll());
			Aplicacion.instance.showResourceMessage(R.string.roll_reset, Toast.LENGTH_SHORT);
			return true;
		case COORDENADAS:
		case COORDENADAS_LAT:
		case COORDENADAS_LON:
			// cycle through the three coordinate formats
			final AppSettings settings = Aplicacion.instance.settings;
			// With unitsCoord2 at 2 the next value is 0, so long presses cycle 0, 1, 2.
			settings.unitsCoord2 = (settings.unitsCoord2 + 1) % 3;
			final SharedPreferences.Editor pe = PreferenceProfiles.getProfilePrefs(settings.currentProfile).edit();
			pe.putInt("units_coord2", Aplicacion.instance.settings.unitsCoord2).apply();
			// A unitsCoord of 3 or more is left alone; only a value in the cycled range follows
			// unitsCoord2, and it is saved as a string while units_coord2 is saved as an int.
			if (settings.unitsCoord < 3) {
				settings.unitsCoord = settings.unitsCoord2;
				pe.putString("units_coord", String.valueOf(settings.unitsCoord)).apply();
			}
			Aplicacion.instance.showResourceMessage(R.string.coord_reset, Toast.LENGTH_SHORT);
			Aplicacion.instance.initNotifier.post(new ServiceEvent(ServiceEvent.ServiceType.COORDENADAS));
			return true;
		}
		return false;
	}
	public static float getDashWidth() { return dashWidth; }
	public static View.OnLongClickListener getLongClickListener() { return longClickListener; }
	public static float getDashHeight() { return dashHeight; }
	public static float getDashNewWidth() { return dashNewWidth; }
	public static float getDashNewHeight() { return dashNewHeight; }
	public static DashboardFieldType[] getItemTypes() { return sortedItemTypes; }
	/**
	 * Common base: label is the text view that updateText writes, textColor is the colour restored
	 * when a cell's colour is 0, and item is the field type whose fieldInfo getFieldInfo returns.
	 */
	public static abstract class DashItem implements MapListener, SensorItem {
		public TextView label;
		public int textColor;
		public DashboardFieldType item;
		public abstract View getView();
		/** The long-press listener of the item's view (null: none). */
		public void setListener(View.OnLongClickListener listener) {
			getView().setOnLongClickListener(listener);
		}
		/**
		 * Initialized before each subclass constructor body runs, so the constructors can read
		 * settings and prefsHelper through it.
		 */
		public Aplicacion app = Aplicacion.instance;
		@Override
		public FieldInfo getFieldInfo() {
			return item.fieldInfo;
		}
	}
	public static class ClassicDashItem extends DashItem {
		public ClassicDashItem(Context context, DashboardFieldType item, int size) {
			this.item = item;
			label = (TextView) View.inflate(context, item.widthUnits == 1 ? R.layout.dash_comp : R.layout.dash_comp_l, null);
			// Locked dashboards get neither the long-press listener nor the tag that
			// onDashLongClick reads.
			if (!app.settings.dashLocked) {
				label.setOnLongClickListener(getLongClickListener());
				label.setTag(this);
			}
			// Width is the size passed in by buildRows (widthUnits times the base cell); height is
			// always dashHeight.
			label.setLayoutParams(new LinearLayout.LayoutParams(size, (int) getDashHeight()));
			label.setTextColor(app.settings.dashboardColor);
			// getTextSize is in pixels while setTextSize takes sp, so dividing by screenDensity
			// converts back before scaling: 30px at density 2.0 and scale 1.2 gives 18sp.
			label.setTextSize(label.getTextSize()*app.settings.dashTextScale / app.settings.screenDensity);
			// Style 0 shows only the icon, style 1 adds the fondo_dash2 background with iconAlt,
			// and any other value draws a dashboardBackground rectangle with a 1px stroke of
			// colour 0 and picks iconAlt unless dashboardColor equals 0xffe7e2e2.
			switch (app.settings.dashStyle) {
			case 0:
				label.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
				break;
			case 1:
				label.setBackgroundResource(R.drawable.fondo_dash2);
				label.setCompoundDrawablesWithIntrinsicBounds(item.iconAlt, 0, 0, 0);
				break;
			default:
				label.setCompoundDrawablesWithIntrinsicBounds(app.settings.dashboardColor != 0xffe7e2e2 ? item.iconAlt : item.icon, 0, 0, 0);
				final GradientDrawable gd = new GradientDrawable();
				gd.setColor(app.settings.dashboardBackground);
				gd.setStroke(1, 0);
				label.setBackgroundDrawable(gd);
			}
			// Read back after setTextColor so updateText can restore it.
			textColor = label.getCurrentTextColor();
			app.prefsHelper.register(this, item.title);
		}
		@Override
		public View getView() {
			return label;
		}
		@Override
		public void updateText(DashboardCell cell) {
			if (cell == null) {
				cell = app.prefsHelper.getCell(item);
			}
			if (cell == null) return;
			if (cell.colorChanged) {
				if (cell.color != 0) label.setTextColor(cell.color);
				else label.setTextColor(textColor);
				cell.colorChanged = false;
			}
			label.setText(cell.toString());
		}
	}
	public static class NewDashItem extends DashItem {
		public final ViewGroup root;
		public final TextView valueView;
		public final TextView unitView;
		public NewDashItem(Context context, DashboardFieldType item, float yFraction, float xFraction, int style, int textColor) {
			this.item = item;
			root = (RelativeLayout) View.inflate(context, R.layout.dash_comp_new, null);
			if (!app.settings.dashLocked) {
				root.setOnLongClickListener(getLongClickListener());
				root.setTag(this);
			}
			label = root.findViewById(R.id.textView1);
			valueView = root.findViewById(R.id.textView3);
			unitView = root.findViewById(R.id.textView2);
			// Size is the new-style base cell scaled by each fraction: xFraction 2.16 with
			// dashNewWidth 200 gives 432px.
			root.setLayoutParams(new RelativeLayout.LayoutParams((int) (getDashNewWidth()*xFraction), (int) (getDashNewHeight()*yFraction)));
			// Sub-view layouts stay as inflated only for full-height cells with detail; otherwise
			// margins and heights shrink by yFraction, and without detail the value and unit views
			// narrow to 3 * screenDensity pixels.
			if (yFraction != 1.0f || !item.hasDetail) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) label.getLayoutParams();
				// The compound assignment truncates the scaled margin to int, so 10 * 0.5f gives
				// 5.
				params.bottomMargin *= yFraction;
				label.setLayoutParams(params);
				params = (RelativeLayout.LayoutParams) unitView.getLayoutParams();
				params.height *= yFraction;
				params.width = (int) (item.hasDetail ? params.width * yFraction : 3f * app.settings.screenDensity);
				unitView.setLayoutParams(params);
				params = (RelativeLayout.LayoutParams) valueView.getLayoutParams();
				params.height *= yFraction;
				params.width = (int) (item.hasDetail ? params.width * yFraction : 3f * app.settings.screenDensity);
				valueView.setLayoutParams(params);
			}
			unitView.setTypeface(boldTypeface);
			valueView.setTypeface(boldTypeface);
			label.setTypeface(boldTypeface);
			valueView.setTextColor(textColor);
			label.setTextColor(textColor);
			unitView.setTextColor(textColor);
			switch(style) {
			case 0:
				label.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
				break;
			case 1:
				root.setBackgroundResource(R.drawable.fondo_dash_click2);
				label.setCompoundDrawablesWithIntrinsicBounds(item.iconAlt, 0, 0, 0);
				break;
			default:
				label.setCompoundDrawablesWithIntrinsicBounds(app.settings.dashboardColor != 0xffe7e2e2 ? item.iconAlt : item.icon, 0, 0, 0);
				final GradientDrawable gd = new GradientDrawable();
				gd.setColor(app.settings.dashboardBackground);
				gd.setStroke(1, 0);
				root.setBackgroundDrawable(gd);
			}
			// Needs this. because the textColor parameter shadows the field; the value read back
			// is the colour just set from that parameter.
			this.textColor = label.getCurrentTextColor();
			// Same px-to-sp conversion as the classic item, with yFraction folded in so shorter
			// cells get smaller text.
			scaleText(yFraction * app.settings.dashTextScale / app.settings.screenDensity);
			app.prefsHelper.register(this, item.title);
		}
		/**
		 * Multiplies each view's current size, so calling this twice compounds the factor.
		 */
		public final void scaleText(final float multiplier) {
			label.setTextSize(label.getTextSize() * multiplier);
			unitView.setTextSize(unitView.getTextSize() * multiplier);
			valueView.setTextSize(valueView.getTextSize() * multiplier);
		}
		@Override
		public View getView() {
			return root;
		}
		@Override
		public void updateText(DashboardCell cell) {
			if (cell == null) {
				cell = app.prefsHelper.getCell(item);
			}
			if (cell == null) return;
			if (cell.colorChanged) {
				if (cell.color != 0) label.setTextColor(cell.color);
				else label.setTextColor(textColor);
				cell.colorChanged = false;
			}
			label.setText(cell.toString());
			// value and unit are written only for types with detail; other types show just the
			// label text.
			if (cell.type.hasDetail) {
				valueView.setText(cell.value);
				unitView.setText(cell.unit);
			}
		}
	}
	/**
	 * Classic-style item for the top row: a label plus a subtitle fixed to the field title,
	 * dashWidth wide and wrapping its content in height, with no icon in any style.
	 */
	public static class SupDashItem extends DashItem {
		public final ViewGroup root;
		public final TextView subtitleView;
		public SupDashItem(Context context, DashboardFieldType item) {
			this.item = item;
			root = (LinearLayout) View.inflate(context, R.layout.dash_comp_sup2, null);
			root.setLayoutParams(new RelativeLayout.LayoutParams((int) getDashWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
			label = root.findViewById(R.id.TV_dash_text1);
			subtitleView = root.findViewById(R.id.TV_dash_text12);
			subtitleView.setText(item.title);
			label.setTextColor(app.settings.dashboardColor);
			label.setTextSize(label.getTextSize()*app.settings.dashTextScale / app.settings.screenDensity);
			textColor = label.getCurrentTextColor();
			subtitleView.setTextColor(app.settings.dashboardColor);
			// Style 0 keeps the inflated background; the other styles match the ClassicDashItem
			// backgrounds.
			switch (app.settings.dashStyle) {
			case 0:
				break;
			case 1:
				root.setBackgroundResource(R.drawable.fondo_dash2);
				break;
			default:
				final GradientDrawable gd = new GradientDrawable();
				gd.setColor(app.settings.dashboardBackground);
				gd.setStroke(1, 0);
				root.setBackgroundDrawable(gd);
			}
			app.prefsHelper.register(this, item.title);
		}
		@Override
		public View getView() {
			return root;
		}
		@Override
		public void updateText(DashboardCell cell) {
			if (cell == null) {
				cell = app.prefsHelper.getCell(item);
			}
			if (cell == null) return;
			if (cell.colorChanged) {
				if (cell.color != 0) label.setTextColor(cell.color);
				else label.setTextColor(textColor);
				cell.colorChanged = false;
			}
			label.setText(cell.toString());
		}
	}
	/**
	 * An empty or missing sorted_dashboard string ranks every type equally except NULO;
	 * Arrays.sort on objects is stable, so those keep enum declaration order with NULO last. Each
	 * call re-sorts the shared array from the current profile's string.
	 */
	public static void sortItems() {
		final String s = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).getString("sorted_dashboard", "");
		Arrays.sort(sortedItemTypes, (i1, i2) -> compareByOrder(s, i1, i2));
	}
	/**
	 * Registers each existing item with prefsHelper again under its title; a null list does
	 * nothing.
	 */
	public static void bindItems(ArrayList<DashItem> items) {
		if (items != null) {
			for (DashItem dashItem : items) {
				Aplicacion.instance.prefsHelper.register(dashItem, dashItem.item.title);
			}
		}
	}
	/**
	 * Returns the created items in display order and appends each newly opened horizontal row to
	 * rows. A non-positive width yields an empty list and no rows.
	 */
	public ArrayList<DashItem> buildRows(Context c, ArrayList<LinearLayout> rows, int width, long flags, DashStyle dashStyle) {
		ArrayList<DashItem> list = new ArrayList<>();
		if (width <= 0) {
			return list;
		}
		final Aplicacion app = Aplicacion.instance;
		final SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile);
		// The width is split evenly into as many whole base cells as fit. For example, 1080px with
		// a 200px cell gives 5 cells of 216px. The classic style uses the full width as one cell
		// when width is below dashWidth, and the new style when width is not above dashNewWidth.
		final int resource = dashStyle == DashStyle.ANTIGUO ?
				(width >= getDashWidth() ? (width / (int) (width / getDashWidth())) : width) :
					width > dashNewWidth ? (width / (int) ((float)width / dashNewWidth)) : width;
		// Starting at the full width makes the first shown item overflow, so it always opens a row
		// and row is non-null at addView.
		int currentWidth = width;
		LinearLayout row = null;
		for (DashboardFieldType item : sortedItemTypes) {
			// A type is shown only when flags & groupMask is positive and its visibility key in
			// the profile is true, falling back to defaultVisible when unset.
			if (((flags & item.groupMask) > 0) && prefs.getBoolean(item.key, item.defaultVisible)) {
				DashItem dashItem;
				int thisItemWidth;
				if (dashStyle == DashStyle.ANTIGUO) {
					dashItem = new ClassicDashItem(c, item, item.widthUnits * resource);
					thisItemWidth = item.widthUnits * resource;
				} else {
					thisItemWidth = item.widthUnits * resource;
					// The new style caps a multi-unit item at the row width; the classic style
					// does not.
					if (thisItemWidth > width) thisItemWidth = width;
					// For example width 1080 and dashNewWidth 200 give a 216px base; a two-unit
					// item is 432px, so xFraction is 2.16.
					float xFraction = (float) thisItemWidth / dashNewWidth;
					dashItem = new NewDashItem(c, item, 1.0f, xFraction, app.settings.dashStyle, app.settings.dashboardColor);
				}
				list.add(dashItem);
				currentWidth += thisItemWidth;
				// Wraps when the item no longer fits: with 216px items in 1080px, items one to
				// five share a row (the running total reaches 1080, not more) and the sixth opens
				// a new one with a total of 216.
				if (currentWidth > width) {
					currentWidth = thisItemWidth;
					row = new LinearLayout(c);
					row.setOrientation(LinearLayout.HORIZONTAL);
					row.setLayoutParams(new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
					rows.add(row);
				}
				row.addView(dashItem.getView());
			}
		}
		return list;
	}
	/**
	 * Clears topRow and fills one full-width RelativeLayout with up to three items from
	 * dashboardUpperFields, aligned left, centre and right, returning them; with dashboardUpper
	 * off the list is empty. The classic style uses SupDashItem and the new style full-size
	 * NewDashItem.
	 */
	public ArrayList<DashItem> buildTopRow(Context c, LinearLayout topRow, int screenWidpx, long flags, DashStyle dashStyle) {
		final Aplicacion app = Aplicacion.instance;
		final ArrayList<DashItem> newList = new ArrayList<>();
		topRow.removeAllViews();
		RelativeLayout baseLayout = new RelativeLayout(c);
		baseLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		topRow.addView(baseLayout);
		if (app.settings.dashboardUpper) {
			DashboardFieldType firstItem = app.settings.dashboardUpperFields[0];
			if ((firstItem != null) && (firstItem.groupMask & flags) != 0) {
				DashItem dash;
				if (dashStyle == DashStyle.ANTIGUO) {
					dash = new SupDashItem(c, firstItem);
				} else {
					dash = new NewDashItem(c, firstItem, 1f, 1f, app.settings.dashStyle, app.settings.dashboardColor);
				}
				((RelativeLayout.LayoutParams)dash.getView().getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				baseLayout.addView(dash.getView());
				newList.add(dash);
			}
			DashboardFieldType secondItem = app.settings.dashboardUpperFields[1];
			// The centre slot needs room for three base cells: with dashWidth 200, a 540px screen
			// is below 600, so only the side slots can appear.
			if ((secondItem != null) && (secondItem.groupMask & flags) != 0 &&
					(((dashStyle == DashStyle.ANTIGUO) && (screenWidpx >= (3 * getDashWidth())))
							|| ((dashStyle == DashStyle.NUEVO) && (screenWidpx >= (3 * getDashNewWidth()))))) {
				DashItem dash;
				if (dashStyle == DashStyle.ANTIGUO) {
					dash = new SupDashItem(c, secondItem);
				} else {
					dash = new NewDashItem(c, secondItem, 1f, 1f, app.settings.dashStyle, app.settings.dashboardColor);
				}
				((RelativeLayout.LayoutParams)dash.getView().getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
				baseLayout.addView(dash.getView());
				newList.add(dash);
			}
			DashboardFieldType thirdItem = app.settings.dashboardUpperFields[2];
			if ((thirdItem != null) && (thirdItem.groupMask & flags) != 0) {
				DashItem dash;
				if (dashStyle == DashStyle.ANTIGUO) {
					dash = new SupDashItem(c, thirdItem);
				} else {
					dash = new NewDashItem(c, thirdItem, 1f, 1f, app.settings.dashStyle, app.settings.dashboardColor);
				}
				((RelativeLayout.LayoutParams)dash.getView().getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				baseLayout.addView(dash.getView());
				newList.add(dash);
			}
		}
		return newList;
	}
	/**
	 * Bit 0 is always set, and bit k is set for group k. The bits never overlap, so + acts as OR.
	 * For example, only group 2 gives 1 + 4 = 5. Group k is on while its source runs: 1 recording,
	 * 2 waypoint navigation, 3 route following, 4 heart rate, 5 ANT+, 6 cadence/speed, 7 cycling
	 * power, 8 vario, 9 geocache navigation, 10 AIS, 11 tyre pressure, 12 temperature (the groups of
	 * DashboardModel.DashboardFieldType); 13 to 18 have no fields.
	 */
	public long computeFlags() {
		final AppSettings s = Aplicacion.instance.settings;
		// Bit 12 is set when either tempHumeActive or preLogConnected is true; every other group
		// bit follows one setting.
		return 1L +
				(s.loggingActive ? 1L << 1 : 0L) +
				(s.wptNavActive ? 1L << 2 : 0L) +
				(s.trackingActive ? 1L << 3 : 0L) +
				(s.hrmActive ? 1L << 4 : 0L) +
				(
						s.antActive ? 1L << 5 : 0L
						) +
				(
						s.sensorEnabled ? 1L << 6 : 0L
						) +
				(
						s.serviceActive ? 1L << 7 : 0L
						) +
				(s.varioActive ? 1L << 8 : 0L) +
				((
						s.geocachingActive
						) ? 1L << 9 : 0L) +
				(s.aisActive ? 1L << 10 : 0L) +
				(s.tpmsLoggerActive ? 1L << 11 : 0L) +
				(s.tempHumeActive || s.preLogConnected ? 1L << 12 : 0L) +
				(s.dashGroup13 ? 1L << 13 : 0L) +
				(s.dashGroup14 ? 1L << 14 : 0L) +
				(s.dashGroup15 ? 1L << 15 : 0L) +
				(s.dashGroup16 ? 1L << 16 : 0L) +
				(s.dashGroup17 ? 1L << 17 : 0L) +
				(s.dashGroup18 ? 1L << 18 : 0L);
	}
}
