/*
 * Shows the acercade layout as a full-window, title-less themed screen that carries the app's
 * install id. A pre-draw AcercadeLayoutListener receives the main, header, scroll and button
 * views. The two buttons get AcercadeCloseListener and AcercadeLinkListener, and onDestroy unbinds
 * the content view tree.
 */
package com.obdera.oruxmaps.actividades;

import android.os.Bundle;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import unnamed.AcercadeCloseListener;
import unnamed.AcercadeLayoutListener;
import unnamed.AcercadeLinkListener;
import unnamed.AppUtils;
import unnamed.ViewUnbinder;

public class DialogActivityAcercade extends SherlockActivity
{
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
	   // The theme is set before super.onCreate, and the title feature is requested before
	   // setContentView, because each must come before its counterpart.
	   setTheme(Aplicacion.instance.settings.activityTheme);
      super.onCreate(savedInstanceState);
      AppUtils.init();
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.acercade);
      getWindow().setLayout(-1, -1);
      TextView localTextView = (TextView)findViewById(R.id.acercade_texto);
      // Shown as "Id: " followed by whatever getInstallId returns.
      localTextView.setText("Id: " + Aplicacion.instance.getInstallId());
      LinearLayout main = (LinearLayout)findViewById(R.id.acercade_view);
      RelativeLayout header = (RelativeLayout)findViewById(R.id.acercade_layout);
      ScrollView scroll = (ScrollView)findViewById(R.id.acercade_scroll);
      LinearLayout buttons = (LinearLayout)findViewById(R.id.acercade_buttons_layout);
      main.getViewTreeObserver().addOnPreDrawListener(new AcercadeLayoutListener(this, main, header, scroll, buttons));
      ((Button)findViewById(R.id.acercade_cerrar)).setOnClickListener(new AcercadeCloseListener(this));
      ((Button)findViewById(R.id.acercade_enlace)).setOnClickListener(new AcercadeLinkListener(this));
   }

   @Override
   protected void onDestroy()
   {
      ViewUnbinder.unbind(findViewById(16908290));
      super.onDestroy();
   }
}
