package com.obdera.oruxmaps.geoloc;

/**
 * A layer translator for a map calibrated by its four corners: the corners are projected with the
 * map's projection (mercatorProj, set by the subclass) and an affine transform, fitted by least
 * squares, takes projected coordinates to pixels.
 */
public abstract class TranslatorImpl implements Translator {
	protected Projection mercatorProj;
	// pixel = a[0] + a[1]*E + a[2]*N ; b likewise for y
	private final double[] a = new double[3], b = new double[3];
	private double det;
	private final double[] tmp = new double[2];

	protected TranslatorImpl() {
	}

	protected void init(Rectangle2D mapa, LatLonPoint coordTL, LatLonPoint coordTR, LatLonPoint coordBR,
			LatLonPoint coordBL) {
		LatLonPoint[] geo = { coordTL, coordTR, coordBR, coordBL };
		double[][] pix = { { mapa.x, mapa.y }, { mapa.x + mapa.width, mapa.y },
				{ mapa.x + mapa.width, mapa.y + mapa.height }, { mapa.x, mapa.y + mapa.height } };
		double[][] m = new double[3][3];
		double[] vx = new double[3], vy = new double[3];
		double[] p = new double[2];
		for (int i = 0; i < 4; i++) {
			mercatorProj.latLonToProj(geo[i].lat, geo[i].lon, p);
			double[] r = { 1, p[0], p[1] };
			for (int j = 0; j < 3; j++) {
				for (int k = 0; k < 3; k++)
					m[j][k] += r[j] * r[k];
				vx[j] += r[j] * pix[i][0];
				vy[j] += r[j] * pix[i][1];
			}
		}
		solve(m, vx, a);
		solve(m, vy, b);
		det = a[1] * b[2] - a[2] * b[1];
	}

	private static void solve(double[][] m, double[] v, double[] out) {
		double d = det3(m[0][0], m[0][1], m[0][2], m[1][0], m[1][1], m[1][2], m[2][0], m[2][1], m[2][2]);
		for (int c = 0; c < 3; c++) {
			double[][] mc = { m[0].clone(), m[1].clone(), m[2].clone() };
			for (int r = 0; r < 3; r++)
				mc[r][c] = v[r];
			out[c] = det3(mc[0][0], mc[0][1], mc[0][2], mc[1][0], mc[1][1], mc[1][2], mc[2][0], mc[2][1], mc[2][2]) / d;
		}
	}

	private static double det3(double a, double b, double c, double d, double e, double f, double g, double h,
			double i) {
		return a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g);
	}

	public synchronized void LatLonToXY(double lat, double lon, int[] xy) {
		mercatorProj.latLonToProj(lat, lon, tmp);
		xy[0] = (int) Math.round(a[0] + a[1] * tmp[0] + a[2] * tmp[1]);
		xy[1] = (int) Math.round(b[0] + b[1] * tmp[0] + b[2] * tmp[1]);
	}

	public synchronized void XYToLatLon(int x, int y, double[] latlon) {
		double px = x - a[0], py = y - b[0];
		double e = (px * b[2] - py * a[2]) / det;
		double n = (a[1] * py - b[1] * px) / det;
		mercatorProj.projToLatLon(e, n, latlon);
	}

	public void LatLonToGrid(double lat, double lon, double[] xy) {
		mercatorProj.latLonToProj(lat, lon, xy);
	}
}
