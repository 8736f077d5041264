/*
 * Holds one calibrated map layer: the size of its images, how many images it has across and down,
 * its four calibration points, its latitude and longitude bounds and an optional Translator
 * between lat/lon and calibration pixels. The Translator decides whether a point is inside the
 * layer and gives the true scale at that point. Without one, scale falls back to a figure derived
 * once from the calibration points and cached.
 */
package com.obdera.oruxmaps.mapas;

import android.location.Location;

import com.obdera.oruxmaps.geoloc.Translator;

public class Mapa {
	public int anchoImagen;
	public int altoImagen;
	public int anchoPuntosCalibracion;
	public int altoPuntosCalibracion;
	public int numeroImagenesX;

	/*
	 * algunos usan las lineas derecha a izquierda y otros las arriba abajo,
	 * por eso se usa el numeroImagenes x e y
	 */
	public int numeroImagenesY;
	public PuntoMapa puntos[] = new PuntoMapa[4];
	public double limites[] = new double[4]; // 0 minLat 1 maxLat 2 minLon 3 maxLon
    public int nivelCapa = 0;
    private double escala=Double.MAX_VALUE;
    public Translator traductor;
    private int [] coord = new int[2];
    
    public boolean dentroMapa(double lat, double lon){
    	boolean res = false;
    	if (traductor!=null){
    		traductor.LatLonToXY(lat, lon, coord);
    		// The comparisons are strict, so a point that lands exactly on pixel row or column 0
    		// counts as outside, as does one that lands on the far edge.
    		if (coord[0]>0 && coord[0] < anchoPuntosCalibracion && coord[1]>0 && coord[1] < altoPuntosCalibracion)
    			res=true;
    	}
    	return res;
    }
    
    public double getEscalaTrue(double lat, double lon) {
    	double escala;
    	if (traductor==null){
    	escala = getEscala();
    	}else{
    	int [] p1 = new int[2];
    	double [] p2 = new double [2];
    	float [] res= new float[1];
	    	// Metres per pixel at this point. The point is projected to pixels, moved 100 pixels
	    	// along x, projected back, and the ground distance is divided by 100. For example, 250
	    	// m over that step gives 2.5.
	    	traductor.LatLonToXY(lat, lon, p1);
	    	traductor.XYToLatLon(p1[0]+100, p1[1], p2);
	    	Location.distanceBetween(lat, lon, p2[0], p2[1], res);
    	escala = res[0]/100.0;
    	}
    	return escala;
}
    
    public double getEscala(){
    	// Double.MAX_VALUE marks a scale not yet computed, so setEscala runs only on the first
    	// call.
    	if (escala==Double.MAX_VALUE){
    		setEscala();
    	}
    	return escala;
    }
    
    private void setEscala(){
    	float [] dist = {0};
    	try{
    		// The distance from calibration point 0 to point 3, divided by altoPuntosCalibracion.
    		// A failure, or a distance under 10 m, is replaced by 20,000,000 m so that the scale
    		// stays large and never reaches zero. For example, 3000 m over 1536 px gives about
    		// 1.95.
    		Location.distanceBetween(puntos[0].lat, puntos[0].lon, puntos[3].lat, puntos[3].lon, dist);
    	}catch (Exception e) {
    		dist[0]=20000000;
		}
    	if (dist[0]<10){
    		dist[0]=20000000;
    	}
    	escala = dist[0]/altoPuntosCalibracion;
    }
    
    /**
     * Calibracion para mapas solo informativos
     * @param lat
     * @param lon
     * @return
     */
    public static Mapa creaMapaBlanco(double lat, double lon){
    	Mapa mapCalibrationActual = new Mapa();
        // The result is a 3 by 3 grid of 512-pixel images, so 1536 px square, spanning 0.04499
        // degrees of latitude either side of the centre. The longitude span is divided by cos(lat)
        // to widen it away from the equator. At lat 60 the cosine is 0.5, so the offset is
        // 0.08998.
        mapCalibrationActual.altoPuntosCalibracion=512*3;
        mapCalibrationActual.anchoPuntosCalibracion=512*3;
        mapCalibrationActual.puntos = new PuntoMapa[4];
        for (int ii = 0; ii < 4;ii++) mapCalibrationActual.puntos[ii] = new PuntoMapa();
        	double cos;
        	cos = Math.cos(Math.toRadians(lat));
            mapCalibrationActual.puntos[0].lat=(lat+0.04499);	mapCalibrationActual.puntos[0].lon=(lon-0.04499/cos);
            mapCalibrationActual.puntos[1].lat=(lat-0.04499);	mapCalibrationActual.puntos[1].lon=(lon+0.04499/cos);
            mapCalibrationActual.puntos[2].lat=(lat+0.04499);	mapCalibrationActual.puntos[2].lon=(lon+0.04499/cos); 
            mapCalibrationActual.puntos[3].lat=(lat-0.04499); 	mapCalibrationActual.puntos[3].lon=(lon-0.04499/cos);
            mapCalibrationActual.limites[0] = lat-0.04499; mapCalibrationActual.limites[1] = lat+0.04499;
            mapCalibrationActual.limites[2] = lon-0.04499/cos; mapCalibrationActual.limites[3] = lon+0.04499/cos;
            mapCalibrationActual.altoImagen=512; mapCalibrationActual.anchoImagen=512;
            mapCalibrationActual.numeroImagenesX=3; mapCalibrationActual.numeroImagenesY=3;
        return mapCalibrationActual;   
    }
}
