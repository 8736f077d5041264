/*
 * Keeps a bounded, most-recently-used list of Tile objects and hands out arrays of them for
 * requested map coordinates. Each tile not yet fetched is queued onto a background HandlerThread.
 * openSource must succeed before getTile does anything: it starts that thread and then calls the
 * subclass's startHandler, which builds handlerRecolocador to load images and report finished
 * tiles through handlerCallBack. Tiles move from CREATED to REQUESTED here, subclasses set
 * DOWNLOADED or ERROR, and eliminaPendientes puts unfinished ones back to CREATED.
 */
package com.obdera.oruxmaps.mapas;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.obdera.oruxmaps.mapas.interfaces.CallMe;

import java.util.ArrayList;
import java.util.LinkedList;

public abstract class MapDownloaderImpl implements MapDownloaderInterface{

	protected MapaRaiz mapaRaiz; 
	protected int cacheSize = 9;
	private static final Tile [] nullTile = new Tile[0];
	protected boolean isOpen;	
	/**
	 * Stays empty until setCacheSize is called, so getTile returns nothing before that call; the
	 * same array is refilled and returned by every getTile call.
	 */
	private Tile[] tileBuffer = new Tile [0];
	
	public MapDownloaderImpl(MapaRaiz mr){		
		mapaRaiz = mr;
	}
	
	protected class MiLinkedList<T extends Tile> extends LinkedList<T>{
		private static final long serialVersionUID = 1L;

		/**
		 * Linear scan that returns the index of the first tile matching all three coordinates, or
		 * -1; tiles whose x was set to -1 by eviction or reset never match valid coordinates.
		 */
		public int getTile(int x,int y,int z){
			int cont = this.size();
			int i,res=-1;
			Tile t;
			for (i=0;i<cont;i++){
				t=this.get(i);
				if (t.x==x && t.y==y && t.z==z) {
					res=i;
					break;
				}
			}
			return res;
		}
	}
	/**
	 * Ordered most recently used first, and guarded by synchronizing on the list itself.
	 */
	protected MiLinkedList<Tile> cache = new MiLinkedList<Tile>();
	
	

	protected HandlerThread recolocador;
	protected Handler handlerRecolocador;
	
	@Override
	public int getCacheSize() {
		return cacheSize;
	}
	@Override
	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
		tileBuffer = new Tile[cacheSize];
	}
	
	@Override
	public synchronized boolean openSource(String strFileUrl){
		if (!isOpen){
			try {
				// startHandler needs the looper of the thread started below, so the thread is
				// created only after the subclass has opened its source.
				isOpen = openSourceImpl(strFileUrl);
				if (isOpen){
					recolocador = new HandlerThread("recolocadorMapDownImpl");
					recolocador.start();
					startHandler();
				}
			} catch (Exception e) {
				isOpen = false;
			}
		}
		return isOpen;
	}
	protected boolean openSourceImpl(String strFileUrl) throws Exception{
		return false;
	}
	
	
	@Override
	public synchronized void closeSource(){
		if (isOpen){
			// Runs while isOpen is still true, because eliminaPendientes returns at once on a
			// closed source.
			eliminaPendientes();
			isOpen = false;
			closeSourceImpl();
			Looper l = recolocador.getLooper();
			if (l!=null) l.quit();
		}
	}
	protected abstract void closeSourceImpl();
	
	@Override
	public void eliminaPendientes() {
		if (!isOpen) return;
		synchronized (cache) {
			Tile t;
			for (int j=0;j<cache.size();j++){
				t = cache.get(j);
				// Set back to CREATED so the next getTile for this tile queues a fresh request.
				if (t.estado == Tile.ESTADO.REQUESTED || t.estado == Tile.ESTADO.ERROR)
					t.estado = Tile.ESTADO.CREATED;
			}
		}
		handlerRecolocador.removeMessages(0);
		eliminaPendientesImpl();
		
	}
	@Override
	public void resetCache(){
		synchronized (cache) {
			// vacia buffers
			for (Tile t : cache){
				t.x=-1;
				t.image=null;
				t.imageBytes = null;
			}
			for (Tile t : tileBuffer){
				if (t!=null){
					t.x=-1;
					t.image=null;
					t.imageBytes = null;
				}
			}
		}
		System.gc();
	}
	
	
	protected abstract void eliminaPendientesImpl(); 


	
	@Override
	public abstract void getImageByteAsync(final ArrayList<Tile> tiles,final CallMe cm);

	@Override
	public abstract void setCallme(CallMe cm);
	
	@Override
	public Tile[] getTile(Mapa mapa, int xy[][], int num){
		if (!isOpen) return nullTile;
		
		Tile t;
		
		// For example, num 12 with a buffer of 9 handles indexes 8 down to 0; callers should read
		// only the first min(num, buffer length) entries, since later ones hold tiles from earlier
		// calls.
		int tams=Math.min(num, tileBuffer.length);
		tams--;
		
		if (handlerCallBack != null) handlerCallBack.removeMessages(0);
		
		synchronized (cache){
			int res;
			// Walking backwards and adding each tile at the front leaves index 0 as the most
			// recently used: tiles 2, 1, 0 end up in the order 0, 1, 2.
			for(int i=tams;i>=0;i--){
				// Comprueba si la imagen ya está cargada
				res=cache.getTile(xy[0][i],xy[1][i],mapa.nivelCapa);
				if (res>-1){
					// la activa para que no se elimine y la pasa a la primera posicion
					tileBuffer[i]=cache.get(res);
					cache.remove(res);
					cache.addFirst(tileBuffer[i]);
				} else {
					// crea la imagen y la mete al principio
					tileBuffer[i]=new Tile(mapa,xy[0][i],xy[1][i],mapa.nivelCapa);
					// A cacheSize of 0 disables eviction; otherwise the tail tile is invalidated
					// and dropped so its bitmap can be freed.
					if (cacheSize>0 && cache.size()>=cacheSize){
						// destruye la mas antigua
						t = cache.getLast();
						t.x = -1;
						t.image = null;
						t.imageBytes = null;
						cache.removeLast();
					}
					cache.addFirst(tileBuffer[i]);
				}
			}
			
			for(int i=0;i<=tams;i++){
				// Si la imagen ya estaba en el cache y la habia descargado antes, tendra la imagen en memoria 
				if (tileBuffer[i].estado==Tile.ESTADO.CREATED){
					tileBuffer[i].estado = Tile.ESTADO.REQUESTED;
					// Solo para tiles nuevos o que dieron error deberá hacerse request
					getTileAsync(tileBuffer[i]);
				}
			}
		}
		return tileBuffer;
	}

	private void getTileAsync(Tile tile){
		if (!isOpen) return;
		Message msg = handlerRecolocador.obtainMessage();
		msg.what = 0;
		msg.obj = tile;
		handlerRecolocador.sendMessage(msg);
	}

	protected Handler handlerCallBack;

	@Override
	public void setHandler(Handler handler){
		this.handlerCallBack = handler;
	}

	protected abstract void startHandler();
	
}
