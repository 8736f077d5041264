/*
 * Builds the detail panel for one map point. dameViewWpt inflates a layout and adds a button row
 * chosen by formato, with each button tagged with the point. It adds one clickable row per
 * attached file that opens images, audio or video in an outside viewer. It then fills in the name,
 * an HTML description, formatted coordinates, altitude, time and the given distance text. Units
 * and datum come from the shared AppStatus instance, read on each call, and the caller owns the
 * returned view.
 */
package com.obdera.oruxmaps.misviews;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.mapas.Geocache;
import com.obdera.oruxmaps.mapas.PuntoInteresMapa;
import com.obdera.oruxmaps.mapas.WaypointExtension;
import com.obdera.oruxmaps.utilidades.CoordUtil;

import java.io.File;

/**
 * The Class ViewConstructor.
 */
public class ViewConstructor {
	
	/** The layout inflater. */
	private LayoutInflater layoutInflater;
	
	/** The activity. */
	private Activity activity;

	/**
	 * Instantiates a new view constructor.
	 * 
	 * @param act
	 *            the act
	 * @param li
	 *            the li
	 */
	public ViewConstructor(Activity act, LayoutInflater li) {
		this.layoutInflater = li;
		this.activity = act;
	}

	/**
	 * Dame view wpt.
	 * 
	 * @param wpt
	 *            the wpt
	 * @param formato
	 *            the formato
	 * @param distanciaCentro
	 *            the distancia centro
	 * @param goToListener
	 *            the go-to button listener
	 * @param deleteOrGeocacheListener
	 *            the delete (formato 1) or geocache (formato 2) button listener
	 * @param editListener
	 *            the edit button listener
	 * @return the view
	 */
	public View dameViewWpt(final PuntoInteresMapa wpt, int formato, String distanciaCentro, View.OnClickListener goToListener,
			View.OnClickListener deleteOrGeocacheListener, View.OnClickListener editListener) {
		// Read fresh on each call, so the coordinate format, datum and altitude unit follow the
		// current settings.
		AppStatus status = AppStatus.getInstance();

		LinearLayout llo = (LinearLayout) layoutInflater.inflate(R.layout.informe_wpt_track, null);
		TextView tv0_1 = (TextView) llo.findViewById(R.id.widget0_1);
		TextView tv0_2 = (TextView) llo.findViewById(R.id.widget0_2);
		TextView tv0_3 = (TextView) llo.findViewById(R.id.widget0_3);
		TextView tv0_3b = (TextView) llo.findViewById(R.id.widget0_3b);
		TextView tv0_4 = (TextView) llo.findViewById(R.id.widget0_4);
		TextView tv0_5 = (TextView) llo.findViewById(R.id.widget0_5);
		LinearLayout ll_ext = (LinearLayout) llo.findViewById(R.id.Ll_extensions);
		LinearLayout ll_botones = (LinearLayout) llo.findViewById(R.id.Ll_botonera);
		// formato 0 hides the button bar. 1 adds go-to, delete and edit buttons. 2 adds geocache
		// and go-to buttons. Any other value leaves the bar visible but empty. deleteOrGeocacheListener is delete
		// in 1 and geocache in 2.
		switch (formato) {
		case 0:
			ll_botones.setVisibility(View.GONE);
			break;
		case 1:
			// Attached straight into the button bar, so no addView is needed. Each button gets the
			// point as its tag so a shared listener can tell which point was clicked.
			View vv = LayoutInflater.from(activity).inflate(R.layout.botones_wpt, ll_botones, true /* attach */);
			Button bEdit = (Button) vv.findViewById(R.id.ButtonEdit);
			bEdit.setOnClickListener(editListener);
			bEdit.setTag(wpt);
			Button bDelete = (Button) vv.findViewById(R.id.ButtonDelete);
			bDelete.setOnClickListener(deleteOrGeocacheListener);
			bDelete.setTag(wpt);
			Button bIrA = (Button) vv.findViewById(R.id.ButtonIrA);
			bIrA.setOnClickListener(goToListener);
			bIrA.setTag(wpt);
			break;
		case 2:
			View vc = LayoutInflater.from(activity).inflate(R.layout.botones_cache, ll_botones, true /* attach */);
			Button bGeocache = (Button) vc.findViewById(R.id.ButtonGeocache);

			bGeocache.setTag(wpt);
			bGeocache.setOnClickListener(deleteOrGeocacheListener);
			Button bIrACache = (Button) vc.findViewById(R.id.ButtonIrA);
			bIrACache.setTag(wpt);
			bIrACache.setOnClickListener(goToListener);
			break;
		}
		if (wpt.extensiones.size() > 0) {
			ll_ext.setVisibility(View.VISIBLE);
			for (WaypointExtension wptExt : wpt.extensiones) {
				LinearLayout v = (LinearLayout) layoutInflater.inflate(R.layout.lista_wpt_ext, null);
				v.setClickable(true);
				v.setBackgroundColor(0xFF343434);
				// The listener reads the extension from the row's tag, set below, so one listener
				// shape serves every row.
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						WaypointExtension wptExt = (WaypointExtension) v.getTag();
						File f = new File(wptExt.getData());
						// A missing file makes the click do nothing. TEXTO rows get an icon but
						// fall into the empty default, so clicking them opens nothing.
						if (f.exists())
							switch (wptExt.tipo) {
							case IMAGEN:
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(f), "image/*");
								// If no installed app handles ACTION_VIEW for this type, the
								// exception from startActivity is caught, and the click silently
								// does nothing.
								try {
									activity.startActivity(intent);
								} catch (Exception e) {
								}
								break;
							case AUDIO:
								intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(f), "audio/*");
								try {
									activity.startActivity(intent);
								} catch (Exception e) {
								}
								break;
							case VIDEO:
								intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(f), "video/*");
								try {
									activity.startActivity(intent);
								} catch (Exception e) {
								}
								break;
							default:
							}
					}

				});
				v.setTag(wptExt);
				TextView urlExt = (TextView) v.findViewById(R.id.Tv_url);
				ImageView icono = (ImageView) v.findViewById(R.id.Iv_icon);
				urlExt.setText(wptExt.getData());

				switch (wptExt.tipo) {
				case IMAGEN:
					icono.setBackgroundResource(R.drawable.photo_file);
					break;
				case AUDIO:
					icono.setBackgroundResource(R.drawable.audio_file);
					break;
				case VIDEO:
					icono.setBackgroundResource(R.drawable.video_file);
					break;
				case TEXTO:
					icono.setBackgroundResource(R.drawable.text_file);
					break;
				default:
				}

				ll_ext.addView(v);
			}
		}
		StringBuffer d = new StringBuffer();
		if (wpt.descripcion != null) {
			d.append(wpt.descripcion + "\n");
		}
		if (wpt instanceof Geocache) {
			tv0_1.setText(wpt.nombre
					+ (((Geocache) wpt).idGeocache != null ? "\nid=" + ((Geocache) wpt).idGeocache : ""));
			if (((Geocache) wpt).linkNombreGeocache != null) {
				d.append(((Geocache) wpt).linkNombreGeocache + ":\n");
			}
			if (((Geocache) wpt).linkGeocache != null && ((Geocache) wpt).linkGeocache.startsWith("http://")) {
				d.append("<a href=\"" + ((Geocache) wpt).linkGeocache + "\">Geocaching.com</a>");
			}
		} else tv0_1.setText(wpt.nombre);

		// The text is parsed as HTML so the anchor above turns into a link, and the movement
		// method makes it respond to taps.
		tv0_2.setText(Html.fromHtml(d.toString()));
		tv0_2.setMovementMethod(LinkMovementMethod.getInstance());

		// The empty provider does not matter here, since the Location only carries latitude and
		// longitude to the formatter.
		Location loc = new Location("");
		loc.setLatitude(wpt.lat);
		loc.setLongitude(wpt.lon);
		// A setting of 3 is not passed on; coordinates are shown with format 2 instead.
		if (status.unitsCoord != 3) {
			tv0_3.setText(CoordUtil.formatea(loc, status.unitsCoord, status.datum));
		} else {
			tv0_3.setText(CoordUtil.formatea(loc, 2, status.datum));
		}
		// Any unit other than exactly " m" multiplies by 3.28083990, so an altitude of 100 is
		// shown as about 328.08 in the chosen unit.
		if (status.unitsAlt.equals(" m")) {
			tv0_3b.setText(wpt.alt + " " + status.unitsAlt);
		} else {
			tv0_3b.setText(wpt.alt * 3.28083990d + " " + status.unitsAlt);
		}
		// With no time, tv0_4 keeps whatever text the layout gave it.
		if (wpt.time != null)
			tv0_4.setText(java.text.DateFormat.getDateTimeInstance().format(wpt.time));
		tv0_5.setText(distanciaCentro);
		return llo;
	}
}
