/*
 * Shared number and date formatters used for padding counters and building time stamps.
 */
package com.obdera.oruxmaps.utilidades;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class StringUtilities {
	/**
	 * Keeps at most two decimals and drops trailing zeros, so 2.50 gives 2.5; formatter00 pads 7
	 * to 07.
	 */
	public static final DecimalFormat df2 = new DecimalFormat("#.##");
	public static final DecimalFormat df1 = new DecimalFormat("#.#");
	public final static DecimalFormat formatter00 = new DecimalFormat("00");
	public final static DecimalFormat formatter000 = new DecimalFormat("000");
	public final static DecimalFormat formatter00000 = new DecimalFormat("00000");
	public final static SimpleDateFormat fecha_hora = new SimpleDateFormat("yyyyMMdd'_'HHmm");
	public final static SimpleDateFormat hora = new SimpleDateFormat("HH:mm:ss");
	
}
