package com.obdera.oruxmaps.misviews;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obdera.oruxmaps.misviews.interfaces.Pintable;

/**
 * The Class PrecisionView.
 */
public class PrecisionView implements Pintable {

	/** The x. */
	private int x;

	/** The y. */
	private int y;

	/** The pix. */
	private float pix;

	/** The border paint. */
	private final Paint borderPaint = new Paint();

	/** The margin paint. */
	private final Paint marginPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** The zoom. */
	private float zoom = 1f;

	/** The pintate. */
	private boolean pintate = true;

	/**
	 * Instantiates a new precision view.
	 */
	public PrecisionView() {
		super();
		init();
	}

	/**
	 * Inits the paints.
	 */
	private void init() {
		// Fill and outline share one colour, but the outline has twice the alpha (80 vs 40) so the
		// edge shows against the translucent disc.
		borderPaint.setARGB(40, 44, 88, 104);
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.FILL);
		marginPaint.setARGB(80, 44, 88, 104);
		marginPaint.setAntiAlias(true);
		marginPaint.setStyle(Paint.Style.STROKE);
		marginPaint.setStrokeWidth(2.0f);
	}

	/**
	 * Sets the precision.
	 * 
	 * @param pix
	 *            the pix
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 */
	public void setPrecision(float pix, int x, int y) {
		this.pix = pix;
		this.x = x;
		this.y = y;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.obdera.oruxmaps.misviews.interfaces.Pintable#pintate(android.graphics.Canvas, int, float, float)
	 */
	@Override
	public void pintate(Canvas canvas, int capa, float x0, float y0) {
		if (!pintate)
			return;
		// Only layer 1 draws the circle; every other layer leaves it out.
		if (capa == 1) {
			// Centre is the point's offset from the origin (x0, y0) scaled by zoom, e.g. x=150,
			// x0=100, zoom 2 gives 100. The radius pix is not scaled. The fill is drawn first so
			// the outline sits on top.
			canvas.drawCircle((x - x0) * zoom, (y - y0) * zoom, pix, borderPaint);
			canvas.drawCircle((x - x0) * zoom, (y - y0) * zoom, pix, marginPaint);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.obdera.oruxmaps.misviews.interfaces.Pintable#setNivelZoom(float)
	 */
	@Override
	public void setNivelZoom(float zoom) {
		this.zoom = zoom;
	}

	/**
	 * Checks if is pintate.
	 * 
	 * @return true, if is pintate
	 */
	@Override
	public boolean isPintate() {
		return pintate;
	}

	/**
	 * Sets the pintate.
	 * 
	 * @param pintate
	 *            the new pintate
	 */
	@Override
	public void setPintate(boolean pintate) {
		this.pintate = pintate;
	}

}
