package unnamed;

import android.graphics.Bitmap;

/**
 * One user of the multitracking friend lists: the accounts the user shares with ("shared") and
 * the ones the user wants to follow ("wanted").
 */
public class MultitrackUserEntry {

    public enum ListType {COMPARTIDOS, DESEADOS}

    public Long id;
    public long userId;
    public String email;
    public String nick;
    public boolean enabled;
    public Bitmap photo;
    public ListType listType;
    public int type;
    public int icon;
}
