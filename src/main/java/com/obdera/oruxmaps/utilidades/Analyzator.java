/*
 * Builds graph series and summary figures from track points and heart-rate logs, and draws series
 * into a bitmap. Each calcula method returns a Wrapper of parallel x/y arrays with running minimum
 * and maximum. graficaAlt takes lists of such arrays as segments and joins them end to end along
 * x. The static Paint objects are shared by all callers, and graficaAlt changes their colours on
 * every call. analizaRoute reduces a point list to an eleven-slot array of distance, speed, climb
 * and time figures.
 */
package com.obdera.oruxmaps.utilidades;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;

import com.obdera.oruxmaps.mapas.HeartLogger;
import com.obdera.oruxmaps.mapas.PuntoTrack;

import java.util.ArrayList;
import java.util.List;

public class Analyzator {
	/**
	 * These paints are static and shared; the static block and every constructor call run init,
	 * which resets their base stroke settings.
	 */
	private static Paint borderPaint = new Paint();
	public static Paint line = new Paint();
	public static Paint textLine = new Paint();
	
	static {
		init();
	}
	
	public Analyzator() {
		init();
	}

	private static void init() {
		borderPaint.setARGB(255, 255, 255, 255);
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		
		borderPaint.setStrokeWidth(2);
		
		line.setStyle(Paint.Style.STROKE);
		line.setStrokeWidth(2);
		line.setAntiAlias(true);
		
		textLine.setStyle(Paint.Style.FILL);
		textLine.setStrokeWidth(1);
		textLine.setAntiAlias(true);
	}
	
	public static class Formatter {
		public String formatea(float val) {
			return StringUtilities.df1.format(val);
		}
	}
	
	/**
	 * Mode 0 puts cumulative distance in metres on x; any other mode puts the time elapsed since
	 * the first point. y is always the point's altitude.
	 */
	public static Wrapper calculaAltGraph(List<PuntoTrack> seg,int modo) {
		// modo 0 = distancia, otro = tiempo;
		Wrapper res = new Wrapper();
		if (seg.size()<=0) return res;
		PuntoTrack act = seg.get(0);
		float []results = new float[1];
		int cont = seg.size();
		res.x = new float[cont];
		res.y = new float[cont];
		switch (modo) {
			case 0: // distancia
				float dist = 0;
		    	for (int k = 0; k < cont; k++) {
		    		PuntoTrack sig = seg.get(k);
			        // Coordinates are integers scaled by 1E7, so dividing gives degrees. On k=0,
			        // act and sig are the same point, so the first x is 0.
			        Location.distanceBetween(act.lat/1E7, act.lon/1E7, sig.lat/1E7, sig.lon/1E7, results);
			        dist += results[0];
			        res.x[k] = dist;
			        res.y[k] = sig.alt;
			        act = sig;
			        if (res.y[k]>res.maxVal) res.maxVal = res.y[k];
			        if (res.y[k]<res.minVal) res.minVal = res.y[k];
		    	}
				break;
			default: // tiempo
				long t0 = seg.get(0).time;
		    	for (int k = 0; k < cont; k++) {
		    		PuntoTrack p = seg.get(k);
			        res.x[k] = p.time-t0;
			        res.y[k] = p.alt;
			        if (res.y[k]>res.maxVal) res.maxVal = res.y[k];
			        if (res.y[k]<res.minVal) res.minVal = res.y[k];
		    	}
				break;
		}
		return res;	
	}
	
