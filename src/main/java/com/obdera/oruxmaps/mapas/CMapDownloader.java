/*
 * Reads map files that start with CompeGPSRasterImage and decodes their tiles into Android
 * bitmaps. The RmapFile constructor opens the file read-only and reads, in order, the main header
 * (dimensions, an optional color table, zoom-level offsets), the header of each zoom level, and
 * then the map info text. A ZoomLevel loads its tile offset table on the first tile request. After
 * that, each tile is either JPEG data (tag 7) or compressed palette data (tag 2), which is
 * expanded through the shared color table. One file pointer, inflater and set of buffers serve all
 * zoom levels of a file, and close also ends the inflater.
 */
package com.obdera.oruxmaps.mapas;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.Inflater;

public class CMapDownloader 
{
    
    /**
     * A tag-2 tile inflates into at most this many bytes, and colorBuffer holds this many pixels.
     */
    public static final int BUFFER = 65536;

 
    
    public static class RmapFile extends RandomAccessFile{
	    private static final String COMPE = "CompeGPSRasterImage";

	    /**
	     * buffer, colorTable and colorBuffer are allocated only in setColorTable and are shared by
	     * every ZoomLevel.
	     */
	    private byte[] buffer;
	    private int[][] colorTable;
	    private int[] colorBuffer;
	    /**
	     * Points to this same object; ZoomLevel methods seek and read through it.
	     */
	    private RmapFile rmapFile;
	    public String name="";
		public int width=0;
	    public int height=0;
	    public int tileWidth=0;
	    public int tileHeight=0;
	    public double longitudeMin=0.0;
	    public double longitudeMax=0.0;
	    public double latitudeMin=0.0;
	    public double latitudeMax=0.0;
	    public long mapDataOffset=0;
	    public ZoomLevel[] zoomLevels=null;
	    public String mapInfo;
	    Inflater inflater = new Inflater();
	    

	    public RmapFile(File file) throws FileNotFoundException, IOException {
    		super(file,"r");
    		this.name = file.getName();
    		rmapFile=this;
    		init();
	    }

	    @Override
	    public void close() throws IOException {
	    	try {
	    		super.close();
	    	} finally {
	    		inflater.end();
	    	}
	    }

	    /** reads the headers and the map info */
	    private void init() throws IOException{
	    		// The order matters: readMainHeader fills zoomLevels and mapDataOffset. The zoom
	    		// headers leave the file pointer where readMapInfo starts reading when
	    		// mapDataOffset is 0.
	    		readMainHeader();readZoomLevels();readMapInfo();
	    }
	    
	    private void readZoomLevels() throws IOException 
    	{
    		for ( ZoomLevel zl: zoomLevels)
    			zl.readZoomHeader(this);
	    }	    
	    
	    /**
	     * Little-endian: the bytes 01 02 03 04 give 0x04030201, and 10 00 00 00 gives 16.
	     */
	    private int readIntI() throws IOException {
	        
	    	final int ch1 = read();
			final int ch2 = read();
			final int ch3 = read();
			final int ch4 = read();
			
			return (ch4 << 24)+(ch3 << 16)+(ch2 << 8)+(ch1 << 0);
	    }
	    
	    /**
	     * Little-endian 64-bit value; the upper four bytes are cast to long before shifting so
	     * they do not wrap in int arithmetic.
	     */
	    private long readLongI() throws IOException {
	       
	    	final int ch1 = read();
			final int ch2 = read();
			final int ch3 = read();
			final int ch4 = read();
			final int ch5 = read();
			final int ch6 = read();
			final int ch7 = read();
			final int ch8 = read();

			return ((long) ch8 << 56) + ((long) ch7 << 48) + ((long) ch6 << 40) + ((long) ch5 << 32) + ((long) ch4 << 24)
					+ (ch3 << 16) + (ch2 << 8) + (ch1<<0);
	    }

	    
	    /**
	     * Rejects lengths that are negative or larger than the bytes left after the pointer: with
	     * 100 bytes and the pointer at 90, 10 passes and 11 fails.
	     */
	    private void checkLength(long len) throws IOException {
	        if (len < 0 || len > length() - getFilePointer())
	            throw new IOException("invalid length");
	    }

