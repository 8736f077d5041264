/*
 * Writes text lines to a UTF-8 file named lugar+nombre plus the current milliseconds, so each
 * openLog creates a new file.
 */
package com.obdera.oruxmaps.utilidades;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FileLogger {
	private BufferedWriter fw;
	private FileOutputStream file;
	public void openLog(String nombre, String lugar){
		try {
			file = new FileOutputStream(lugar+nombre+System.currentTimeMillis());
			fw = new BufferedWriter(new OutputStreamWriter(file,"UTF8"));
		} catch (Exception e) {
			fw=null;
		} 
	}
	
	public void closeLog(){
		try{
			if (fw!=null) fw.close();
			if (file!=null) file.close();
		}catch (Exception e){
		}
	}
	
	/**
	 * Does nothing when opening failed; output stays buffered until closeLog.
	 */
	public void log(String texto){
		if (fw!=null)
			try {
				fw.write(texto);
				fw.write('\n');
			} catch (IOException e) {
			} 
	}
}
