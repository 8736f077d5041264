/*
 * Singleton that reads binary packets from a Bluetooth heart-rate sensor, checks each with a CRC
 * and accumulates a HeartBeatLog of beats per minute with timestamps, maximum, minimum, running
 * mean and battery level. Packets arrive through mHandler and are processed only if 2 s have
 * passed since the last accepted beat. Each accepted beat refreshes the display strings served by
 * dameValor and is passed to the CallMeHeartBeat listener. connect starts a fresh log, and
 * disconnect drops the listener so later packets are ignored.
 */
package com.obdera.oruxmaps.mapas;

import android.os.Handler;
import android.os.Message;

import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.bluetooth.BluetoothService;
import com.obdera.oruxmaps.mapas.interfaces.CallMeHeartBeat;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.TrackDBAdapter;

import java.util.ArrayList;

public class HeartLogger implements Observable{
	public static final int MSG_HB_CONNECTED = 53330;
	public static final int MSG_HB_CONNECTION_LOST = 53331;
	public static final int MSG_HB_UNABLE_CONNECT = 53332;
	private long lastSentBeat;
	private Handler stateListener;
	private CallMeHeartBeat hblistener;
	private static HeartLogger yo;
	private HeartBeatLog heartBeatLog = new HeartBeatLog();
	
	/**
	 * As a field initializer, this runs before the constructor body, so it already exists when the
	 * constructor passes it to BluetoothService.
	 */
	private final Handler mHandler = new  Handler () {
		public void handleMessage(Message  msg) {
			switch (msg.what) {
			case BluetoothService.MESSAGE_STATE_CHANGE: // state change
				switch (msg.arg1) {
				case BluetoothService.STATE_CONNECTED: // connected
					if (stateListener != null) stateListener.sendEmptyMessage(MSG_HB_CONNECTED);
					break;
				}
				break;
			case BluetoothService.MESSAGE_READ: // bytes read
				byte[] readBuf = (byte[]) msg.obj;
				// Packets arriving within 2000 ms of the last accepted beat are discarded.
				if (System.currentTimeMillis() - lastSentBeat > 2000) 
					trataMensaje(readBuf, msg.arg1);
				break;
			case BluetoothService.MESSAGE_FAILED: // unable to connect
				if (stateListener != null) stateListener.sendEmptyMessage(MSG_HB_UNABLE_CONNECT);
				break;
			case BluetoothService.MESSAGE_LOST: // connection lost
				if (stateListener != null) stateListener.sendEmptyMessage(MSG_HB_CONNECTION_LOST);
				break;
			}
		}
	};
	private AppStatus status;
	private BluetoothService mBTService;
	
	/**
	 * The display strings stay empty until the first beat; def is used only by setBpm when the log
	 * holds no beats.
	 */
	private String bpm = "";
	private String def = "---";
	private String bpmMax = "";
	private String bpmMin = "";
	private String bpmMed = "";
	private String bat = "";
	
	private HeartLogger(){
		status = AppStatus.getInstance();
		mBTService = new BluetoothService(status, mHandler,BluetoothService.BTMsgType.ARRAYBYTE);
	}
	public HeartBeatLog getHeartBeatLog(){
		return heartBeatLog;
	}
	
	
	/**
	 * bpm and bpmTime are parallel lists sharing an index. minBpm starts at Integer.MAX_VALUE so
	 * the first beat always becomes the minimum.
	 */
	public static class HeartBeatLog{
		public int maxBpm;
		public int minBpm = Integer.MAX_VALUE; 
		public float mediaBpm;
		public long trackId = -1;
		public int bat;
		public int lastBpmInDB;
		public ArrayList<Integer> bpm = new ArrayList<Integer>();
		public ArrayList<Long> bpmTime = new ArrayList<Long>();
		public void updateDB(){
			// Any failure, such as there being no active track, is swallowed silently.
			try {TrackLogger.getTrackLogger().track.getDatabase().insertHeartLog(this);}catch(Exception e){}
		}
		public static ArrayList<HeartBeatLog> fromDB(long trackId){
			// Returns null when the read fails.
			try {return new TrackDBAdapter().getHeartLog(trackId, true);}catch(Exception e){return null;}
		}
	}
	public static HeartLogger getHeartLogger() {
		if (yo == null) {
			yo = new HeartLogger();
		}
		return yo;
	}
	
