/*
 * Holds the state of one transfer as public fields, with setters and getters that only assign or
 * return them and do no checks or synchronization. Arrays and the list are stored by reference, so
 * a caller that changes them later also changes the record. Fields are filled one at a time, so
 * any of them may still hold its default when read.
 */
package unnamed;

import java.util.ArrayList;

public class TransferRecord{
	public PaintUtils owner;
	public long timestamp;
	/**
	 * Starts at -1, not Java's default 0, so a record whose index was never set is distinct from
	 * one at position 0.
	 */
	public int index=-1;
	/**
	 * The raw ArrayList type means element types are not checked at compile time, so readers must
	 * cast the items.
	 */
	public ArrayList items;
	public byte[] header;
	public byte[] data;
	public String message;
	public int status, type, length, pageSize, offsetX, offsetY;
	/**
	 * Both offsets start at 0; totalBytes keeps Java's default, also 0.
	 */
	public long startOffset=0, endOffset=0, totalBytes;
	public boolean ready, cancelled, visible;
	public TransferListener listener;
	public char[] chars;
	public boolean loaded=false;
	
	public void setData(byte[] b){
		data=b;
	}
	public void setPageSize(int n){
		pageSize=n;
	}
	public void setTotalBytes(long l){
		totalBytes=l;
	}
	public void setChars(char[] c){
		chars=c;
	}
	public void setOffsetX(int i){
		offsetX=i;
	}
	public void setEndOffset(long l){
		endOffset=l;
	}
	public void setOffsetY(int i){
		offsetY=i;
	}
	public void setListener(TransferListener l){
		listener=l;
	}
	public PaintUtils getOwner(){
		return owner;
	}
	public long getTimestamp(){
		return timestamp;
	}
	public int getLength(){
		return length;
	}
	public long getStartOffset(){
		return startOffset;
	}
	public int getIndex(){
		return index;
	}
	public ArrayList getItems(){
		return items;
	}
	public int getStatus(){
		return status;
	}
	public String getMessage(){
		return message;
	}
	public long getTotalBytes(){
		return totalBytes;
	}
	public char[] getChars(){
		return chars;
	}
	public long getEndOffset(){
		return endOffset;
	}
	public boolean isCancelled(){
		return cancelled;
	}
	public boolean isVisible(){
		return visible;
	}
	public void setOwner(PaintUtils o){
		owner=o;
	}
	public void setTimestamp(long t){
		timestamp=t;
	}
	public void setLength(int n){
		length=n;
	}
	public void setStartOffset(long l){
		startOffset=l;
	}
	public void setHeader(byte[] b){
		header=b;
	}
	public void setReady(boolean b){
		ready=b;
	}
	public void setCancelled(boolean b){
		cancelled=b;
	}
	public void setIndex(int n){
		index=n;
	}
	public void setItems(ArrayList a){
		items=a;
	}
	public void setStatus(int n){
		status=n;
	}
	public void setMessage(String s){
		message=s;
	}
	public void setType(int n){
		type=n;
	}
	public void setVisible(boolean b){
		visible=b;
	}
}