	    /**
	     * Each entry takes four bytes in blue, green, red, reserved order. The table always has
	     * 256 rows, and rows beyond length stay zero.
	     */
	    private void setColorTable(long filePointer, int length) throws IOException{
	    	if (length < 0 || length > 256)
	    		throw new IOException("invalid color table");
	    	buffer = new byte[BUFFER];
	        colorTable = new int[256][3];
  	    	colorBuffer = new int[BUFFER];
	    	for (int i=0;i<length;++i) {
                colorTable[i][2] = readByte()&255; //b
                colorTable[i][1] = readByte()&255;//g
                colorTable[i][0] = readByte()&255;//r
                readByte(); // reserved
	    	}
	    }

	    /** reads the dimension of the map */
	    private void readDims() throws IOException{
	        width = readIntI();
	        // The height is stored negated, so a stored -480 gives 480.
	        height = -readIntI();
	        readIntI();
	        readIntI();
	        tileWidth = readIntI();
	        tileHeight = readIntI();
	        mapDataOffset = readLongI();
	    }

	    private void readMainHeader() throws IOException {
            int fformat;
            seek(0);
	        byte[] tag = "CompeGPSRasterImage".getBytes();
	        byte[] header = new byte[tag.length];
	        read(header);
	        if (!COMPE.equals(new String(header))){
	        	throw new IOException("no compe file");
	        }
                       
            fformat = readIntI();

            // Format 5 reads dimensions and then the color table. Formats 8 and 10 read a color
            // count and bytes per pixel; a non-zero bytes-per-pixel value jumps to offset 562
            // before the dimensions, and the color table is read only when the color count is 2.
            // Other formats read the zoom count right after the format field.
            if(fformat == 5) {
                readDims();
                int length = readIntI();
                setColorTable(getFilePointer(),length);
            } else if(fformat == 10 || fformat == 8) {
            	int nroColores = readIntI();
            	int bytesPorPixel = readIntI();
           		
            	if (bytesPorPixel == 0)
            		;
            	else
            		seek(562);
        		
                readDims();
                int length = readIntI();
    	    	if (nroColores == 2)
    	    		setColorTable(getFilePointer(), length);
            }else{
            	//cualquier otro tipo no soportado. no se que hay que hacer en esos casos
            }

            final int zc = readIntI();
            // The zoom count must be between 1 and 25.
            if(zc == 0 || zc > 25)
                throw new IOException("wrong zoom levels");

            zoomLevels = new ZoomLevel[zc];
            for(int z = 0; z < zoomLevels.length; ++z) {
                zoomLevels[z] = new ZoomLevel();
                // An offset of 0 means the zoom header follows at the current position.
                zoomLevels[z].offset = readLongI();
            }
	    }
	    
	    private void readMapInfo() throws IOException {
	        // With no stored offset, the map info is read from the current position, and that
	        // position is recorded.
	        if(mapDataOffset == 0) 
	            mapDataOffset = getFilePointer();
	        else
	            seek(mapDataOffset);

	        // skip one field, then read the length-prefixed map info
	        readIntI();
	        int cont = readIntI();
	        checkLength(cont);
	        byte[] cad = new byte[cont];
	        read(cad);
	        mapInfo = new String(cad);
	    }

	    public class ZoomLevel{
	    	public int width;
	    	public int height;
	    	private long offset;
	    	public int xTiles;
	    	public int yTiles;
	        public long[][] jpegOffsets;
	        
	        public void readZoomHeader(RmapFile rmap) throws IOException {
	            // An offset of 0 takes the current position and records it, so loadJpegAtOffset
	            // does not later reject this level.
	            if(offset == 0)
	                offset = rmap.getFilePointer();
	            else
	                rmap.seek(offset);

	            width = rmap.readIntI();
	            height = -rmap.readIntI();
	            xTiles = rmap.readIntI();
	            yTiles = rmap.readIntI();
	        }
	        
