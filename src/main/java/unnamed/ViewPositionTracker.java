/*
 * Holds one integer position. begin and setPosition record the given scrollY, reset and
 * resetPosition set it back to 0, and getPosition reads it back. It is 0 until begin or
 * setPosition runs.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

public class ViewPositionTracker
{
    public final ViewGroup parent;
    public int position;

    public ViewPositionTracker (ViewGroup parent)
    {
        this.parent = parent;
    }

    public int getPosition() {
        return position;
    }

    public void begin(View view, View parent, int scrollY)
    {
        setPosition (view, parent, scrollY, 0);
    }

    public void setPosition (View header, View list, int scrollY, int type)
    {
        position = scrollY;
    }

    public void reset (View parent)
    {
        resetPosition (parent, 0);
    }

    public void resetPosition (View header, int type)
    {
        position = 0;
    }
}