	/**
	 * Counts the entries whose time falls within from..to, assuming bpmTime is ascending: earlier
	 * entries advance start, and the first later entry ends the scan. The arrays get one extra
	 * slot for a closing point.
	 */
	public static Wrapper calculaBpmGraph(HeartLogger.HeartBeatLog hbl,int modo, long from, long to) {
		Wrapper res = new Wrapper();
		int cont=0,k=0,start=0;
		
		for (long h: hbl.bpmTime) {
			if (h<from) {start++;continue;}
			if (h>to) break;
			cont++;
		}
		
		if (cont<=0) return res;
		res.x = new float[cont+1];
		res.y = new float[cont+1];
		
    	for (k = 0; k < cont; k++) {
    		res.x[k] = hbl.bpmTime.get(k+start)-from;
    		res.y[k] =hbl.bpm.get(k+start);
    		if (res.y[k]>res.maxVal) res.maxVal = res.y[k];
	        if (res.y[k]<res.minVal) res.minVal = res.y[k];
    	}
    	// add last point to fill graph
		res.x[cont] = to-from;
		res.y[cont] = hbl.bpm.get(k+start-1);
		
		return res;	
	}
	
	/**
	 * Points are grouped into steps longer than intervalo metres, and each step gives one speed,
	 * dist*1000 divided by its time difference. For example, 120 m over a time difference of 60000
	 * gives 2.0. x is the step length in mode 0, otherwise the step duration, and is made
	 * cumulative below.
	 */
	public static Wrapper calculaVelosGraph(List<PuntoTrack> seg,
			int modo,float intervalo) {
		// modo 0 = distancia, 1 = tiempo;
		Wrapper res = new Wrapper();
		if (seg.size()<=0)  return res;
		
		PuntoTrack act = seg.get(0);
		long t0 = act.time;
		int cont = seg.size();
		float dist = 0;
		ArrayList<Float> x= new ArrayList<Float>();
		ArrayList<Float> y= new ArrayList<Float>();
		float velo;

		float []results = new float[1];
		for (int i = 1; i<cont; i++) {
	    	PuntoTrack sig = seg.get(i);	        
	        Location.distanceBetween(act.lat/1E7, act.lon/1E7, sig.lat/1E7, sig.lon/1E7, results);
	        act = sig;
	        dist += results[0];
	        if (dist>intervalo) {
	        	velo = 1000*dist/(sig.time-t0);
	        	if (modo == 0) {
	        		x.add(dist);
	        	} else {
	        		x.add((float)(sig.time-t0));
	        	}
	        	y.add(velo);
	        	// Resetting here makes the next step start at this point; a final stretch shorter
	        	// than intervalo produces no sample.
	        	dist = 0;
	        	t0 = act.time;
	        }
    	}
		res.x = new float[x.size()];
		res.y = new float[y.size()];

    	// A running sum turns step sizes into positions: steps of 150, 130 and 160 become 150, 280
    	// and 440.
    	for (int k = 0; k < res.x.length; k++) {
    		res.x[k] = x.get(k);
    		if (k>0) {
    			res.x[k]+=res.x[k-1];
    		}
    		res.y[k] = y.get(k);
    		if (res.y[k]>res.maxVal) res.maxVal = res.y[k];
	        if (res.y[k]<res.minVal) res.minVal = res.y[k];
    	}
		
		return res;	
	}
	
	/**
	 * Uses the same stepping as the speed graph, but y is the altitude change divided by the step
	 * distance. For example, a rise of 12 over 150 m gives 0.08.
	 */
	public static Wrapper calculaInclGraph(List<PuntoTrack> seg,
			int modo,float intervalo) {
		// modo 0 = distancia, 1 = tiempo;
		Wrapper res = new Wrapper();
		if (seg.size()<=0)  return res;
		
		PuntoTrack act = seg.get(0);
		long t0 = act.time;
		int a0 = act.alt;
		int cont = seg.size();
		float dist = 0;
		ArrayList<Float> x= new ArrayList<Float>();
		ArrayList<Float> y= new ArrayList<Float>();
		float pend;

		float []results = new float[1];
		for (int i = 1; i<cont; i++) {
	    	PuntoTrack sig = seg.get(i);	        
	        Location.distanceBetween(act.lat/1E7, act.lon/1E7, sig.lat/1E7, sig.lon/1E7, results);
	        act = sig;
	        dist += results[0];
	        if (dist>intervalo) {
	        	pend = (sig.alt-a0)/dist;
	        	if (modo == 0) {
	        		x.add(dist);
	        	} else {
	        		x.add((float)(sig.time-t0));
	        	}
	        	y.add(pend);
	        	dist = 0;
	        	t0 = sig.time;
	        	a0 = sig.alt;
	        }
    	}
		res.x = new float[x.size()];
		res.y = new float[y.size()];

    	for (int k = 0; k < res.x.length; k++) {
    		res.x[k] = x.get(k);
    		if (k>0) {
    			res.x[k]+=res.x[k-1];
    		}
    		res.y[k] = y.get(k);
    		if (res.y[k]>res.maxVal) res.maxVal = res.y[k];
	        if (res.y[k]<res.minVal) res.minVal = res.y[k];
    	}
		
		
		return res;	
	}

