/*
 * Plays alert sounds, vibration patterns and media volume changes through system services taken
 * from the AppStatus instance. A waypoint alert plays the waypoint's audio extensions in order on
 * a background thread when sound is enabled and such extensions exist, otherwise the bundled
 * wptfound sound. The noSound flag stays set while a playlist runs, so a second waypoint alert
 * with audio during playback is dropped; it is cleared when the list ends or a file fails.
 */
package com.obdera.oruxmaps.utilidades;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Vibrator;
import android.util.Log;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.WaypointExtension;

import java.util.ArrayList;

public class SoundPlayer {
	
	/**
	 * Set before the playlist thread starts and reset by the playlist code on finish or error.
	 */
	static boolean noSound=false;
	
	public static void vibra(){
		Vibrator vb=(Vibrator)AppStatus.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
		// Pattern alternates off and on times in milliseconds, so wait 100, buzz 100, wait 100,
		// buzz 100; repeat index -1 plays it once.
		vb.vibrate(new long[] {100,100,100,100}, -1);
	}
	public static void vibraBreve(){
		Vibrator vb=(Vibrator)AppStatus.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
		// No delay, then a single 30 ms buzz.
		vb.vibrate(new long[] {0, 30}, -1);
	}
	
	/**
	 * Raises (upVol) or lowers (downVol) the media volume, which speech plays on, by that many steps.
	 */
	public static void upVol(int pasos){
		cambiaVol(pasos, AudioManager.ADJUST_RAISE);
	}
	public static void downVol(int pasos){
		cambiaVol(pasos, AudioManager.ADJUST_LOWER);
	}
	private static void cambiaVol(int pasos, int direccion){
		AudioManager am=(AudioManager)AppStatus.getInstance().getSystemService(Context.AUDIO_SERVICE);
		// Each call moves the volume one step; flag 0 shows no volume UI.
		for (int i=0; i<pasos; i++) am.adjustStreamVolume(AudioManager.STREAM_MUSIC, direccion, 0);
	}
	
	public static void alarmaRuta(){
		playSound(R.raw.routefar);
	}
	

	
	/**
	 * Each call creates its own player and releases it on completion, so overlapping alerts use
	 * separate players.
	 */
	private static void playSound(int sound){
		final MediaPlayer mpl;
		mpl=MediaPlayer.create(AppStatus.getInstance(), sound);
		mpl.setOnCompletionListener( new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mpl.release();
			}
		});
		try{
			mpl.start();
		} catch(Exception e){
		}
	}
	
	public static void alarmaWpt(PuntoInteresMapa poi, boolean activaSonidoWpts){
		ArrayList<String>audios=null;
		if (activaSonidoWpts && poi.extensiones.size()>0)
		{
			audios=new ArrayList<String>();
			for (WaypointExtension ext:poi.extensiones)
			{
				// Only AUDIO extensions are kept; getData is later passed to setDataSource as the
				// file to play.
				if (ext.tipo.equals(WaypointExtension.TIPO.AUDIO)) audios.add(ext.getData());
			}
		}
		// With audio present but a playlist already running, nothing plays, not even wptfound.
		if (audios!=null && audios.size()>0){
			if (!noSound){
				noSound=true;
				playList(audios);
			}
		} else{
			playSound(R.raw.wptfound);
		}
	}

	private static void playList(final ArrayList<String> lista){
		 new Thread(){
		    	public void run(){
		    	    final MediaPlayer mp = new MediaPlayer();
		    	    // When one file ends, drop it and play the next one
		    	    mp.setOnCompletionListener(new OnCompletionListener() {
		    	        public void onCompletion(MediaPlayer mp) {
		    	            // Index 0 is always the file just played, so it is removed first; for
		    	            // [a, b], a ends, leaving [b] to play, then b ends, leaving [] and
		    	            // releasing the player.
		    	            if(lista.size() > 0) lista.remove(0);
		    	            if(lista.size() > 0) {
		    	                try {
			    	            	mp.reset();
		    	                    mp.setDataSource(lista.get(0));
		    	                    mp.prepare();
		    	                    mp.start();
		    	                }catch (Exception e) {
									Log.e("sonido",e.getMessage());
									mp.release();
									noSound=false;
								}
		    	            } else {
		    	                mp.release();
								noSound=false;
		    	            }
		    	        }
		    	    });
		    	    // prepare() is synchronous, so it runs on this thread rather than the
		    	    // caller's.
		    	    try {
	    	    		mp.setDataSource(lista.get(0));
		    	        mp.prepare();
		    	        mp.start();
		    	    } catch (Exception e){
						Log.e("sonido",e.getMessage());
						mp.release();
						noSound=false;
					}
		    	}
		    }.start();
	}
	
}
