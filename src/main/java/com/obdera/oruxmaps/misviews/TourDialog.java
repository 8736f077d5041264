/*
 * Shows a multi-page tutorial dialog in which each page is an optional picture above three lines
 * of text, with back, next and cancel buttons. The constructor picks one of two sets of
 * string-array resources, turns the picture names into bitmaps, and shows page zero. The back and
 * next handlers move the shared `actual` index within bounds, then redraw through cambiaContent.
 * All four arrays are read by the same index, so each set must have the same number of entries and
 * at least one.
 */
package com.obdera.oruxmaps.misviews;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.oruxmaps.R;

/**
 * The Class TourDialog.
 */
public class TourDialog extends AlertDialog {
	
	/** The ctx. */
	private Context ctx;
	
	/** The imagen. */
	private ImageView imagen;
	
	/** The tv1. */
	private TextView tv1;
	
	/** The tv2. */
	private TextView tv2;
	
	/** The tv3. */
	private TextView tv3;
	
	/** The actual. */
	private int actual;
	
	/** The texto1. */
	private String[] texto1;
	
	/** The texto2. */
	private String[] texto2;
	
	/** The texto3. */
	private String[] texto3;
	
	/** The imagenes. */
	private Bitmap[] imagenes;
	
	/** The bt_ant. */
	Button bt_ant;
	
	/** The bt_next. */
	Button bt_next;
	
	/**
	 * Instantiates a new tour dialog.
	 * 
	 * @param context the context
	 * @param tipo the tipo
	 * @param salirListener the salir listener
	 */
	public TourDialog(final Context context, int tipo, OnCancelListener salirListener){
		super(context);
		ctx = context;
		LayoutInflater dialog_tutorial = getLayoutInflater();
		View view= dialog_tutorial.inflate(R.layout.tuto_tour, null);
		setView(view);
		setTitle(R.string.tour);
		imagen = (ImageView) view.findViewById(R.id.Iv_imagen);
		tv1 = (TextView) view.findViewById(R.id.Tv_texto1);
		tv2 = (TextView) view.findViewById(R.id.Tv_texto2);
		tv3 = (TextView) view.findViewById(R.id.Tv_texto3);
    	bt_ant = (Button) view.findViewById(R.id.Bt_ant); 
    	bt_ant.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				anterior();				
			}
		});
    	// Cancel only calls cancel(), so any salirListener set below runs on this button as well
    	// as on back-press or an outside touch.
    	Button bt = (Button) view.findViewById(R.id.Bt_cancel); 
    	bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();			
			}
		});
    	if (salirListener!=null) this.setOnCancelListener(salirListener);
    	bt_next = (Button) view.findViewById(R.id.Bt_next); 
    	bt_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				siguiente();
			}
		});
    	String[] res_img;
    	// Only tipo 0 picks the first set; every other value, negative ones included, picks the
    	// second.
    	if (tipo == 0) {
    		res_img = ctx.getResources().getStringArray(R.array.tuto0_img);
    		texto1 = ctx.getResources().getStringArray(R.array.tuto0_tx1);
    		texto2 = ctx.getResources().getStringArray(R.array.tuto0_tx2);
    		texto3 = ctx.getResources().getStringArray(R.array.tuto0_tx3);
    	} else {
    		res_img = ctx.getResources().getStringArray(R.array.tuto1_img);
    		texto1 = ctx.getResources().getStringArray(R.array.tuto1_tx1);
    		texto2 = ctx.getResources().getStringArray(R.array.tuto1_tx2);
    		texto3 = ctx.getResources().getStringArray(R.array.tuto1_tx3);
    	}
    	
    	// Every picture is decoded up front, so paging never touches resources, and a name that
    	// fails to resolve leaves a null slot.
    	imagenes = new Bitmap[res_img.length];
    	for (int i=0;i<imagenes.length;i++) {
    		imagenes[i] = bitmapFromRes(res_img[i]);
    	}
    	cambiaContent();
    	this.setTitle(R.string.tour);

	}
	
	/**
	 * Anterior.
	 */
	private void anterior() {
		if (actual > 0) {
			actual--;
			cambiaContent();
		}
		
	}

	/**
	 * Siguiente.
	 */
	private void siguiente() {
		// The bound comes from texto1 here, while cambiaContent hides the next button using
		// imagenes.length, so the two arrays must stay the same length.
		if (actual < texto1.length - 1) {
			actual++;
			cambiaContent();
		}
	}

	/**
	 * Cambia content.
	 */
	private void cambiaContent() {
		// A null bitmap hides the ImageView entirely instead of keeping an empty frame.
		if (imagenes[actual] != null) {
			imagen.setVisibility(View.VISIBLE);
			imagen.setImageBitmap(imagenes[actual]);
		} else imagen.setVisibility(View.GONE);
    	tv1.setText(texto1[actual].toString());
    	tv2.setText(texto2[actual].toString());
    	tv3.setText(texto3[actual].toString());
    	// The arrow buttons use INVISIBLE, not GONE, so they keep their space and the row does not
    	// shift between pages.
    	if (actual==0) bt_ant.setVisibility(View.INVISIBLE);
    	else bt_ant.setVisibility(View.VISIBLE);
    	if (actual==imagenes.length-1) bt_next.setVisibility(View.INVISIBLE);
    	else bt_next.setVisibility(View.VISIBLE);
		
	}

	/**
	 * Bitmap from res.
	 * 
	 * @param resource the resource
	 * @return the bitmap
	 */
	private Bitmap bitmapFromRes(String resource) {
		// Looks up the drawable id by field name through reflection on R.drawable. An unknown
		// name, or a failed lookup or decode, is swallowed, and null is returned.
		Bitmap res=null;
		try {
			Class<R.drawable> reso=R.drawable.class; 
			int drawableId = reso.getField(resource).getInt(null);
			res = BitmapFactory.decodeResource(ctx.getResources(), drawableId);
		} catch (Exception e) {
		} 
		return res;
	} 
}
