/*
 * Builds tile URL generators (Op) from a URL template. The template's {$x}, {$y}, {$z}, {$q} and
 * {$s} placeholders receive the tile column, row and zoom, a quadkey and a server name. getOp
 * checks which placeholders appear and picks a plain replacer. When numeric operation codes are
 * given it picks Opcomplex instead, which routes each placeholder value through an Operator.
 * getWmsop builds a bounding-box formatter for WMS maps from a MapaRaiz's layers. Ops that rotate
 * servers keep a counter per instance, so successive getUrl calls cycle through the server list.
 */
package com.obdera.oruxmaps.mapas;

import com.obdera.oruxmaps.geoloc.Translator;

import java.util.Formatter;
import java.util.Locale;

public class OpsManager {
	/**
	 * Quadkey digit for each quadrant, indexed by (y bit << 1) | x bit.
	 */
	private final static char[] CHAR = { '0', '1', '2', '3' };
	public static final String X = "{$x}";
	public static final String Y = "{$y}";
	public static final String Z = "{$z}";
	public static final String Q = "{$q}";
	public static final String S = "{$s}";
	/**
	 * Replaced with the default locale string inside getOp before any Op is built, so no Op class
	 * handles it.
	 */
	public static final String LOC = "{$l}";

	/**
	 * UTM projections need the bounding box converted to grid coordinates, so they get OpWmsUtm;
	 * every other projection string gets OpWms.
	 */
	public static Op getWmsop(MapaRaiz mr) {
		if (mr.projection.startsWith("UTM"))
			return new OpWmsUtm(mr);
		return new OpWms(mr);
	}

	public static Op getOp(String url, String[] ops, String servers) {
		// Placeholder detection runs on the template before {$l} is substituted.
		boolean xyz = url.contains(X) || url.contains(Y) || url.contains(Z);
		boolean hasQuad = url.contains(Q);
		boolean hasServers = url.contains(S);
		String locale = Locale.getDefault().toString();
		url = url.replace(LOC, locale);

		// Each entry's position in ops picks the Opcomplex slot it fills: 0 x, 1 y, 2 z, 3
		// quadkey, 4 server. Its value picks the Operator: 0 flip y, 1 increment, 2 quadkey split,
		// 3 server by tile. Empty, null or non-numeric entries, and codes other than 0 to 3, leave
		// the slot null so the plain value is used. Example: {"", "0"} makes {$y} the flipped row.
		Operator[] operations = null;
		if (ops != null) {
			operations = new Operator[5];
			int cont = 0;
			for (String o:ops) {
				cont++;
				if (o != null && o.length() > 0) {
					int c = -1;
					try {
						c = Integer.parseInt(o);
					} catch (Exception e) {
						continue;
					}
					switch (c) {
					case 0:
						operations[cont-1] = new OperatorFlipY();
						break;
					case 1:
						operations[cont-1] = new OperatorIncrement();
						break;
					case 2:
						operations[cont-1] = new OperatorQuadSplit();
						break;
					case 3:
						operations[cont-1] = new OperatorServer();
						break;
					}
				}
			}
		}
		Op op;
		// Any non-null ops array selects Opcomplex, even if every slot stayed null. A null servers
		// string becomes a single empty server name.
		if (ops != null) {
			if (servers == null)
				servers = "";
			op = new Opcomplex(url, servers.split(","), operations);
		} else if (hasServers) {
			if (servers == null)
				servers = "";
			if (xyz) {
				if (hasQuad) op = new Opxyzqs(url, servers.split(","));
				else op = new Opxyzs(url, servers.split(","));
			} else op = new Opqs(url, servers.split(","));
		} else if (xyz) {
			if (hasQuad) op = new Opxyzq(url);
			else op = new Opxyz(url);
		} else op = new Opq(url);
		return op;
	}
	
	// Just with Quadkey
	private static class Opq implements Op {
		private String url;

		public Opq(String url) {
			this.url = url;
		}

		@Override
		public String getUrl(int x, int y, int z) {
			// Only {$q} is replaced; any other placeholder stays literal.
			return url.replace(Q, quad(x, y, z));
		}

	}

	// Just with Quadkey and servers
	private static class Opqs extends Opq {
		private String[] servers;
		private int serv = 0;

