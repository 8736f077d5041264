package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.mapas.MapDownloaderInterface;
import com.obdera.oruxmaps.mapas.Mapa;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.Tile;
import com.obdera.oruxmaps.mapas.TileCaller;
import com.obdera.oruxmaps.misviews.interfaces.Pintable;

import java.util.ArrayList;

/*
 * MosaicView
 * 
 * Displays the map as a mosaic of tiles, scaled by the zoom level
 * Can rotate image
 * Can draw Pintables
 * Background Downloaders
 * 
 */
public class MosaicView extends View 
{	
	private Mapa mc;
	private MapaRaiz mr;
	protected Bitmap[][] mapasCache, mapasCacheIntercambio; 
	private int xCentro,yCentro;
	private int xIndex,yIndex;
	private int viewAncho,viewAlto;
	private boolean rotar;
	private int anguloRotacion;
	private Bitmap cargando;
	private Rect[][] rectBitmaps,rectBitmapsIntercambio;
	
	private final int NUMIMG = 5; //numero de imagenes en cada dimension
	//orden en espiral desde el centro de una matriz 5x5
	private final int[] ARRX = new int[] {2,1,1,2,3,3,3,2,1,0,0,0,0,1,2,3,4,4,4,4,4,3,2,1,0};
	private final int[] ARRY = new int[] {2,2,1,1,1,2,3,3,3,3,2,1,0,0,0,0,0,1,2,3,4,4,4,4,4};
	private int NUM_IMAGES = 3; //numero de imagenes en cada dimension
	private int PIX_IMAGE = 512;
	private int numImagenes_X=0, numImagenes_Y=0;


	
	//Rectangulos, se usan para el posicionado inicial y para el control de los zooms
	private int xToMargenCuadroReal,yToMargenCuadroReal;
	private int xToMargenCuadroZoom,yToMargenCuadroZoom;
	private Rect rectPantalla = new Rect();
	private Rect rectPantallaZoom = new Rect();
	
	//Rectangulos auxiliares, se usan durante el pintado
	private Rect rectIntersection = new Rect(); //para almacenar las intersecciones	
	private Rect rectOrigen = new Rect(); // rectangulo origen para los bitmaps
	private Rect rectDestino = new Rect(); // rectangulo destino para los bitmaps	
	
	private int arrSize; //dimension del recolocador
	private int[] arrx,arry; //orden de recorrido del recolocador

	private float zoom=1f;


	private Paint paint = new Paint();
	private ArrayList<Pintable> pintables = new ArrayList<Pintable>(5);	
	private HandlerThread recolocador;
	private Handler handlerRecolocador;
	private HandlerThread descargador;
	private Handler handlerDescargador;
	private Runables runables = new Runables();
	private boolean noRecolocar;
	/**
	 * Guards the cache arrays, window indices and rectangles, which the UI thread, the recolocador
	 * thread and download callbacks all touch.
	 */
	private Object cacheLock = new Object();
	private boolean dibujate = true;
	
	public MosaicView(Context context) {
		super(context);
		init(context);		
	}	

