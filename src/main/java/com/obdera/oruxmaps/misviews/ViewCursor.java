package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.AppStatus;

import java.io.File;
import java.io.FilenameFilter;

/**
 * The Class ViewCursor.
 */
public class ViewCursor extends ImageView {

	/** The context. */
	private Context context;

	/** The y. */
	private int y;

	/** The x. */
	private int x;

	/** The compass mode. */
	private boolean compassMode;

	/** The direccion. */
	private float direccion;

	/** The actual. */
	private Bitmap actual;

	/**
	 * Instantiates a new view cursor.
	 * 
	 * @param context
	 *            the ctx
	 * @param attrs
	 *            the attrs
	 * @param defStyle
	 *            the def style
	 */
	public ViewCursor(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);

	}

	/**
	 * Instantiates a new view cursor.
	 * 
	 * @param context
	 *            the ctx
	 */
	public ViewCursor(Context context) {
		super(context);
		init(context);

	}

	/**
	 * Instantiates a new view cursor.
	 * 
	 * @param context
	 *            the ctx
	 * @param attrs
	 *            the attrs
	 */
	public ViewCursor(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	/**
	 * Inits the view with the default cursor.
	 * 
	 * @param ctx
	 *            the ctx
	 */
	private void init(Context ctx) {
		context = ctx;
		actual = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.centro_view);
		setImageBitmap(actual);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onSizeChanged(int, int, int, int)
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The centre is kept for the rotation pivot in onDraw.
		x = w / 2;
		y = h / 2;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (compassMode == true) {
			canvas.save();
			// The canvas turns against the heading around the view centre, then is restored so
			// later drawing is unrotated.
			canvas.rotate(-direccion, x, y);
			canvas.drawBitmap(actual, 0, 0, null);
			canvas.restore();

		} else {
			canvas.drawBitmap(actual, 0, 0, null);
		}

	}

	/**
	 * Sets the compass mode.
	 * 
	 * @param coef
	 *            the cursor option
	 */
	public void setCompassMode(int coef) {
		// 0 is the default cursor without rotation. 1 to 3 are built-in arrows that rotate. 4
		// hides the view. Higher values pick a custom PNG that rotates. No branch makes the view
		// visible again.
		if (coef == 0) {
			compassMode = false;
			actual = BitmapFactory.decodeResource(context.getResources(), R.drawable.centro_view);
		} else if (coef == 3) {
			compassMode = true;
			actual = BitmapFactory.decodeResource(context.getResources(), R.drawable.flechar);
		} else if (coef == 2) {
			compassMode = true;
			actual = BitmapFactory.decodeResource(context.getResources(), R.drawable.flechab);
		} else if (coef == 1) {
			compassMode = true;
			actual = BitmapFactory.decodeResource(context.getResources(), R.drawable.flecha);
		} else if (coef == 4) {
			compassMode = false;
			setVisibility(View.GONE);
		} else {
			compassMode = true;
			String ruta = getCursor(coef);
			if (ruta != null) {
				File f = new File(ruta);
				if (f.exists()) {
					actual = BitmapFactory.decodeFile(f.getAbsolutePath());
					// A file that cannot be decoded leaves actual null and hides the view.
					if (actual == null)
						setVisibility(View.GONE);
				} else setVisibility(View.GONE);
			} else setVisibility(View.GONE);
		}
		setImageBitmap(actual);
	}

	/**
	 * Sets the direccion.
	 * 
	 * @param direccion
	 *            the new direccion
	 */
	public void setDireccion(float direccion) {
		this.direccion = direccion;
	}

	/**
	 * Gets the cursor.
	 * 
	 * @param posicion
	 *            the posicion
	 * @return the cursor
	 */
	private String getCursor(int posicion) {
		String ret = null;
		File f = new File(AppStatus.getInstance().customCursor);
		String[] files = (String[]) null;
		// Built-in cursors take positions 0 .. otras-1, and custom PNGs follow. Position p maps to
		// files[p - otras], e.g. otras 5 and p 6 give files[1]. This matches getOpciones only
		// while the directory listing keeps the same order.
		int otras = getResources().getStringArray(R.array.entries_list_cursor_entr).length;
		if (f.exists() && f.isDirectory()) {
			files = f.list(new FilenameFilter() {

				public boolean accept(File dir, String filename) {
					return filename.toLowerCase().endsWith("png");
				}
			});
		}
		if (files != null) {
			if (files.length + otras > posicion) ret = f.getAbsolutePath() + File.separator
					+ files[posicion - otras];
		}
		return ret;
	}

	/**
	 * Gets the opciones.
	 * 
	 * @return the opciones
	 */
	public static String[] getOpciones() {
		AppStatus st = AppStatus.getInstance();
		File f = new File(st.customCursor);
		String[] files = (String[]) null;
		String[] opciones = st.getResources().getStringArray(R.array.entries_list_cursor_entr);
		if (f.exists() && f.isDirectory()) {
			files = f.list(new FilenameFilter() {

				public boolean accept(File dir, String filename) {
					return filename.toLowerCase().endsWith("png");
				}
			});
		}
		if (files != null) {
			// Built-in names come first, then PNG names with the last four characters cut, e.g.
			// "arrow.png" becomes "arrow". This order gives the index that setCompassMode
			// receives.
			String[] temp = new String[files.length + opciones.length];
			int cont = 0;
			for (String s : opciones) {
				temp[cont] = s;
				cont++;
			}
			for (String s : files) {
				temp[cont] = s.substring(0, s.length() - 4);
				cont++;
			}
			opciones = temp;
			return opciones;
		} else return opciones;

	}
	
	public static String[] buildEntries(int num){
		// Builds "0" .. num-1, e.g. num 3 gives {"0","1","2"}.
		String[] res = new String[num];
		for (int i=0; i<res.length;i++){
			res[i]=String.valueOf(i);
		}
		return res;
	}

}
