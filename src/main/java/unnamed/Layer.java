package unnamed;

/**
 * Subclasses must implement paint. The input handlers default to "not handled" and clipping to
 * none.
 */
public abstract class Layer
{
	public l23 layer;
	public by0 host;
    /**
     * Starts visible. isVisible reads it without locking.
     */
    public boolean visible = true;
    
    public final synchronized void suspendLayer()
    {
        // Does nothing while no layer is assigned.
        if (layer != null)
        {
        	layer.a();
        }
    }
    
    public void onAttach()
    {
    }
    
    public final synchronized void removeLayer()
    {
        // A second call throws. onDetach runs after the field is cleared, while the lock is still
        // held.
        if (layer == null)
        {
            throw new IllegalStateException("layer is not assigned");
        }
        layer = null;
        onDetach();
    }
    
    public void onDetach()
    {
    }
    
    public abstract void paint(bf0 area, byte zoom, pi0 canvas,
            qr2 topLeft);
    
    /**
     * Returns the clip shape of this layer.
     *
     * @return {@code null} by default.
     */
    public rw1 getClipShape()
    {
        return null;
    }
    
    /**
     * @return true if the event was handled; {@code false} by default.
     */
    public boolean handleArea(float xMove, float yMove, float x, float y)
    {
        return false;
    }
    
    public boolean handlePress(rw1 bb, qr2 tlPt,
            qr2 brPt)
    {
        return false;
    }
    
    public boolean handleRelease(rw1 bb, qr2 tlPt,
            qr2 brPt)
    {
        return false;
    }
    
    /**
     * Checks, whether this layer is visible.
     *
     * @return {@code true}  if the layer is visible, otherwise {@code false}.
     */
    public final boolean isVisible()
    {
        return visible;
    }
}