	public MosaicView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MosaicView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}	

	public boolean isNoRecolocar() {
		return noRecolocar;
	}	

	public boolean isDibujate() {
		return dibujate;
	}

	public void setDibujate(boolean dibujate) {
		this.dibujate = dibujate;
	}

	private void init(Context ctx)
	{
		recolocador = new HandlerThread("recolocador");
		recolocador.start();    
		handlerRecolocador = new Handler(recolocador.getLooper());
		
		descargador = new HandlerThread("descargador");
		descargador.start();    
		handlerDescargador = new Handler(descargador.getLooper());
		
		paint.setAntiAlias(true);
		paint.setARGB(220, 166, 23, 64);
		paint.setStrokeWidth(3);
		cargando = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.cargando);
	}
	
	private void setMaxDim()
	{
		// 256 px tiles use a 5x5 window; anything else, or no map, uses 3x3 of 512.
		if (mr==null || mr.capasMapa[0].anchoImagen != 256){ 
			NUM_IMAGES = 3;
			PIX_IMAGE = 512;
		} else { //teselas de 256, usamos 5x5
			NUM_IMAGES = 5;
			PIX_IMAGE = 256;
		}		
	}
	
	
	public void iniciaMosaico(final MapaRaiz mr,final int indiceMapa,final Bitmap[][] mapasCache)
	{
		handlerRecolocador.post(new Runnable()
		{
			@Override
			public void run() {
				// Runs only while the recolocador is stopped (noRecolocar true); otherwise the new
				// map is ignored.
				if(!noRecolocar)
				{
					Log.w("oruxmaps", "recolocando, cagada!!!!");
					return;
				}				
				if (MosaicView.this.mr != null) { //eliminamos las intenciones de descarga anteriores 
					MosaicView.this.mr.getDownloader().eliminaPendientes();	
				}
				// All window state is replaced under the lock so onDraw never sees a half-built
				// mosaic. The window is capped at the map size when the map has fewer tiles.
				synchronized(cacheLock) {	//para garantizar que los Bitmaps no sean usados durante ese proceso				
					MosaicView.this.mr = mr;
					MosaicView.this.mapasCache = mapasCache;
					MosaicView.this.mc = mr.capasMapa[indiceMapa];				
					setMaxDim();				
					xIndex = 0;
					yIndex = 0;			

					if (MosaicView.this.mc.numeroImagenesX >= NUM_IMAGES)
						numImagenes_X = NUM_IMAGES;
					else
						numImagenes_X = MosaicView.this.mc.numeroImagenesX;

					if (MosaicView.this.mc.numeroImagenesY >= NUM_IMAGES)
						numImagenes_Y = NUM_IMAGES;
					else
						numImagenes_Y = MosaicView.this.mc.numeroImagenesY;

					calculaArr(numImagenes_X, numImagenes_Y);

					if (mapasCache==null) {
						MosaicView.this.mapasCache = new Bitmap[numImagenes_X][numImagenes_Y];
						MosaicView.this.mapasCacheIntercambio = new Bitmap[numImagenes_X][numImagenes_Y];
					}					
					
					rectBitmaps = new Rect[numImagenes_X][numImagenes_Y];
					rectBitmapsIntercambio = new Rect[numImagenes_X][numImagenes_Y];
					
					for (int xx=0;xx<numImagenes_X;xx++) {
						for (int yy=0;yy<numImagenes_Y;yy++) {
							rectBitmaps[xx][yy] = new Rect(xx*PIX_IMAGE,yy*PIX_IMAGE,xx*PIX_IMAGE+PIX_IMAGE,yy*PIX_IMAGE+PIX_IMAGE);
							rectBitmapsIntercambio[xx][yy] = new Rect(xx*PIX_IMAGE,yy*PIX_IMAGE,xx*PIX_IMAGE+PIX_IMAGE,yy*PIX_IMAGE+PIX_IMAGE);
						}	
					}					
				}				
			}			
		});	
	}

	private void centraMosaico(int x,int y) {
		xCentro = x;
		yCentro = y;
			
		rectPantalla.offsetTo(xCentro - xToMargenCuadroReal - xIndex*PIX_IMAGE,
				yCentro - yToMargenCuadroReal - yIndex*PIX_IMAGE);
		rectPantallaZoom.offsetTo(xCentro - xToMargenCuadroZoom - xIndex*PIX_IMAGE,
				yCentro - yToMargenCuadroZoom - yIndex*PIX_IMAGE);
		
	}


	public void irXY(int x,int y) {
		synchronized(cacheLock) {
		centraMosaico(x,y);
		// A recolocation is queued whenever the centre is not in the window's middle cell.
		if (xCentro/PIX_IMAGE != xIndex+(numImagenes_X/2) 
				||
				yCentro/PIX_IMAGE != yIndex+(numImagenes_Y/2))
		{
			handlerRecolocador.post(runables.recoloca); //Se necesita recolocar
		}
		}

		invalidate();
	}

	/*
	 * paraRecolocador
	 * para el proceso recolocador y ejecuta el r al terminar
	 */
	public void paraRecolocador(final Runnable r,final Handler hand) 
	{
		// Posted at the front so it runs before any queued recoloca, which it then removes. r is
		// posted to hand only after the stop has taken effect.
		handlerRecolocador.postAtFrontOfQueue(new Runnable()
		{
			@Override
			public void run() {
				noRecolocar = true;
				if (mr!=null && mr.online)
					mr.getDownloader().eliminaPendientes();
				handlerRecolocador.removeCallbacks(runables.recoloca);
				if (r!=null && hand!=null)
					hand.post(r);	
			}			
		});
	}

	/*
	 * reiniciaRecolocador
	 * reinicia el proceso recolocador y ejecuta el r al terminar
	 */
	public void reiniciaRecolocador(final Runnable r,final Handler hand) 
	{
		// Posted at the back, so recolocations queued earlier are skipped while noRecolocar is
		// still true.
		handlerRecolocador.post(new Runnable()
		{
			@Override
			public void run() {
				noRecolocar = false;
				if (r!=null && hand!=null)
					hand.post(r);					
			}
		});		
	}

	public void fuerzaRecolocador() {
		handlerRecolocador.post(runables.recoloca);
	}

	private boolean recoloca()
	{
		if (noRecolocar  || mc==null) return false;

		//calculamos los indices que tienen que quedar en la mitad del recolocador
		//hay que mirar los limites al principio y al final
		int newXIndex = xCentro/PIX_IMAGE - (numImagenes_X/2);
		// Window start so the centre tile sits in the middle, clamped to the map edges. With 512
		// px tiles, xCentro=2600 and a window of 3 gives 5-1=4; on a map 5 tiles wide it becomes
		// 5-3=2.
		if (newXIndex<0) newXIndex = 0;
		else if (newXIndex + numImagenes_X > mc.numeroImagenesX) newXIndex = mc.numeroImagenesX - numImagenes_X;

		int newYIndex = yCentro/PIX_IMAGE - (numImagenes_Y/2);
		if (newYIndex<0) newYIndex = 0;
		else if (newYIndex + numImagenes_Y > mc.numeroImagenesY) newYIndex = mc.numeroImagenesY - numImagenes_Y;

		mapasCacheIntercambio = new Bitmap[numImagenes_X][numImagenes_Y];

		//Calculos previos
		int distX = newXIndex - xIndex;
		int distY = newYIndex - yIndex; 
		synchronized(cacheLock) {
		for (int i=0;i<arrSize;i++) { 

			int tileX = xIndex+arrx[i];
			int tileY = yIndex+arry[i];
			// A tile moves by the opposite of the window shift: old column c goes to c-distX.
			int colocarEnY = arry[i]-distY; //es el indice nuevo segun el pixel relativo

			if (!(tileX>=newXIndex && tileX<newXIndex+numImagenes_X && tileY>=newYIndex && tileY<newYIndex+numImagenes_Y)){

				// Tiles leaving the window are dropped from the old array before the swap.
				mapasCache[arrx[i]][arry[i]]=null;
			}
			else {
				int colocarEnX = arrx[i]-distX; //es el indice nuevo segun el pixel relativo
				if (colocarEnX>=0 && colocarEnX<numImagenes_X &&
						colocarEnY>=0 && colocarEnY<numImagenes_Y)
					mapasCacheIntercambio[colocarEnX][colocarEnY] = mapasCache[arrx[i]][arry[i]];
			} 
		}
		System.gc();
		xIndex = newXIndex;
		yIndex = newYIndex;
		Bitmap[][] tempArrayBitmaps = mapasCache;
		mapasCache = mapasCacheIntercambio; 
		mapasCacheIntercambio = tempArrayBitmaps;

		// Screen rectangles are relative to the window origin, so they must be recomputed with the
		// new indices.
		centraMosaico(xCentro,yCentro);
		
		return true;		
		}
	}

	/**
	 * callMe
	 * Es el callback del CallImage, puede no cargar durante mucho tiempo
	 * necesitamos saber si seguimos en el mismo mapa y en la misma resolucion
	 * @param tile tesela recibida
	 */
	private void callMe(Tile tile)	{
		synchronized(cacheLock) {
		// Tiles can arrive long after they were requested. They are kept only if map layer and
		// level still match, and their absolute x,y are translated into window cells.
		if (tile.mapa == mc && tile.z == mc.nivelCapa) {
			final int xto = tile.x-xIndex;
			final int yto = tile.y-yIndex;
			if (xto>=0 && yto>=0 && xto<numImagenes_X && yto<numImagenes_Y) {
				mapasCache[xto][yto] = tile.image;
				postInvalidate();
			} else{
				Log.w("oruxmaps-KKOO->",tile.x+" "+tile.y); }
			}
		}
	}


	@Override
	protected void onDraw(Canvas canvas) {

		if (dibujate) { 
			if (rotar) {
				canvas.rotate(-anguloRotacion,
						viewAncho/2,
						viewAlto/2);
				// Shifts the canvas back by half the overshoot of that square so it stays centred
				// on the view.
				canvas.translate(-((xToMargenCuadroReal*2)-viewAncho)/2,
						-((xToMargenCuadroReal*2)-viewAlto)/2);
			}
	
			//Es un barrido de 5x5 o 3x3
			synchronized(cacheLock) {
			for (int x=0;x<numImagenes_X;x++) {
				for (int y=0;y<numImagenes_Y;y++) {
					
					//No hay intersecion, no hay pintura
					if (!rectIntersection.setIntersect(rectBitmaps[x][y],rectPantallaZoom)) //usamos zoom
						continue;
					
					rectOrigen.set(rectIntersection);
					// Converts the intersection from mosaic pixels to pixels inside this cell's
					// bitmap.
					rectOrigen.offset(-x*PIX_IMAGE,-y*PIX_IMAGE);//metemos la parte del mapa ajustandolo
					rectDestino.set(rectIntersection);
					// Destination is relative to the visible rectangle, then scaled by zoom to
					// view pixels.
					rectDestino.offset(-rectPantallaZoom.left,-rectPantallaZoom.top);
					rectDestino.set(
							(int)(rectDestino.left*zoom),
							(int)(rectDestino.top*zoom),
							(int)(rectDestino.right*zoom),
							(int)(rectDestino.bottom*zoom)
							);
				
					if (mapasCache[x][y]==null || mapasCache[x][y].isRecycled()) { //sin imagen, pedimos su descarga
						// The placeholder is stored before posting so the next draw does not
						// request the same tile again.
						mapasCache[x][y] = cargando;
						
						final MapDownloaderInterface mapd = mr.getDownloader();	
						final int xx = x+xIndex;
						final int yy = y+yIndex;
						final Mapa mapa = mc;
						handlerDescargador.post(new Runnable() {
							@Override
							public void run() {
								try {
									mapd.getImageAsync(new TileCaller(new Tile(mapa,xx,yy,mapa.nivelCapa)) {													
										@Override
										public void callMe(Tile tile) {
											MosaicView.this.callMe(tile);
										}
									});																			
								} catch (Error ee) {
									// An Error thrown while requesting a tile is swallowed after
									// asking for a collection, so drawing goes on; the cell is
									// cleared so the tile is requested again on a later draw.
									System.gc();
									synchronized(cacheLock) {
										int cx = xx-xIndex;
										int cy = yy-yIndex;
										if (mapa == mc && cx>=0 && cy>=0 && cx<numImagenes_X && cy<numImagenes_Y
												&& mapasCache[cx][cy] == cargando)
											mapasCache[cx][cy] = null;
									}
								}
							}
						});
					}
						
					canvas.drawBitmap(mapasCache[x][y], rectOrigen, rectDestino, null);									
				} //for (int y=0
			} //for (int x=0;
			} //sync-cacheLock
			
			//pintables			
			canvas.scale(zoom, zoom);			
			for (int i=1;i<3;i++) {			
				for (Pintable p:pintables) { //para todo el mosaico
					// Pintables are drawn in passes 1 and 2, given the visible origin in absolute
					// map pixels (window offset plus tile index times tile size).
					p.pintate(canvas,i,
							rectPantallaZoom.left+xIndex*PIX_IMAGE,
							rectPantallaZoom.top+yIndex*PIX_IMAGE);
				}
			}
			
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		viewAncho = w;
		viewAlto = h;
				
		if (rotar) {
			int ll =(int) Math.sqrt(w*w+h*h);
			// The view is covered by a square as wide as its diagonal so a rotated canvas leaves
			// no empty corners. For 480x800, sqrt(870400) gives 932, so the half-size is 466.
			xToMargenCuadroReal = ll/2;
			xToMargenCuadroZoom = xToMargenCuadroReal;
			yToMargenCuadroReal = xToMargenCuadroReal;
			yToMargenCuadroZoom = xToMargenCuadroReal;
			rectPantalla.set(rectPantalla.left,rectPantalla.top,rectPantalla.left+ll,rectPantalla.top+ll);
		} else {
			anguloRotacion=0;
			xToMargenCuadroReal = w / 2;
			xToMargenCuadroZoom = xToMargenCuadroReal;
			yToMargenCuadroReal = h / 2;
			yToMargenCuadroZoom = yToMargenCuadroReal;
			rectPantalla.set(rectPantalla.left,rectPantalla.top,rectPantalla.left+w,rectPantalla.top+h);			
		}
		rectPantallaZoom.set(rectPantalla);
		
		
		 //Para las transferencia, efectos de zoom
		float tempZoom = zoom;
		// Rectangles are rebuilt at zoom 1. A previous zoom outside 0.9 to 1.1 is reapplied below,
		// and only once the cache exists.
		zoom = 1f;
		centraMosaico(xCentro,yCentro);

		if (mapasCache!=null) {								//Si hemos llegado a usarlo
			handlerRecolocador.post(runables.recoloca);
			if (tempZoom>1.1f || tempZoom<0.9f) 
				setImageZoom(tempZoom,true);
		}
	}	
	
	
	public void setImageZoom(float z,boolean invalida) {
		// Shrinks the source rectangle so that scaling by z fills the view. For z=2, temp=0.25, so
		// an 800-wide screen keeps 400 px of map, 200 trimmed per side.
		float temp = (z-1)/(2*z);
		int x = (int)(rectPantalla.width()*temp);
		int y = (int)(rectPantalla.height()*temp);
		rectPantallaZoom.set(rectPantalla.left+x,rectPantalla.top+y,rectPantalla.right-x,rectPantalla.bottom-y);
		xToMargenCuadroZoom = rectPantallaZoom.width()/2;
		yToMargenCuadroZoom = rectPantallaZoom.height()/2;
		zoom = z;
		
		paint.setStrokeWidth(3/z);
		
		if (invalida)
			invalidate();	
	}	
	
	private class Runables
	{
		public Runnable recoloca = new Runnable()
		{
			@Override
			public void run() {recoloca();}
		};
	}

	public void setRotacion(boolean rota) {
		if (rota != rotar)
		{
			rotar = rota;
			onSizeChanged(viewAncho, viewAlto, viewAncho, viewAlto);
		}
	}

	public void setAngulo(int angulo) {
		if (rotar)
			anguloRotacion = angulo;		
	}	
	
	public void destruyeRecolocador() {
		
		if (recolocador!=null && recolocador.isAlive() && recolocador.getLooper()!=null)
			try {recolocador.getLooper().quit();}catch (Exception e) {};
		if (descargador!=null && descargador.isAlive() && descargador.getLooper()!=null)
			try {descargador.getLooper().quit();}catch (Exception e) {};
				
	}

	public Bitmap[][] getMapasCache() {
		return mapasCache;
	}

	public void reciclaBitmaps() {
		synchronized(cacheLock) {
		for (int x=0;x<numImagenes_X;x++) {
			for (int y=0;y<numImagenes_Y;y++) {	
				mapasCache[x][y]=null;
			} 
		}
		}
		System.gc();
	}

	public void addPintable(Pintable pintable) {
		pintables .add(pintable);
	}
	
	public void removePintable(Pintable pintable) {
		pintables.remove(pintable);
	}

	public void resetPintables() {
		pintables.clear();
	}	
	
	//genera el orden de recorrido en espiral para una matriz x*y
	private void calculaArr(int x,int y)
	{
		int tamArr = ARRX.length;
		arrSize = x*y;
		if (x==5 && y==5) {
			arrx = ARRX; arry = ARRY;
		} else {
			arrx = new int[arrSize];
			arry = new int[arrSize];
			
			int cx = (x/2)-2;		
			int cy = (y/2)-2;
	
			int cont = 0;
			// Walks the 5x5 spiral shifted by (x/2-2, y/2-2), keeping only entries inside x*y, so
			// the order stays centre-outwards. For 3x3 the shift is -1, and the first entry (2,2)
			// becomes the centre (1,1).
			for (int i=0;i<arrSize;i++) {
				while(cont<tamArr) {
					int destx = ARRX[cont]+cx;
					int desty = ARRY[cont]+cy;
					if (destx>=0 && desty>=0 && destx<x && desty<y)
					{
						arrx[i] = destx;
						arry[i] = desty;
						cont++;
						break;
					}
					cont++;
				}
			}
		}
	}
	
}