		public Opqs(String url, String[] servers) {
			super(url);
			this.servers = servers;
		}

		@Override
		public String getUrl(int x, int y, int z) {
			// The counter is incremented before indexing, so with three servers the order is 1, 2,
			// 0, 1, and so on; with one server it is always 0.
			serv = ++serv % servers.length;
			return super.getUrl(x, y, z).replace(S, servers[serv]);
		}
	}

	// Just with xyz
	private static class Opxyz implements Op {
		private String url;

		public Opxyz(String url) {
			this.url = url;
		}

		@Override
		public String getUrl(int x, int y, int z) {
			String res = url.replace(X, String.valueOf(x));
			res = res.replace(Y, String.valueOf(y));
			return res.replace(Z, String.valueOf(z));
		}
	}

	// with xyz and quad
	private static class Opxyzq extends Opxyz {
		public Opxyzq(String url) {
			super(url);
		}

		@Override
		public String getUrl(int x, int y, int z) {
			return super.getUrl(x, y, z).replace(Q, quad(x, y, z));
		}
	}

	// with xyz and servers
	private static class Opxyzs extends Opxyz {
		private String[] servers;
		private int serv = 0;

		public Opxyzs(String url, String[] servers) {
			super(url);
			this.servers = servers;
		}

		@Override
		public String getUrl(int x, int y, int z) {
			// Same rotation as Opqs, applied after x, y and z are substituted.
			serv = ++serv % servers.length;
			return super.getUrl(x, y, z).replace(S, servers[serv]);
		}
	}

	// with xyz, quad and servers
	private static class Opxyzqs extends Opxyzs {
		public Opxyzqs(String url, String[] servers) {
			super(url, servers);
		}

		@Override
		public String getUrl(int x, int y, int z) {
			return super.getUrl(x, y, z).replace(Q, quad(x, y, z));
		}
	}

	// wms projection
	public static class OpWms implements Op {
		private MapaRaiz mr;
		protected Formatter f = new Formatter();

		public OpWms(MapaRaiz mr) {
			this.mr = mr;
		}

		@Override
		public String getUrl(int x, int y, int z) {
			Translator t;
			double[] p1 = new double[2];
			double[] p2 = new double[2];
			// Picks the layer by offsetting z with the first layer's level, which assumes
			// capasMapa holds consecutive levels starting at capasMapa[0].nivelCapa. For example,
			// first level 10 and z 12 reads capasMapa[2].
			t = mr.capasMapa[z - mr.capasMapa[0].nivelCapa].traductor;
			// Tile corners at 256 pixels per tile. The top-left pixel of tile (x, y) goes into p1
			// and the pixel one tile further right and down goes into p2; the format call then
			// uses p1[1], p2[0], p2[1], p1[0] in that order.
			t.XYToLatLon(x * 256, y * 256, p1);
			t.XYToLatLon(x * 256 + 256, y * 256 + 256, p2);
			String ss;
			try {
				// dirMap is a Formatter pattern taking four doubles, and Locale.ENGLISH keeps the
				// decimal separator a dot. The Formatter's StringBuilder is cleared after each use
				// so one tile's output does not prefix the next. A format error yields an empty
				// URL.
				ss = f.format(Locale.ENGLISH, mr.dirMap, p1[1], p2[0], p2[1], p1[0]).toString();
				((StringBuilder)f.out()).setLength(0);
			} catch (Exception e) {
				return "";
			}
			// Spaces in the formatted URL are percent-encoded.
			ss = ss.replace(" ", "%20");
			return ss;
		}
	}

	// wms projection UTM
	public static class OpWmsUtm implements Op {
		private MapaRaiz mr;
		protected Formatter f = new Formatter();

		public OpWmsUtm(MapaRaiz mr) {
			this.mr = mr;
		}