	/**
	 * min and max start inverted, so the first sample sets both. graficaAlt skips its value labels
	 * while the bounds it receives still equal these extremes.
	 */
	public static class Wrapper {
		public float[]x,y;
		public float maxVal = -Float.MAX_VALUE,minVal=Float.MAX_VALUE;
		public Wrapper(){
			x = new float[0];
			y = new float[0];
		}
	}

	/**
	 * Draws the segment lists as one polyline scaled to fit the bitmap. With bm null, a new
	 * RGB_565 bitmap is created and the borders, grid and x labels are drawn. With an existing
	 * bitmap, only the y labels and the line are added, so several series can share one chart.
	 * posicionTexto picks the colour and the quarter column for the y labels.
	 */
	public static Bitmap graficaAlt (Bitmap bm, float dips,
			String titleY,String unitsY,float coefY,String titleX,String unitsX,
			float coefX,Formatter fx, int posicionTexto,
			ArrayList<float[]>x , ArrayList<float[]>y,int ancho,int alto,
			float maxY,float minY
	) {
		Bitmap res;
		if (bm== null) {
			res = Bitmap.createBitmap(ancho, alto, Bitmap.Config.RGB_565);
		} else {
			res = bm;
		}
		Canvas c = new Canvas(res);
		int temp;
		
		// Girar si el alto es mayor que el ancho
		c.save();
		// For portrait sizes the canvas is rotated 90° about its centre and shifted, then width
		// and height are swapped so the rest draws in landscape coordinates; 400×800 becomes ancho
		// 800, alto 400.
		if (ancho < alto) {
			// girar 90
			c.rotate(90, ancho/2, alto/2);
			c.translate(ancho/2-alto/2, alto/2-ancho/2);
			temp = ancho;
			ancho=alto;
			alto=temp;
		}
		
		float difW= 0,difH = 0, altoReal;

		// The total x span is the sum of each segment's last x, which matches how the segments are
		// chained below.
		for (float[] f : x) {
			if (f.length > 0)
				difW += f[f.length - 1];
		}
		
		difH = maxY - minY;
		// A margin of 30 dips is kept at the top and bottom; values map into the band between
		// them.
		altoReal = alto - 60*dips;
		Path p = new Path();
		if (bm == null) {
			c.drawLine(1, alto - 1, 1, 0, borderPaint);
			c.drawLine(0, alto - 1, ancho - 1, alto - 1, borderPaint);
			// borderPaint is thinned and greyed for the grid, then restored, because later calls
			// share the same object.
			borderPaint.setStrokeWidth(1);
			borderPaint.setARGB(180, 200, 200, 200);
			c.drawLine(0, alto-30*dips, ancho - 1, alto-30*dips, borderPaint);
			c.drawLine(0, 30*dips, ancho - 1, 30*dips, borderPaint);
			c.drawLine(ancho/4, 0, ancho/4, alto, borderPaint);
			c.drawLine(ancho/2, 0, ancho/2, alto, borderPaint);
			c.drawLine(ancho*3/4, 0, ancho*3/4, alto, borderPaint);
	
			c.drawLine(0, 30*dips+altoReal / 2, ancho, 30*dips+altoReal / 2,
					borderPaint);
			c.drawLine(0, 30*dips+altoReal / 4, ancho, 30*dips+altoReal / 4,
					borderPaint);
			c.drawLine(0, 30*dips+3 * altoReal / 4, ancho, 30*dips+3 * altoReal / 4,
					borderPaint);
			borderPaint.setARGB(255, 255, 255, 255);
			borderPaint.setStrokeWidth(2);
		}
		
		float xt;
		
		textLine.setTextSize(14 * dips);
		
		switch (posicionTexto) {
			case 0: xt = 4*dips;textLine.setARGB(255, 222, 48, 48);line.setARGB(255, 222, 48, 48);;break;
			case 1: xt = ancho/4+4*dips;textLine.setARGB(255, 127, 217, 92);line.setARGB(255, 127, 217, 92);;break;
			case 2: xt = ancho/2+4*dips;textLine.setARGB(255, 92, 213, 213);line.setARGB(255, 92, 213, 213);;break;
			default: xt = 3*ancho/4+4*dips;textLine.setARGB(255, 186, 92, 217);line.setARGB(255, 186, 92, 217);;break;
		}
		
		// textos
		if (maxY > -Float.MAX_VALUE && minY < Float.MAX_VALUE) {
			// maximo
			c.drawText(new StringBuilder().append(StringUtilities.df1.format(maxY * coefY)).append(unitsY).toString(), xt, 24 * dips, textLine);
			// minimo
			c.drawText(new StringBuilder().append(StringUtilities.df1.format(minY * coefY)).append(unitsY).toString(), xt,alto - 36 * dips, textLine);
			// medios
			// 1/2
			c.drawText(new StringBuilder().append(StringUtilities.df1.format((((maxY-minY)/2+minY)*coefY))).append(unitsY).toString(), xt,alto/2-6*dips, textLine);
			// 1/4
			c.drawText(new StringBuilder().append(StringUtilities.df1.format((((maxY-minY)/4+minY)*coefY))).append(unitsY).toString(), xt,24*dips+3 * altoReal / 4, textLine);
			// 3/4
			c.drawText(new StringBuilder().append(StringUtilities.df1.format((((maxY-minY)*3/4+minY)*coefY))).append(unitsY).toString(), xt,24*dips+altoReal / 4, textLine);
		}

		for (float[] f : y) {
			if (f.length > 0) {
				// Worked case: alto 400, dips 1, minY 100, maxY 300 and value 200 give altoReal
				// 340, (100*340/200)+30 = 200, and y = 400-200 = 200.
				p.moveTo(0, alto-((f[0] - minY) * altoReal / difH+30*dips));
				break;
			}
		}
		
		float[] xTemp, yTemp;
		float sum = 0;
		int cont = x.size();
		for (int j = 0; j < cont; j++) {
			xTemp = x.get(j);
			yTemp = y.get(j);
			int i;
			for (i = 0; i < xTemp.length; i++) {
				p.lineTo((xTemp[i]+sum) * ancho / difW, alto-((yTemp[i] - minY) * altoReal / difH+30*dips));
			}
			// sum shifts each later segment by the last x of the ones before it, so the segments
			// follow on end to end.
			if ((i=xTemp.length)>0) {
				sum+= xTemp[xTemp.length-1];
			}
		}
		
		// altoReal is reused here to hold the full x span times coefX, for the rightmost footer
		// label.
		if (bm == null) altoReal = difW*coefX;
		// textos de pie
		if (bm== null) c.drawText(new StringBuilder().append(fx.formatea(altoReal)).append(unitsX).toString(), ancho-50 * dips, alto-10 * dips, textLine);
		if (bm== null) c.drawText(new StringBuilder().append(fx.formatea(difW*coefX*3/4)).append(unitsX).toString(), 3*ancho/4-50 * dips, alto-10 * dips, textLine);
		if (bm== null) c.drawText(new StringBuilder().append(fx.formatea(difW*coefX/2)).append(unitsX).toString(), ancho/2-50 * dips, alto-10 * dips, textLine);
		if (bm== null) c.drawText(new StringBuilder().append(fx.formatea(difW*coefX/4)).append(unitsX).toString(), ancho/4-50 * dips, alto-10 * dips, textLine);
		
		// offset moves the path itself, so drawing it four times one pixel apart thickens the line
		// diagonally.
		c.drawPath(p, line);
		p.offset(1, 1);
		c.drawPath(p, line);
		p.offset(1, 1);
		c.drawPath(p, line);
		p.offset(1, 1);
		c.drawPath(p, line);
		
		// Undoes the rotation and translation applied for portrait sizes.
		c.restore();
		return res;
	}

	
	
