/*
 * Integer message codes posted to Handlers across the app. The high hex digits group them: D for
 * UI refresh, E for overlay events and F for track results.
 */
package com.obdera.oruxmaps.utilidades;

public class MensajesConstantes
{
    public static final int MSG_UI_REFRESH = 0x0FFFD001;
    public static final int MSG_DASHBOARD_REFRESH = 0x0FFFD002;

    public static final int MSG_OVERLAY_UPDATED=0x0FFFE001;
    /**
     * Package-visible only; OverlayLayerManager posts it with the track list in the message's obj
     * field.
     */
    protected static final int MSG_OVERLAY_TRACKS=0x0FFFE002;
    
    public static final int MSG_TRACK_UPDATED_OK=0x0FFFF001;
    public static final int MSG_TRACK_UPDATED_KO=0x0FFFF002;
    public static final int MSG_TRACK_DELETED_OK=0x0FFFF003;
    public static final int MSG_TRACK_DELETED_KO=0x0FFFF004;
    public static final int MSG_TRACK_WPTS_UPDATED=0x0FFFF005;



}
