/*
 * Holds platform AudioAttributes plus a legacy stream type. Equality and hashing use only the
 * attributes, so two wrappers with equal attributes but different stream types compare equal.
 */
package unnamed;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AudioAttributesWrapper implements Marker{

  public AudioAttributes audioAttributes;

  /**
   * Stays -1 until assigned.
   */
  public int legacyStreamType = -1;


	/**
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioAttributesWrapper)) {
			return false;
		}
    AudioAttributesWrapper aac = (AudioAttributesWrapper) o;
    return (audioAttributes.equals(aac.audioAttributes));
    
  }

  /**
   * @see Object#hashCode()
   */
	@Override
	public int hashCode() {
	    return audioAttributes.hashCode();
	}

  /**
   * @see Object#toString()
   */
	@Override
	public String toString() {
		// The stream type is not included in the text.
		return "AudioAttributesCompat: audioattributes=" + audioAttributes
            ;
	}
}
