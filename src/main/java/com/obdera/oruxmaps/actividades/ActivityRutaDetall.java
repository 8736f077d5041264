/*
 * Shows the details of a shared track received in the "ruta" intent extra, and runs a short chain
 * of requests to the multitrack service for the track's comments and rating. Each user action
 * (show comments, send a comment, delete a comment) sets state, opens a cancellable progress
 * dialog and fires one request. The reply comes back through procesadorMensajes into
 * onHandleMessage, which picks its branch from state. Sending a comment runs as a chain: rateTrack
 * under COMMENTING, then commentTrack, whose reply is read under RATING, then feedbackTrack under
 * GETTING_COMMENTS, which refills the list. The map preview is refreshed on each render-done event
 * that arrives while the activity is resumed.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.integracion.multitrack2.SearchTracksMessageHandler;
import com.obdera.oruxmaps.integracion.multitrack2.SearchTracksMessageHandler.TrackSearched;
import com.obdera.oruxmaps.utilidades.MensajesConstantes;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.AlarmHelper;
import unnamed.ActionBarHelper;
import unnamed.CommentParser;
import unnamed.ConfirmDialog;
import unnamed.LayoutDialogFragment;
import unnamed.LinkMovementHelper;
import unnamed.MultitrackUser;
import unnamed.MultitrackingClient;
import unnamed.RenderDoneEvent;
import unnamed.RenderDoneListener;
import unnamed.Toast2;
import unnamed.TrackTypeMap;

public class ActivityRutaDetall extends MiSherlockFragmentActivity {

	/**
	 * Locale.US keeps the yyyy-MM-dd text in ASCII digits whatever the device locale; the header
	 * date and every comment row use this one formatter.
	 */
	public final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/**
	 * Set in onCreate from the intent extra and null if the extra is missing; mapListener and the
	 * delete permission check both read it.
	 */
	public SearchTracksMessageHandler.TrackSearched route;
	/**
	 * Copied from the track in showRouteDetails; the reply chain in onHandleMessage uses it to
	 * send the comment text and to reload feedback.
	 */
	public long trackId;

	/**
	 * Records which request is in flight; a reply in the default branch carries only a body, so
	 * this value alone decides how it is read.
	 */
	public enum RouteCommentState {
		NONE , GETTING_COMMENTS , COMMENTING , RATING , DELETING_COMMENT
	}
	/**
	 * Null until the first action, and null matches no branch in onHandleMessage, so a reply then
	 * only closes the dialog.
	 */
	public RouteCommentState state;
	/**
	 * Built in onCreate with procesadorMensajes, so every reply is delivered to onHandleMessage;
	 * cancel() is called from each progress dialog and when the list is hidden.
	 */
	public MultitrackingClient mtrack2Service; 
	public CommentParser commentParser;
	/**
	 * Last comment reply shown in the list; CommentsAdapter reads it, and a confirmed delete
	 * removes the entry from it in place.
	 */
	public CommentParser.Response commentList;
	/**
	 * Set just before a delete request so that the reply knows which entry to drop from
	 * commentList.
	 */
	public CommentParser.Comment selectedComment;

	public final Handler procesadorMensajes = new ActivityHandler(this);


	// Server responses are dispatched according to the request currently in progress
	@Override
	public void onHandleMessage(Message msg, MiSherlockFragmentActivity base) { 
		CommentParser.Response parsed;
		final ActivityRutaDetall activity = (ActivityRutaDetall)base;
		
		// The two track-update messages only show a toast and close the dialog; every other
		// message is taken as a server reply whose body sits under "RESPONSE".
		switch (msg.what){
		case MensajesConstantes.MSG_TRACK_UPDATED_KO:
			Toast2.makeText(activity, R.string.msg_trck_ko, Toast.LENGTH_LONG).show(); 
			dismissDialogSafely();
			break;
		case MensajesConstantes.MSG_TRACK_UPDATED_OK:
			Toast2.makeText(activity, R.string.msg_trck_ok, Toast.LENGTH_LONG).show(); 
			dismissDialogSafely();
			break;
		default:
			String data = msg.getData().getString("RESPONSE");
			// Closed before parsing so that no spinner stays up whatever the outcome; the branches
			// that chain a further request open a new dialog.
			activity.dismissDialogSafely();
			// A parse exception or a null result shows the generic error and returns with state
			// unchanged.
			try {
				parsed=activity.commentParser.parse(data);
			} catch (Exception e) {
				Toast2.makeText(activity, R.string.error_irrecuperable2, Toast.LENGTH_LONG).show(); 
				return;
			}
			if (parsed == null) {
				Toast2.makeText(activity,  R.string.error_irrecuperable2, Toast.LENGTH_LONG).show();
				return;
			}
			// errorCode is checked here only for the rate and comment steps; a failure ends the
			// chain and resets to NONE. The comments reply does not look at it, and the delete
			// branch checks it itself.
			if ((activity.state == RouteCommentState.COMMENTING || activity.state == RouteCommentState.RATING) && parsed.errorCode != 0) {
				Toast2.makeText(activity, R.string.error_irrecuperable2, Toast.LENGTH_LONG).show();
				activity.state = RouteCommentState.NONE;
				return;
			}
			if (activity.state == RouteCommentState.GETTING_COMMENTS) {
				final ListView comments = (ListView) activity.findViewById(R.id.list_comments);
				if (comments != null && parsed.comments !=null && !parsed.comments.isEmpty()) {
					// The adapter reads commentList through the activity, and that field is set
					// just below, within this same call.
					CommentsAdapter adapter = activity.new CommentsAdapter();
					comments.setAdapter(adapter);
					activity.commentList = parsed;
					// Grows the list from zero to listHeight over 500 ms. For example, with
					// listHeight 800, interpolatedTime 0.25 gives a height of 200 px, and the full
					// 800 is reached at the end.
					Animation anim = new Animation() {
						protected void applyTransformation(float interpolatedTime,Transformation t) {
							super.applyTransformation(interpolatedTime, t);
							comments.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (activity.listHeight * interpolatedTime)));
						}
					};
					comments.setVisibility(View.VISIBLE);
					anim.setDuration(500);
					comments.startAnimation(anim);
					((TextView)activity.findViewById(R.id.tv_comentarios)).setText(activity.getString(R.string.om_oculta_comments));
	
				} else {
					((TextView)activity.findViewById(R.id.tv_comentarios)).setText(activity.getString(R.string.ver_comentarios));
					// With no list view or no comments, the button goes back to its show text and
					// the list stays hidden.
					activity.app.showResourceMessage(R.string.om_no_comments, Toast.LENGTH_LONG);
				}
				// The rating summary is shown whether or not there are comments, using the average
				// and the count from the reply.
				View puntos = activity.findViewById(R.id.ll_puntos);
				puntos.setVisibility(View.VISIBLE);
				((RatingBar)puntos.findViewById(R.id.rb_puntos)).setRating(parsed.rating);
				((TextView)puntos.findViewById(R.id.tv_val)).setText(""+parsed.count+" "+activity.getString(R.string.om_comentarios_l));
				activity.state = RouteCommentState.NONE;
				
				
			}  else if (activity.state == RouteCommentState.COMMENTING) {
				// The rating was accepted, so the stored text is now sent as a comment; state
				// moves to RATING so that its reply triggers the refresh.
				if (activity.pendingComment !=null) {
					
					activity.showProgressDialog(activity.getString(R.string.conectando_), new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface p1) {
							Aplicacion.instance.showResourceMessage(R.string.noconectando_, Toast.LENGTH_LONG);
							activity.mtrack2Service.cancel();
						}
					}, false);
					MultitrackUser user = Aplicacion.instance.getProfile();
					activity.mtrack2Service.commentTrack(user.user, user.password,  String.valueOf(activity.trackId), activity.pendingComment, Locale.getDefault().getLanguage());
				}
				activity.state = RouteCommentState.RATING;
			}  else if (activity.state == RouteCommentState.RATING) {
				// The comment reply reloads feedback, so the list and the average include the new
				// comment; that reply lands in the GETTING_COMMENTS branch.
				activity.showProgressDialog(activity.getString(R.string.conectando_), new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface p1) {
						Aplicacion.instance.showResourceMessage(R.string.noconectando_, Toast.LENGTH_LONG);
						activity.mtrack2Service.cancel();
					}
				}, false);
				activity.state = RouteCommentState.GETTING_COMMENTS;
				MultitrackUser user = Aplicacion.instance.getProfile();
				activity.mtrack2Service.feedbackTrack(user.user, user.password, String.valueOf(activity.trackId), Locale.getDefault().getLanguage());
				activity.state = RouteCommentState.GETTING_COMMENTS;
			}  else if (activity.state == RouteCommentState.DELETING_COMMENT) {
				// The entry is removed locally only after the server accepts; notifyDataSetChanged
				// then redraws from the shortened list.
				if (parsed.errorCode==0) {
					final ListView comments = (ListView) activity.findViewById(R.id.list_comments);
					if (activity.commentList !=null && activity.selectedComment!=null) {
						activity.commentList.comments.remove(activity.selectedComment);
						((CommentsAdapter)comments.getAdapter()).notifyDataSetChanged();
					}
				} else {
					activity.app.showResourceMessage(R.string.om_err_deleteing_comment, Toast.LENGTH_LONG);
				}
				activity.state = RouteCommentState.NONE;
			} 
		}
	}


	/**
	 * Repeats the preview logic at the end of showRouteDetails each time a render finishes, so a
	 * preview that had no bitmap at start can appear later; loadBitmap(true) runs only while the
	 * bitmap is missing.
	 */
	public final RenderDoneListener mapListener = new RenderDoneListener() {
		@Override
		public void onRenderDone(RenderDoneEvent renderDoneEvent) {
			ImageView img;
			img = (ImageView) findViewById(R.id.im_mapa);
			if (route!=null && img!=null && route.mapPreview !=null) {
				if (route.mapPreview.bitmap ==null)
					route.mapPreview.loadBitmap(true);

				if (route.mapPreview.bitmap!=null) {
					img.setVisibility(View.VISIBLE);
					img.setImageBitmap(route.mapPreview.bitmap);
				} else 
					img.setVisibility(View.GONE);
			} else 
				img.setVisibility(View.GONE);
		}

	};
	/**
	 * Height of sv taken when the comments are opened; it is the target height of the list
	 * animation.
	 */
	public float listHeight;


	/**
	 * Comment text held between the rateTrack request and the commentTrack request that follows
	 * its reply.
	 */
	public String pendingComment;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Passing null drops any saved state, so the screen is always rebuilt from the intent.
		super.onCreate(null);
		// If this returns true, nothing below runs and no service client is created.
		if (finishIfNotStarted()) return;

		mtrack2Service = new MultitrackingClient(procesadorMensajes);
		commentParser = new CommentParser();

		setContentView(R.layout.main_rutadetall);
		setActionBarHome();
		Intent intent = getIntent();
		Parcelable padre=intent.getParcelableExtra("ruta");
		route=(TrackSearched)padre;
		// Without the extra, route stays null and the views keep their layout defaults.
		if (padre!=null) {

			showRouteDetails((TrackSearched)padre);
		}

		ActionBarHelper.lockOrientation(this);
	}
	
	/**
	 * One row per comment in commentList; the count is 0 until a comments reply with entries has
	 * been stored.
	 */
	public class CommentsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (commentList != null && commentList.comments !=null)
				return commentList.comments.size();
			return 0;

		}

		@Override
		public Object getItem(int p1) {
			// Returns the position, not the comment; each row's tag holds the comment instead.
			return p1;
		}

		@Override
		public long getItemId(int p1) {
			return p1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup group) {
			// A recycled row is reused, and a new one is inflated only when none is given.
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.aw_commentslist, null);  
			TextView comment = (TextView) convertView.findViewById(R.id.tv_user);
			TextView fecha = (TextView) convertView.findViewById(R.id.tv_fecha);
			TextView text = (TextView) convertView.findViewById(R.id.tv_comment);
			RatingBar rating = (RatingBar) convertView.findViewById(R.id.rb_puntos);
			if (commentList != null && commentList.comments !=null) {
				CommentParser.Comment items = commentList.comments.get(position);
				comment.setText(items.author);
				text.setText(items.text);
				rating.setRating(items.rating);
				// Timestamps are in seconds; the long literal keeps the multiplication to
				// milliseconds in long arithmetic.
				fecha.setText(sdf.format(new Date(items.timestamp * 1000L)));
				// The tag lets deleteClickListener find this row's comment; the listener is set
				// again on every bind because rows are recycled.
				convertView.setTag(items);

				convertView.setOnClickListener(deleteClickListener);
			} 


			return convertView;
		}



	}

	/**
	 * A tap on a comment row checks permission, asks for confirmation, and only then sends the
	 * delete.
	 */
	public final View.OnClickListener deleteClickListener = new View.OnClickListener() {
		// Opens the spinner, records the comment and the state, then requests deletion by comment
		// id; the reply is handled in the DELETING_COMMENT branch.
		private void deleteComment(final CommentParser.Comment tag, final MultitrackUser user) {

			showProgressDialog(getString(R.string.conectando_), new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface p1) {
							Aplicacion.instance.showResourceMessage(R.string.noconectando_, Toast.LENGTH_LONG);
							mtrack2Service.cancel();
						}
					}, false);
				selectedComment = tag;
				state = RouteCommentState.DELETING_COMMENT;
				mtrack2Service.deleteTrackComment(user.user, user.password, String.valueOf(tag.id), Locale.getDefault().getLanguage());
			
		}

		@Override
		public void onClick(View p1) {
			final CommentParser.Comment tag = (CommentParser.Comment)p1.getTag();
			final MultitrackUser user = Aplicacion.instance.getProfile();
			// Only the comment's author or the track's owner may delete it
			if (tag.login.equals(user.userId) || route.ownerLogin.equals(user.userId)) 
			{
				ConfirmDialog cd = ConfirmDialog.newInstance(getString(R.string.confirma_borrado), true);
				// The delete runs only from the dialog's OK action.
				cd.setOkListener(() -> deleteComment(tag, user)); 
				cd.show(getSupportFragmentManager(),"",true);
		   } else {
			   Aplicacion.instance.showResourceMessage(R.string.om_err_nopuede, Toast.LENGTH_LONG);
		   }
		}
	};


		/**
		 * Fills the header views from the track and wires both buttons; the listeners capture
		 * mitrack, so later requests use this track's id.
		 */
		public final void showRouteDetails(final TrackSearched mitrack) {
			trackId = mitrack.id;
			ViewGroup detallesview = (ViewGroup) findViewById(android.R.id.content);
			TextView tv_user = (TextView) detallesview.findViewById(R.id.tv_user);
			TextView tv_name = (TextView) detallesview.findViewById(R.id.tv_name);
			TextView tv_dur = (TextView) detallesview.findViewById(R.id.tv_dur);
			TextView tv_sitios = (TextView) detallesview.findViewById(R.id.tv_sitios);
			TextView tv_dificultad = (TextView) detallesview.findViewById(R.id.tv_dificultad);
			TextView tv_rate = (TextView) detallesview.findViewById(R.id.tv_rate);
			TextView tv_tipo = (TextView) detallesview.findViewById(R.id.tv_tipo);
			TextView tv_desnivel_up = (TextView) detallesview.findViewById(R.id.tv_desnivel_up);
			TextView tv_desnivel_down = (TextView) detallesview.findViewById(R.id.tv_desnivel_down);
			TextView tv_maxalt = (TextView) detallesview.findViewById(R.id.tv_maxalt);
			TextView tv_minalt = (TextView) detallesview.findViewById(R.id.tv_minalt);
			TextView tv_loop = (TextView) detallesview.findViewById(R.id.tv_loop);
			TextView tv_fecha = (TextView) detallesview.findViewById(R.id.tv_creada);
			TextView tv_dist = (TextView) detallesview.findViewById(R.id.tv_dist);
			TextView tv_ciudad = (TextView) detallesview.findViewById(R.id.tv_ciudad);
			final ImageView im_mapa = (ImageView) detallesview.findViewById(R.id.im_mapa);
			
			TextView tv_descripcion = (TextView) detallesview.findViewById(R.id.tv_descripcion);
			final Button tv_comentarios = (Button) detallesview.findViewById(R.id.tv_comentarios);

			tv_comentarios.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						toggleComments(tv_comentarios,  mitrack,v);
					}
				}); 
			((Button) detallesview.findViewById(R.id.tv_comentar)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showCommentDialog(mitrack,v);
					}
				}); 
			
			
			tv_descripcion.setMovementMethod(LinkMovementHelper.getInstance());
			// The description is rendered as HTML, and the movement method makes its links respond
			// to taps.
			tv_descripcion.setText(Html.fromHtml(mitrack.description));
			tv_user.setText(mitrack.user);

			tv_name.setText(mitrack.name);

			long duration = mitrack.duration;
			// Splits seconds into hours and minutes and drops the leftover seconds. For example,
			// 5430 gives h = 1 and m = (5430 − 3600) / 60 = 30, shown as "01:30 h:m".
			long h = duration / 3600l;
			long m = (duration - (h * 3600l)) / 60l;
			tv_dur.setText(String.format("%02d:%02d h:m", h, m));
			tv_sitios.setText(String.valueOf(mitrack.waypointCount));
			// difficulty is used directly as an array index, so it must be within the bounds of
			// entries_list_difficult.
			tv_dificultad.setText(getResources().getStringArray(R.array.entries_list_difficult)[mitrack.difficulty]);
			tv_rate.setText(String.valueOf(mitrack.rating));
			tv_tipo.setText((CharSequence) TrackTypeMap.getValueToName().get(mitrack.activityType));
			tv_fecha.setText(sdf.format(new Date(mitrack.created * 1000L)));
			// Raw values are scaled by the user's unit factors and printed to two decimals with
			// the unit label. For example, a factor of 1 and a distance of 12.5 print "12.50"
			// followed by the label.
			tv_dist.setText(String.format("%.2f %s", mitrack.distance*Aplicacion.instance.settings.distanceFactor, Aplicacion.instance.settings.distanceUnitLabel));
			tv_desnivel_up.setText(String.format("%.2f %s", mitrack.ascent*Aplicacion.instance.settings.altitudeFactor, Aplicacion.instance.settings.altitudeUnitLabel));
			tv_desnivel_down.setText(String.format("%.2f %s", mitrack.descent*Aplicacion.instance.settings.altitudeFactor, Aplicacion.instance.settings.altitudeUnitLabel));
			tv_maxalt.setText(String.format("%.2f %s", mitrack.maxAltitude*Aplicacion.instance.settings.altitudeFactor, Aplicacion.instance.settings.altitudeUnitLabel));
			tv_minalt.setText(String.format("%.2f %s", mitrack.minAltitude*Aplicacion.instance.settings.altitudeFactor, Aplicacion.instance.settings.altitudeUnitLabel));
			tv_loop.setText(getString(mitrack.loop?R.string.om_yes:R.string.om_no));
			tv_ciudad.setText(mitrack.city);
			// The bitmap is loaded only if absent, and the image is hidden when there is no
			// preview or the load gives no bitmap.
			if (mitrack.mapPreview !=null) {
				if (mitrack.mapPreview.bitmap ==null)
					mitrack.mapPreview.loadBitmap(true);

				if (mitrack.mapPreview.bitmap!=null) {
					im_mapa.setVisibility(View.VISIBLE);
					im_mapa.setImageBitmap(mitrack.mapPreview.bitmap);
				} else 
					im_mapa.setVisibility(View.GONE);
			} else 
				im_mapa.setVisibility(View.GONE);

		}

		
		/**
		 * When the list is visible, it is hidden, any pending request is cancelled and state is
		 * reset. Otherwise sv is measured and feedback is requested.
		 */
		private void toggleComments(Button bt, TrackSearched mitrack,View v) {
			final ListView comments = (ListView) findViewById(R.id.list_comments);
			if (comments.getVisibility()==View.VISIBLE) { 
					dismissDialogSafely();
					mtrack2Service.cancel();
					comments.setVisibility(View.GONE);
					bt.setText(R.string.ver_comentarios);
					state = RouteCommentState.NONE;
			} else {
				View sv = findViewById(R.id.sv);
				// The height is read here because it is the target of the list animation; it will
				// be 0 if sv has not been laid out yet.
				listHeight = sv.getHeight();
				showProgressDialog(getString(R.string.conectando_), new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface p1) {
							Aplicacion.instance.showResourceMessage(R.string.noconectando_, Toast.LENGTH_LONG);
							mtrack2Service.cancel();

						}
					}, false);
				state = RouteCommentState.GETTING_COMMENTS;
				MultitrackUser user = Aplicacion.instance.getProfile();
				mtrack2Service.feedbackTrack(user.user, user.password, String.valueOf(mitrack.id), Locale.getDefault().getLanguage());
			}
		}

		/**
		 * Shows the aw_comment layout in a dialog; its OK action calls sendComment with the same
		 * track.
		 */
		private void showCommentDialog(final TrackSearched mitrack, View v) {
	
	final LayoutDialogFragment dialog = LayoutDialogFragment.newInstance(R.layout.aw_comment,false,true,true);
	dialog.setOkListener(() -> sendComment(dialog,mitrack));
			dialog.requestWithFlag(getSupportFragmentManager().beginTransaction(), "", true);
		}

		/**
		 * The stars are sent first through rateTrack; the text waits in pendingComment until the
		 * rating reply arrives in onHandleMessage.
		 */
		private void sendComment(LayoutDialogFragment gb, TrackSearched mitrack) {

			EditText et = (EditText) gb.getContentViewById(R.id.et_comment); 
			pendingComment = et.getText().toString();
			RatingBar puntos = (RatingBar) gb.getContentViewById(R.id.rb_puntos); 
			state = RouteCommentState.COMMENTING;
			showProgressDialog(getString(R.string.conectando_), new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface p1) {
							Aplicacion.instance.showResourceMessage(R.string.noconectando_, Toast.LENGTH_LONG);
							mtrack2Service.cancel();

						}
					}, false);
			MultitrackUser user = Aplicacion.instance.getProfile();
			// The float rating is sent as text, so 3.5 stars go as "3.5".
			mtrack2Service.rateTrack(user.user, user.password, String.valueOf(mitrack.id), String.valueOf(puntos.getRating()), Locale.getDefault().getLanguage());
		}
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
	    	
	    	// A single item with id 1, always shown in the action bar; onOptionsItemSelected
	    	// handles it as the confirm action.
	    	MenuItem subAdd  = menu.addSubMenu(1,1,Menu.NONE,"").getItem();
	    	subAdd.setIcon(Aplicacion.instance.settings.altIcons?R.drawable.botones_okx:R.drawable.botones_ok);
	    	subAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    	
			
	    	return super.onCreateOptionsMenu(menu);
		}
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			// When alarmReset is on, every menu selection first stops all alarms.
			if (app.settings.alarmReset)
				AlarmHelper.stopAll();
			switch (id) {
				case android.R.id.home:
					finish();
					return true;
				case 1:
					// Result code 333 tells the caller that the confirm item was chosen rather
					// than back.
					setResult(333);
					finish();
					return true;

			}
			return super.onOptionsItemSelected(item);
		}
		@Override
		public void onPause() {
			super.onPause();
			// Paired with the register call in onResume, so mapListener runs only while the
			// activity is in the foreground.
			Aplicacion.instance.initNotifier.unregister(RenderDoneEvent.TYPE, mapListener);
		}
		@Override
		public void onResume() {
			super.onResume();
			Aplicacion.instance.initNotifier.register(RenderDoneEvent.TYPE, mapListener);
		}
	
	}
