/*
 * Switches a view to software rendering, using the API level 11 setLayerType call.
 */
package com.obdera.oruxmaps.utilidades;

import android.view.View;

public class VersionComp11
{

    public static void setLayerType(View v)
    {
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

}
