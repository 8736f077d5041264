/*
 * Builds a two-level expandable list from KML folders. Each folder becomes a group node, and its
 * tracks and POI sets become that group's sorted child nodes. The adapter and long-click listener
 * read these arrays and the text color through the static accessors. The constructor resolves the
 * theme's text color and builds the tree before attaching the adapter, so the data is ready when
 * the list first asks for rows.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.util.TypedValue;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map.Entry;

import unnamed.KmlExpandableAdapter;
import unnamed.KmlFolder;
import unnamed.KmlItemLongClickListener;
import unnamed.KmlNodeComparator;
import unnamed.KmlPoi;
import unnamed.KmlTrack;
import unnamed.KmlTreeNode;

public class MyExpandableListViewKml extends ExpandableListView {
	
	
	private ExpandableListAdapter adapter;
	
	/**
	 * Group i in nodes and row i in childNodes describe the same folder, so both arrays must keep
	 * the folder order.
	 */
	private KmlTreeNode[] nodes;
	private KmlTreeNode[][] childNodes;
	private int textColor;
	
	public MyExpandableListViewKml (Context context, ArrayList<KmlFolder> folders){
		super(context);
		adapter = new KmlExpandableAdapter(this);
		TypedValue typedValue = new TypedValue();
		Theme theme = context.getTheme();
		// With resolveRefs true, resourceId holds the color resource that myTextColor points to,
		// which getColor then loads.
		theme.resolveAttribute(R.attr.myTextColor, typedValue, true);
		textColor = context.getResources().getColor(typedValue.resourceId);
		buildTree(folders);
		
		
		ExpandableListView lv = (ExpandableListView) this;
		lv.setAdapter(adapter);
		lv.setOnItemLongClickListener(new KmlItemLongClickListener(this));
	}
	
	public static KmlTreeNode[] getNodes(MyExpandableListViewKml kml) {
		return kml.nodes;
	}
	
	public static KmlTreeNode[][] getChildNodes(MyExpandableListViewKml kml) {
		return kml.childNodes;
	}
	
	public static int getTextColor(MyExpandableListViewKml kml) {
		return kml.textColor;
	}
	
	private void buildTree(ArrayList<KmlFolder> folders) {
		// Both arrays are sized to the folder count, so an empty folder list yields a list with no
		// groups.
		nodes = new KmlTreeNode[folders.size()];
		childNodes = new KmlTreeNode[folders.size()][];
		for(int i=0, nFolder=folders.size(); i<nFolder; i++){
			KmlFolder f = folders.get(i);
			//carpeta
			nodes[i] = new KmlTreeNode(this, null);
			nodes[i].isFolder = true;
			nodes[i].folder = f;	
			nodes[i].name = f.info.name;
			nodes[i].description = f.description;
			//tracks y pois
			childNodes[i] = new KmlTreeNode[f.tracks.size()+f.pois.size()];
			int j=0;
			for (Entry<String, KmlTrack> track: f.tracks.entrySet()){
				KmlTreeNode ktn = new KmlTreeNode(this, null);
				ktn.name = track.getKey();
				KmlTrack kt = track.getValue();
				ktn.description = kt.description;
				ktn.track = kt;
				childNodes[i][j] = ktn;
				j++;
			}
			for (Entry<String, KmlPoi> poi: f.pois.entrySet()){
				KmlTreeNode ktn = new KmlTreeNode(this, null);
				// POI children get a "POIs " prefix before the map key, and that prefixed name is
				// what the list shows and sorts.
				ktn.name = "POIs " + poi.getKey();
				KmlPoi kp = poi.getValue();
				ktn.description = kp.description;
				ktn.poi = kp;
				childNodes[i][j] = ktn;
				j++;
			}
			// Sorting runs after both loops, so the final child order depends on the comparator,
			// not on map iteration order.
			Arrays.sort(childNodes[i], new KmlNodeComparator(this));
		}
		
	}
}