	public static double[] analizaRoute(List<PuntoTrack> container) {
		/* 0 dist total
		 * 1 velo media
		 * 2 desnivel +
		 * 3 desnivel -
		 * 4 max
		 * 5 min
		 * 6 tiempo +
		 * 7 tiempo -
		 * 8, velo media+
		 * 9 velo media -
		 * 10 velo maxima
		 */
		
		double [] result = new double[] {0,0,0,0,Integer.MIN_VALUE,Integer.MAX_VALUE,0,0,0,0,-Double.MAX_VALUE};
		
		// Slots 4 and 5 start at the int extremes so that any altitude replaces them. With fewer
		// than two points the array comes back as initialised.
		Location prevLocation = new Location((String)null);
		Location location = new Location((String)null);
		
		int cont = container.size();
		if (cont<=1) return result;
		PuntoTrack ant = container.get(0);
		
		prevLocation.setLatitude(ant.lat/1E7);
        prevLocation.setLongitude(ant.lon/1E7);
        if (ant.alt>result[4])result[4] = ant.alt;
		if (ant.alt<result[5])result[5] = ant.alt;
        
		PuntoTrack punto;
		double dist;
		long time;
		double velo;
		for (int i=1; i<cont;i++ ){
			punto = container.get(i);
			location.setLatitude(punto.lat/1E7);
	        location.setLongitude(punto.lon/1E7);
	        dist = prevLocation.distanceTo(location);
			result[0] += dist;
			time = (punto.time-ant.time);
			// A segment with a non-positive time difference adds its distance but is not used for
			// speed; slot 10 stays at -Double.MAX_VALUE if no segment qualifies.
			if (time>0) {
				velo = dist*1000/time;
				if (velo>result[10])result[10]=velo;
			}
			if (punto.alt>result[4])result[4] = punto.alt;
			if (punto.alt<result[5])result[5] = punto.alt;
			if (punto.alt>ant.alt) {
				result[2] += punto.alt-ant.alt;
			} else if (punto.alt<ant.alt) {
				// Descents add negative differences, so slot 3 is zero or negative.
				result[3] += punto.alt-ant.alt;
			} 
			
			// A time of 0 is treated as missing, and such segments are left out of the climbing
			// and descending time totals.
			if (punto.time!=0 && ant.time!=0){	
				if (punto.alt>ant.alt) {
					result[6] += punto.time-ant.time;
				} else if (punto.alt<ant.alt) {
					result[7] += punto.time-ant.time;
				} 
			}
			
			prevLocation.setLatitude(punto.lat/1E7);
	        prevLocation.setLongitude(punto.lon/1E7);
	        ant=punto;
		}
		time=0;
		// The first-to-last difference is divided by 1000 in long arithmetic, so 3725999 becomes
		// 3725. Slot 1 stays 0 when either end has time 0.
		if (container.get(0).time!=0 && container.get(cont-1).time!=0)
			time = (container.get(cont-1).time-container.get(0).time)/1000;
		if (time>0)result[1] = result[0]/time;
		if (result[6]>0) result[8] = result[2]*1000/result[6];
		// Slot 3 is negative, so the average descending speed comes out negative.
		if (result[7]>0) result[9] = result[3]*1000/result[7];
		return result;
	}

}