            /**
             * Maps each of the first tot index bytes through colorTable to an opaque ARGB pixel;
             * for example, an entry with r=10, g=20, b=30 gives 0xFF0A141E. It returns the shared
             * colorBuffer, which the next tile overwrites.
             */
            private int[] bitmapiza(byte[] output, int tot)
            {
            	byte index;
            	int r=0,g=0,b=0;
            	for (int i=0;i<tot;i++)
            	{
            		index = output[i];
            		int h = index&255;
            		r = (colorTable[h][0]); 
            		g = (colorTable[h][1]); 
            		b = (colorTable[h][2]);
            		int n = (255<<24) | (r<<16) | (g<<8) | b  ; 
            	    colorBuffer[i] = n;
            	}
            	return colorBuffer;
            }
	        
            synchronized void loadOffsetsTable() throws IOException 
            {
	            if(jpegOffsets == null) {
	            	// The offset table starts 16 bytes past the zoom header, after its four int
	            	// fields. It is stored row by row (y outer, x inner) and kept as [x][y].
	            	rmapFile.seek(offset+16);
	            	long remaining = (rmapFile.length() - rmapFile.getFilePointer()) / 8;
	            	// Each entry takes 8 bytes, and the product is computed in long. A 3x4 grid
	            	// needs 12 entries, so at least 96 bytes must remain.
	            	if (xTiles < 0 || yTiles < 0 || (long) xTiles * Math.max(1, yTiles) > remaining)
	            		throw new IOException("invalid tile count");
	            	jpegOffsets = new long[xTiles][yTiles];
	            	for(int y = 0;y < yTiles;++y) 
	            		for(int x = 0;x < xTiles;++x) 
	            			jpegOffsets[x][y] = rmapFile.readLongI();
	        	}
            }
            
	        /**
	         * Synchronized on this zoom level only, even though the file pointer and buffers
	         * belong to the whole file.
	         */
	        public synchronized Bitmap loadJpegAtOffset(int xx, int yy) throws IOException {
	            if(offset == 0)
	                throw new IOException("offset == 0");

	        	if(jpegOffsets == null) {
	        		loadOffsetsTable();
	        	}
	        	Bitmap bitmap;
	        	
	        	rmapFile.seek(jpegOffsets[xx][yy]);
	            
	            final int TagId = rmapFile.readIntI();
	        	int TagLen;
	        	// Tag 7 holds a length followed by JPEG bytes; decodeByteArray returns null when
	        	// the bytes cannot be decoded.
	        	if (TagId==7)
	        	{
	                TagLen = rmapFile.readIntI();
	                rmapFile.checkLength(TagLen);
	                final byte[] jpegImageBuf = new byte[TagLen];
	                rmapFile.readFully(jpegImageBuf);
		            bitmap = BitmapFactory.decodeByteArray(jpegImageBuf, 0, jpegImageBuf.length);
    	        }else if(TagId==2){
    	        	int widht = rmapFile.readIntI(); //el width
                    int height = -rmapFile.readIntI(); // el heigh
                    
                    TagLen=rmapFile.readIntI(); // number of bytes of compressed data
                    rmapFile.checkLength(TagLen);
                    
                    final byte[] imageBuf = new byte[TagLen];
                    
                    rmapFile.readFully(imageBuf);
                    
	            	inflater.setInput(imageBuf);
	
	            	int size = -1;
	            	try
	            	{
	            		size = inflater.inflate(buffer);
		                
		                // The stored width is replaced by inflated size divided by height: 65536
		                // bytes at height 256 give width 256.
		                if (height>0)
		                	widht=size/height;
		                
		            
		                int[] out = bitmapiza(buffer,height*widht);
		                
		                
		                bitmap = Bitmap.createBitmap(out, widht, height, Bitmap.Config.ARGB_8888);
	            	}catch(Exception e){
	            		throw new IOException("cannot decode tile", e);
	            	}finally{
	            		// Resetting lets the same inflater accept the next tile's data.
	            		inflater.reset();
	            	}
    	        }else{
                    throw new IOException("TagId != 7|2");            	        	
    	        }
	            
	            return bitmap;
	        }
	    }
    }
}
