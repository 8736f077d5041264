/*
 * Loads map tile blobs from an SQLite tiles table and can DES-decrypt them afterwards. Each row is
 * found by the hex MD5 of the cache name joined with the x, y and z values. The constructor builds
 * the digest and, when a key is given, a DesDecryptor; setKey can install or replace that
 * decryptor later. loadTile returns the stored bytes unchanged, and decrypt is a separate step
 * that passes data through untouched when no decryptor exists. readMidSample reads a fixed
 * 128-byte window from the middle of the database file.
 */
package unnamed;

import android.database.Cursor;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class EncryptedTileCache extends ImageDatabase {

	public String cacheName;
	public DesDecryptor decryptor;
	public MessageDigest md5Digest;


	public 	EncryptedTileCache(String dataBaseName, String key,
			   				   String cache_name){
		super(dataBaseName);
		this.cacheName = cache_name;
		if (key != null){
			// With a null key no decryptor is created, and decrypt returns its input as given.
			this.decryptor = new DesDecryptor(key);
		}
		try {
			md5Digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}
	}
	
	@Override
	public byte[] loadTile(int x, int y, int z) {

		byte[] bt = null;
		if (this.db == null) return null;

		// generar md5(cache_name+'_x_y_z')
		StringBuilder sbImageName = new StringBuilder()
			.append(this.cacheName)
			.append("_")
			.append(x)
			.append("_")
			.append(y)
			.append("_")
			.append(z);

		// The one digest object is shared across calls and reset here, so calls to loadTile on the
		// same instance must not overlap.
		md5Digest.reset();
		try {
			md5Digest.update(sbImageName.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) { }

		// Signum 1 treats the 16 digest bytes as a non-negative number. toString(16) then drops
		// leading zeros, so a digest whose first byte is 0x0f yields a 31-character lowercase key
		// instead of 32 characters.
		BigInteger md5Int = new BigInteger(1, md5Digest.digest());

		try (Cursor cursor = db.query("tiles", columns, "x='"
								+ md5Int.toString(16) + "'", null, null, null, null)) {
			// Only the first matching row is read. With no match, or if the query throws, the
			// method returns null.
			if (cursor.getCount() > 0) {
				cursor.moveToNext();
				return cursor.getBlob(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bt;
	}
	
	@Override
	public byte[] decrypt(byte[] blob) {
		byte[] bblob = blob;
		if (this.decryptor != null){
			bblob = this.decryptor.decrypt(bblob);
		}
		return bblob;
	}
	
	// Reads 128 bytes from the middle of the database file
	public byte[] readMidSample(){
		File file = new File(dbPath);
		long lenght = file.length();
		// The read starts at half the file length, rounded down. Near the end of a small file
		// fewer than 128 bytes may be filled, and if the file cannot be opened the all-zero buffer
		// is returned.
		long half = lenght/2;
		int BUF_SIZE = 128;
		byte[] buf = new byte[BUF_SIZE];
		try (RandomAccessFile raf = new RandomAccessFile(file,"r")) {
			raf.seek(half);
			raf.read(buf);
		} catch (Exception e1) {
		}
		return buf;
	}

	public void setKey(String key){
		this.decryptor = new DesDecryptor(key);
	}

	public static class DesDecryptor {
	  public Cipher cipher;

	  public DesDecryptor(String encryptionKey) {
	    try {
	      DESKeySpec desKeySpec = null;
		try {
		      // The key string is turned into UTF-8 bytes, and DESKeySpec uses the first 8 of them
		      // as the DES key.
		      desKeySpec = new DESKeySpec(encryptionKey
		          .getBytes("UTF8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	      SecretKeyFactory keyFactory = SecretKeyFactory
	          .getInstance("DES");
	      Key key = keyFactory.generateSecret(desKeySpec);
	      cipher = Cipher.getInstance(key.getAlgorithm());
	      // The cipher is set up for decryption only, with the provider's default mode and padding
	      // for plain DES.
	      cipher.init(Cipher.DECRYPT_MODE, key);

	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	  }

	  public byte[] decrypt(byte[] encryptedBlob) {
	    try {
	      return cipher.doFinal(encryptedBlob);
	    } catch (Exception e) {
	      e.printStackTrace();
	    }
	    // Any failure, such as bad padding from a wrong key or a cipher that was never set up,
	    // yields null.
	    return null;
	  }
	}
}