		@Override
		public String getUrl(int x, int y, int z) {
			Translator t;
			double[] p1 = new double[2];
			double[] p2 = new double[2];
			t = mr.capasMapa[z - mr.capasMapa[0].nivelCapa].traductor;
			t.XYToLatLon(x * 256, y * 256, p1);
			t.XYToLatLon(x * 256 + 256, y * 256 + 256, p2);
			// Both corners are converted in place to grid coordinates, and the pattern then
			// receives p1[0], p2[1], p2[0], p1[1].
			t.LatLonToGrid(p1[0], p1[1], p1);
			t.LatLonToGrid(p2[0], p2[1], p2);
			String ss;
			try {
				ss = f.format(Locale.ENGLISH, mr.dirMap, p1[0], p2[1], p2[0], p1[1]).toString();
				((StringBuilder)f.out()).setLength(0);
			} catch (Exception e) {
				return "";
			}
			ss = ss.replace(" ", "%20");
			return ss;

		}
	}

	// With kind complex calc
	private static class Opcomplex implements Op {
		private String url;
		private String[] servers;
		private int serv = 0;
		private Operator[] ops;

		public Opcomplex(String url, String[] servers, Operator[] ops) {
			this.url = url;
			this.servers = servers;
			this.ops = ops;
		}

		@Override
		public String getUrl(int x, int y, int z) {
			// Defaults are the raw values; each non-null Operator slot overrides one of them.
			String xx = String.valueOf(x), yy = String.valueOf(y), zz = String.valueOf(z), ss = "";
			String qq = quad(x, y, z);

			if (ops[0] != null)
				xx = ops[0].opera(x, y, z);
			if (ops[1] != null)
				yy = ops[1].opera(x, y, z);
			if (ops[2] != null)
				zz = ops[2].opera(x, y, z);
			// Slot 3 receives the computed quadkey, and slot 4 sees the quadkey as slot 3 may have
			// changed it.
			if (ops[3] != null)
				qq = ops[3].opera(x, y, z, qq);
			if (ops[4] != null)
				ss = ops[4].opera(x, y, z, qq, servers);
			else if (servers != null && servers.length > 0)
				ss = servers[++serv % servers.length];
			return url.replace("{$x}", xx).replace("{$y}", yy).replace("{$z}", zz).replace("{$q}", qq).replace("{$s}", ss);
		}

	}

	private static class OperatorIncrement implements Operator {
		@Override
		public String opera(Object... params) {
			// Returns zoom (the third argument) plus one, whichever slot it fills.
			return String.valueOf((Integer) params[2] + 1);
		}
	}

	private static class OperatorFlipY implements Operator {
		@Override
		public String opera(Object... params) {
			// Counts the row from the opposite edge as (2^z - 1) - y; for example, z 3 and y 2
			// give 5.
			return String.valueOf(((1 << (Integer) params[2]) - 1) - (Integer) params[1]);
		}
	}

	private static class OperatorServer implements Operator {
		@Override
		public String opera(Object... params) {
			// Picks a server by (x + y) modulo the list size, so a given tile maps to the same
			// server; for example, x 3 and y 4 with 3 servers give index 1.
			return ((String[]) params[4])[((Integer) params[0] + (Integer) params[1])
					% ((String[]) params[4]).length];
		}
	}

	private static class OperatorQuadSplit implements Operator {
		@Override
		public String opera(Object... params) {
			String quadkey;
			quadkey = (String) params[3];
			// Inserts a slash after the 6th and the 12th digit, so 01230123012301 becomes
			// 012301/230123/01. Keys of 6 or fewer digits are returned unchanged.
			if (quadkey.length() > 12)
				quadkey = quadkey.substring(0, 6) + "/" + quadkey.substring(6, 12) + "/" + quadkey.substring(12);
			else if (quadkey.length() > 6)
				quadkey = quadkey.substring(0, 6) + "/" + quadkey.substring(6);
			return quadkey;

		}
	}

	/**
	 * Builds a quadkey of z digits, filling from the last digit (lowest bit) to the first. For
	 * example, x 3, y 5, z 3 gives "213", and z 0 gives an empty string.
	 */
	private static String quad(int x, int y, int z) {
		char[] tileNum = new char[z];
		int num;
		for (int i = z - 1; i >= 0; i--) {
			num = ((y % 2) << 1) | (x % 2);
			tileNum[i] = CHAR[num];
			x >>= 1;
			y >>= 1;
		}
		return new String(tileNum);
	}

	public interface Op {
		public String getUrl(int x, int y, int z);
	}

	private interface Operator {
		public String opera(Object... params);
	}
}
