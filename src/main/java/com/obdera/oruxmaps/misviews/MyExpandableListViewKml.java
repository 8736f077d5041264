/*
 * Shows overlay tracks as a two-level expandable list: each TrackEntry becomes a group row, and
 * its path groups and waypoint groups become child rows sorted case-insensitively by label. The
 * constructor resolves the theme text colour and fills the parallel arrays items and childItems
 * through populate before attaching KmlAdapter, which reads those arrays for every count and row.
 * A long press flips a row's checked flag and the visible flags of the overlay objects behind it,
 * and draws unchecked rows in red. Group rows also carry two check boxes that add the track to, or
 * remove it from, the OverlayLayerService excluded and geo-track lists.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import unnamed.OverlayLayerService;
import unnamed.OverlayLayerService.OverlayPath;
import unnamed.OverlayLayerService.PathGroup;
import unnamed.OverlayLayerService.TrackEntry;
import unnamed.OverlayLayerService.WaypointGroup;
import unnamed.Track;

public class MyExpandableListViewKml extends ExpandableListView {
    /**
     * items holds one group entry per TrackEntry, and childItems[i] holds the children of
     * items[i], so both arrays share the group index.
     */
    public KmlItem[] items;
    public KmlItem[][] childItems;
    /**
     * Colour for checked rows; unchecked rows are always drawn red instead.
     */
    public final int textColor;

    public MyExpandableListViewKml(Context context, ArrayList<TrackEntry> trackCursor) {
        super(context);
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.myTextColor, typedValue, true);
        // Because resolveAttribute was asked to resolve references, resourceId names the colour
        // resource that the attribute points to.
        textColor = context.getResources().getColor(typedValue.resourceId);
        // Passing null removes the built-in expand indicator, since group rows draw their own
        // arrow in getGroupView.
        setGroupIndicator(null);

        // populate has to run before setAdapter, because the adapter takes its group and child
        // counts from the arrays it fills.
        populate(trackCursor);

        setAdapter(new KmlAdapter());
        setOnItemLongClickListener(this::onItemLongClick);
    }

    /**
     * The view tag is the KmlItem set by getGroupView or getChildView. A group flips its
     * TrackEntry visible flag. A child sets its path group and every path in it, or its waypoint
     * group, to the new checked value. Returning true consumes the long click so no normal click
     * follows.
     */
    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        KmlItem item = (KmlItem) view.getTag();
        item.checked = !item.checked;
        // populate starts checked equal to kml.visible, so flipping both keeps them equal.
        if (item.isGroup) item.kml.visible = !item.kml.visible;
        else {
            if (item.kmlItem != null) {
                item.kmlItem.visible = item.checked;
                for (OverlayPath p : item.kmlItem.paths)
                    p.visible = item.checked;
            }
            if (item.poi != null)
                item.poi.visible = item.checked;
        }
        TextView tv;
        // Child rows are bare TextViews, while group rows are inflated layouts whose label has the
        // id tv.
        if (view instanceof TextView) {
            tv = (TextView) view;
        } else {
            tv = (TextView) view.findViewById(R.id.tv);
        }
        if (!item.checked) {
            tv.setTextColor(Color.RED);
        } else {
            tv.setTextColor(textColor);
        }
        return true;
    }

    /**
     * Rebuilds both arrays from tl, replacing earlier contents, so an empty list gives zero
     * groups. Each child array is sized pathGroups plus waypointGroups and filled with path groups
     * first, then waypoint groups, before sorting. For example, a track with 2 path groups and 1
     * waypoint group gets 3 children.
     */
    public final void populate(ArrayList<TrackEntry> tl) {
        items = new KmlItem[tl.size()];
        childItems = new KmlItem[items.length][];
        int i = 0;
        for (TrackEntry kml : tl) {
            items[i] = new KmlItem();
            items[i].isGroup = true;
            items[i].kml = kml;
            items[i].text = kml.track.name;
            // Initial checked states come from the current visible flags, so rows open matching
            // what is shown.
            items[i].checked = kml.visible;
            items[i].track = kml.track;
            childItems[i] = new KmlItem[kml.pathGroups.size() + kml.waypointGroups.size()];
            int j = 0;
            for (PathGroup pathGroup : kml.pathGroups) {
                childItems[i][j] = new KmlItem();
                childItems[i][j].text = pathGroup.name;
                childItems[i][j].checked = pathGroup.visible;
                childItems[i][j].kmlItem = pathGroup;
                j++;
            }
            for (WaypointGroup waypointGroup : kml.waypointGroups) {
                childItems[i][j] = new KmlItem();
                // The "POIs " prefix is part of the sort key, so waypoint groups sort among path
                // groups by that prefixed text.
                childItems[i][j].text = "POIs " + waypointGroup.name;
                childItems[i][j].checked = waypointGroup.visible;
                childItems[i][j].poi = waypointGroup;
                j++;
            }
            // Sorting happens only within one group's children. Example: "beta", "Alpha" and "POIs
            // x" lowercase to "beta", "alpha" and "pois x", giving the order Alpha, beta, POIs x.
            Arrays.sort(childItems[i], (a, b) -> compareItems(a, b));
            i++;
        }
    }


    /**
     * Class for kml item
     */
    public class KmlItem {
        /**
         * Row label, also the sort key and the only field that equals compares.
         */
        public String text;
        public boolean checked;
        /**
         * Group rows set kml and track, and child rows set one of kmlItem (path group) or poi
         * (waypoint group).
         */
        public boolean isGroup;
        public TrackEntry kml;
        public PathGroup kmlItem;
        public WaypointGroup poi;
        public Track track;

        /**
         * Casts without a type check, so a non-KmlItem argument throws ClassCastException, and two
         * rows with the same label compare equal.
         */
        @Override
        public boolean equals(Object o) {
            return text.equals(((KmlItem) o).text);
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public class KmlAdapter extends BaseExpandableListAdapter {
        /**
         * Scales the pixel paddings of child rows; at density 2 the 36-unit left indent becomes 72
         * px.
         */
        public final float density = Aplicacion.instance.settings.screenDensity;

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childItems[groupPosition][childPosition];
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The child id is the index within its group, and the group id in getGroupId is the
            // group index.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            AbsListView.LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView textView = new TextView(MyExpandableListViewKml.this.getContext());
            textView.setLayoutParams(lp);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            textView.setPadding((int) (36 * density), (int) (6 * density), 0, (int) (6 * density));
            KmlItem item = (KmlItem) getChild(groupPosition, childPosition);
            textView.setTag(item);
            textView.setText(item.text);
            if (!item.checked) {
                textView.setTextColor(Color.RED);
            } else {
                textView.setTextColor(textColor);
            }
            return textView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return childItems[groupPosition].length;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return items[groupPosition];
        }

        @Override
        public int getGroupCount() {
            return items.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final OverlayLayerService overlayLayerService = OverlayLayerService.getInstance();
            final KmlItem item = (KmlItem) getGroup(groupPosition);

            final View ll = createGroupView();
            ll.setTag(item);

            TextView tv = (TextView) ll.findViewById(R.id.tv);

            final ImageView ivArrow = (ImageView) ll.findViewById(R.id.iv_arrow);

            if (isExpanded)
                ivArrow.setImageResource(Aplicacion.instance.settings.darkTheme ? R.drawable.botones_openx : R.drawable.botones_open);
            else
                ivArrow.setImageResource(Aplicacion.instance.settings.darkTheme ? R.drawable.botones_closedx : R.drawable.botones_closed);

            final CheckedTextView excluir = (CheckedTextView) ll.findViewById(R.id.ctv_excl);
            CheckedTextView geofinc = (CheckedTextView) ll.findViewById(R.id.ctv_geof);

            excluir.setTag(item);

            geofinc.setTag(item);

            // The handlers ignore v and read the item from the captured box's own tag.
            excluir.setOnClickListener((v -> onExclChecked(excluir, overlayLayerService, v)));

            geofinc.setOnClickListener((v -> onGeofChecked(geofinc, overlayLayerService, v)));

            // Check state is read back from the service on each bind, so it stays correct after
            // rows are rebuilt.
            if (overlayLayerService.isExcluded(item.track)) {
                excluir.setCheckMarkDrawable(R.drawable.btn_check_on);
                excluir.setChecked(true);
            } else {
                excluir.setCheckMarkDrawable(R.drawable.btn_check_off);
                excluir.setChecked(false);
            }
            if (overlayLayerService.isGeoExcluded(item.track)) {
                geofinc.setCheckMarkDrawable(R.drawable.btn_check_on);
                geofinc.setChecked(true);
            } else {
                geofinc.setCheckMarkDrawable(R.drawable.btn_check_off);
                geofinc.setChecked(false);
            }

            // bottom row is only shown when the track has a polygon segment
            Track track = item.track;
            View llBot = ll.findViewById(R.id.ll_bot);
            // A track with no segments keeps the row hidden, and the loop stops at the first
            // polygon segment it finds.
            llBot.setVisibility(View.GONE);
            for (Track.Segment seg : track.getSegments()) {
                if (seg.polygon) {
                    llBot.setVisibility(View.VISIBLE);
                    break;
                }
            }

            tv.setTag(item);
            tv.setText(item.text);
            if (!item.checked) {
                tv.setTextColor(Color.RED);
            } else {
                tv.setTextColor(textColor);
            }
            return ll;
        }

        /**
         * Inflating with a null parent means the layout root's XML layout parameters are not
         * applied here.
         */
        public View createGroupView() {
            return View.inflate(MyExpandableListViewKml.this.getContext(), R.layout.expandable_item, null);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true lets child rows receive clicks and selection.
            return true;
        }

        /**
         * Flips the box first and then acts on the new state: checked adds the tagged item's track
         * to the service's excluded tracks and shows btn_check_on, unchecked removes it and shows
         * btn_check_off. The view argument is not read.
         */
        public static void onExclChecked(CheckedTextView ctv, OverlayLayerService oService, View view) {
            ctv.setChecked(!ctv.isChecked());
            if (ctv.isChecked()) {
                oService.addExcluded(((KmlItem) ctv.getTag()).track);
                ctv.setCheckMarkDrawable(R.drawable.btn_check_on);
            } else {
                oService.removeExcluded(((KmlItem) ctv.getTag()).track);
                ctv.setCheckMarkDrawable(R.drawable.btn_check_off);
            }
        }

        /**
         * Same pattern as onExclChecked, but it calls the service's add and remove methods for geo
         * tracks.
         */
        public static void onGeofChecked(CheckedTextView ctv, OverlayLayerService oService, View view) {
            ctv.setChecked(!ctv.isChecked());
            if (ctv.isChecked()) {
                oService.addGeoTrack(((KmlItem) ctv.getTag()).track);
                ctv.setCheckMarkDrawable(R.drawable.btn_check_on);
            } else {
                oService.removeGeoTrack(((KmlItem) ctv.getTag()).track);
                ctv.setCheckMarkDrawable(R.drawable.btn_check_off);
            }
        }
    }

    /**
     * Compares labels lowercased in the default locale, so "Alpha" sorts before "beta"; a null
     * text throws.
     */
    public static int compareItems(KmlItem a, KmlItem b) {
        return a.text.toLowerCase(Locale.getDefault()).compareTo(b.text.toLowerCase(Locale.getDefault()));
    }
}