	public void connect(String address, Handler stateListener, CallMeHeartBeat hblistener){
		this.stateListener = stateListener;
		mBTService.connect(address);
		this.hblistener = hblistener;
		// Each connect discards the previous statistics unless they were stored earlier.
		heartBeatLog = new HeartBeatLog();
	}
	public void disconnect(){
		mBTService.stop();
		hblistener = null;
	}
	
	private void trataMensaje(byte[] msg, int len) {
		if (hblistener != null && msg != null && msg.length > 12 && checkSum(msg)) {
			// Byte 12 holds the heart rate, read unsigned; values outside 25..225 are dropped
			// without moving lastSentBeat.
			int pos = msg[12] & 0xFF;
			if (pos<25 || pos>225) return;
			long timeMillis = System.currentTimeMillis();
			lastSentBeat = timeMillis;
			if (pos>heartBeatLog.maxBpm) heartBeatLog.maxBpm=pos;
			if (pos<heartBeatLog.minBpm) heartBeatLog.minBpm=pos;
			int i = heartBeatLog.bpm.size();
			// Running mean: with a mean of 70 over 2 beats, a new 76 gives (70*2 + 76)/3 = 72.
			heartBeatLog.mediaBpm = (heartBeatLog.mediaBpm*i + pos)/(i+1);
			heartBeatLog.bpm.add(pos);
			heartBeatLog.bpmTime.add(timeMillis);
			// Byte 11 holds the battery level, read unsigned.
			heartBeatLog.bat = msg[11] & 0xFF; 
			resetAllObs();
			// The mean is truncated to an int for the listener.
			hblistener.callMe(pos, timeMillis, heartBeatLog.maxBpm, heartBeatLog.minBpm , (int) heartBeatLog.mediaBpm);
		}
	}
	
	/**
	 * cad[2] is the payload length. Bytes 3 to 2+length feed a bitwise CRC-8 with reflected
	 * polynomial 0x8C, and the expected value sits at index 3+length. A length of 10 checks bytes
	 * 3..12 against byte 13, so the packet needs at least 14 bytes.
	 */
	private boolean checkSum(byte[] cad){
		int len = cad.length;
		if (len<5) return false;
		byte crc = 0b00000000; 
		int limit = (cad[2] & 0xFF) + 3; 
		if (limit >= len) return false;
		byte origCrc = cad[limit];
		for(int i=3; i<limit; i++){
			crc ^= cad[i]; //crc = crc xor buffer[i]
			for (int j = 0; j < 8; j++) {
				if ((crc & 1) != 0) {
					crc = (byte) ((((crc &0xff) >> 1)) ^ 0b10001100);
				} else {
					crc = (byte) (((crc &0xff) >> 1));
				}
			}
		} 
		return crc == origCrc;	
	}
	@Override
	public String dameValor(int key){
		String resu =	"";
		switch (key){
		case 0: resu = bpm;		
			break;
		case 1: resu = bpmMin;		
			break;
		case 2: resu = bpmMax;		
			break;
		case 3: resu = bpmMed;		
			break;
		case 4: resu = bat;		
			break;
		}
		return resu;
	}
	private void resetAllObs(){
		setBpm();
		setBpmMax();
		setBpmMin();
		setBpmMed();
		setBat();
	}
	private void setBpm(){
		int len = heartBeatLog.bpm.size();
		if (len > 0) bpm =""+heartBeatLog.bpm.get(len-1);
		else bpm = def;
	}
	private void setBpmMax(){		
		bpmMax = ""+heartBeatLog.maxBpm;
	}
	private void setBpmMin(){		
		bpmMin = ""+heartBeatLog.minBpm;		
	}
	private void setBpmMed(){		
		bpmMed = ""+(int)heartBeatLog.mediaBpm;		
	}
	private void setBat(){		
		bat = ""+heartBeatLog.bat;		
	}
}
