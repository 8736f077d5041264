/*
 * Shows the changelog using the same layout handling as DialogActivityAcercade: the same view ids,
 * the same pre-draw AcercadeLayoutListener and the same full-window, title-less theme. Here the
 * acercade_enlace button closes the screen through AcercadeCloseListener instead of opening a
 * link. The text is the new_ and changelog_subtitle strings, a blank line, then each Changelog
 * array entry.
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

import unnamed.AppUtils;
import unnamed.AcercadeCloseListener;
import unnamed.AcercadeLayoutListener;
import unnamed.ViewUnbinder;

public class DialogActivityChangelog extends SherlockActivity
{
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
	   setTheme(Aplicacion.instance.settings.activityTheme);
      super.onCreate(savedInstanceState);
      AppUtils.init();
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.changelog);
      getWindow().setLayout(-1, -1);
      LinearLayout main = (LinearLayout)findViewById(R.id.acercade_view);
      RelativeLayout header = (RelativeLayout)findViewById(R.id.acercade_layout);
      ScrollView scroll = (ScrollView)findViewById(R.id.acercade_scroll);
      LinearLayout buttons = (LinearLayout)findViewById(R.id.acercade_buttons_layout);
      main.getViewTreeObserver().addOnPreDrawListener(new AcercadeLayoutListener(this, main, header, scroll, buttons));
      ((Button)findViewById(R.id.acercade_enlace)).setOnClickListener(new AcercadeCloseListener(this));
      // Entries are appended with no separator, so any line breaks between them come only from the
      // array strings themselves.
      StringBuilder text = new StringBuilder();
      text.append(getString(R.string.new_));
      text.append(getString(R.string.changelog_subtitle));
      text.append("\n\n");
      String[] entries = getResources().getStringArray(R.array.Changelog);
      // When the array is null the loop is skipped, leaving only the heading and the blank line.
      if (entries != null)
         for (String entry : entries)
            text.append(entry);
      ((TextView)findViewById(R.id.acercade_texto)).setText(text.toString());
   }

   @Override
   protected void onDestroy()
   {
      ViewUnbinder.unbind(findViewById(16908290));
      super.onDestroy();
   }
}
