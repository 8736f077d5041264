package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.location.Location;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.geoloc.Datum;
import com.obdera.oruxmaps.geoloc.DatumFactory;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.PuntoTrack;
import com.obdera.oruxmaps.mapas.RutaTracker;
import com.obdera.oruxmaps.mapas.TrackLogger;
import com.obdera.oruxmaps.misviews.MosaicView;
import com.obdera.oruxmaps.misviews.TourDialog;
import com.obdera.oruxmaps.misviews.ViewCursor;
import com.obdera.oruxmaps.misviews.ViewGoto;
import com.obdera.oruxmaps.misviews.interfaces.Observable;
import com.obdera.oruxmaps.utilidades.StringUtilities;

public class ActivityMap extends Activity implements GestureDetector.OnGestureListener,
		Observable {

	private Location coordActualesGPS;
	private Location coordCentroMapa;
	/**
	 * Set by the shift dialog's OK button.
	 */
	private boolean calibrationMode = false;
	/**
	 * Zero in both shifts means no calibration offset.
	 */
	private double shiftLon = 0;
	private double shiftLat = 0;
	
	private MapaRaiz mapaActual;
	private TrackLogger trackActual;
	private RutaTracker rutaActual;
	private MosaicView mosaicViewMapa;
	private AppStatus aplicacion;
	/**
	 * Compared with the position picked in the GPS mode menu.
	 */
	private int modoGps;

	private boolean logging = false;

	private boolean liveTracking;
	private boolean alarmaWpt;
	private boolean alarmaRuta;
	private boolean routing;
	private boolean geocaching;
	private boolean wptNavigation = false;

	/**
	 * Index into mapaActual.capasMapa for the layer shown.
	 */
	private int indiceCapaMapaActual;


	   /**
	    * Android builds each dialog once per id and then reuses it. Ids 8, 699 and 599 call
	    * removeDialog so they are rebuilt with current state on the next showDialog. An unknown id
	    * yields null.
	    */
	   @Override
	   protected Dialog onCreateDialog(int id) {
	      Dialog dialogo=null;
	              
	      switch(id) {
	         case 1:
	            dialogo = new AlertDialog.Builder(this)
	               .setMessage(R.string.continuar_tracklog)
	               .setIcon(android.R.drawable.ic_dialog_alert)
	               .setTitle(R.string.aviso)

	               .setPositiveButton(getString(R.string.continuar), new OnClickListener() {
	                  @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	// Argument 1 goes with the continue button, 2 with new segment and 0 with
	                	// new track. Only the first two report whether logging could start.
	                	if(activaLogging(1))
	                		Toast.makeText(getApplicationContext(), R.string.gps_logging,Toast.LENGTH_SHORT).show();
	                	else
	                		Toast.makeText(getApplicationContext(), R.string.error_gps_no_enabled,Toast.LENGTH_SHORT).show();
	                  }
	               })		       

			       .setNeutralButton(getString(R.string.nuevo_seg), new OnClickListener() {
			          @Override
			        public void onClick(DialogInterface dialog, int which) {
			        	if(activaLogging(2))
			        		Toast.makeText(getApplicationContext(), R.string.gps_logging,Toast.LENGTH_SHORT).show();
			        	else
			        		Toast.makeText(getApplicationContext(), R.string.error_gps_no_enabled,Toast.LENGTH_SHORT).show();
			          }
			        })
	               
	               .setNegativeButton(getString(R.string.nuevo_trk), new OnClickListener() {
	                  @Override
	                public void onClick(DialogInterface dialog, int which) {
	                  	activaLogging(0);
	                  }
	               })
	               .create();
	            break;
	            
	         case 5559:
		            dialogo = new AlertDialog.Builder(this)
		            .setTitle(R.string.select_opt)	            
		            .setItems(R.array.entries_list_which_stats, new OnClickListener() {
		            	@Override
		            	public void onClick(DialogInterface dialogo, int item) {
		            		Intent i= new Intent(aplicacion,ActivityStats.class);
		            		// Only item 0 opens the main track statistics. Every other item opens
		            		// the main route.
		            		if(item==0) i.putExtra("mainTrack", true);
		            		else i.putExtra("mainRoute", true);
		            		startActivity(i);
		            	}
		            })
		            .create();
		            break;				         
	         case 898999:
		         {
		 	         final View textEntryView2 = getLayoutInflater().inflate(R.layout.autosegment, null);
		             TextView tv=(TextView)textEntryView2.findViewById(R.id.Tv_dist);
		             final EditText et_t=(EditText)textEntryView2.findViewById(R.id.Et_time);
		             // autoTime is held in milliseconds but shown in whole minutes. Integer
		             // division truncates, so 90000 ms shows as 1.
		             et_t.setText(String.valueOf(aplicacion.autoTime/60000L));
		             final EditText et_d=(EditText)textEntryView2.findViewById(R.id.Et_dist);
		             // autoDist is shown multiplied by coefUnitsDist and is divided by it again on
		             // OK, so the stored value stays in the same base unit.
		             et_d.setText(StringUtilities.df2.format(aplicacion.autoDist*aplicacion.coefUnitsDist));
		             tv.setText(getString(R.string.dist)+" ("+aplicacion.unitsDist+")");
			         dialogo = new AlertDialog.Builder(this)
			         .setView(textEntryView2)
			         .setIcon(android.R.drawable.ic_dialog_alert)
			         .setTitle(R.string.autosegment) 	            
				        .setPositiveButton(getString(R.string.ok), new OnClickListener() {
				           @Override
				            public void onClick(DialogInterface dialog, int which) {
				        	   	String t=et_t.getText().toString();
				        	   	if(t!=null && t.length()!=0){
				        	   		// An empty field leaves the stored value unchanged. Minutes
				        	   		// are stored as milliseconds, e.g. 5 becomes 300000.
				        	   		aplicacion.autoTime = Integer.parseInt(t)*60000;
				        	   	}
				        	   	t=et_d.getText().toString();
				        	   	if(t!=null && t.length()!=0){
				        	   		// Inverse of the display conversion. With coefUnitsDist 0.5,
				        	   		// an entry of 2 is stored as 4.
				        	   		aplicacion.autoDist = (float) (Float.parseFloat(t)/aplicacion.coefUnitsDist);
				        	   	}
				        	   	
				        	   	if(logging==true) safeToast(R.string.next_time,1);
				           }
				           })
			            .create();
		         }
		         break;
	         
	         case 1111:
		         {
		 	         final View textEntryView2 = getLayoutInflater().inflate(R.layout.mapmytracks, null);
			         dialogo = new AlertDialog.Builder(this)
			         .setView(textEntryView2)
			         .setIcon(android.R.drawable.ic_dialog_alert)
			         .setTitle(R.string.enable_live_tracking) 	            
			         .setPositiveButton(getString(R.string.ok), new OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog,	int which) {
					    	
					    	Spinner privacidad=(Spinner)textEntryView2.findViewById(R.id.Spinner01);
					    	// Spinner position 0 means private; any later position means public.
					    	String priv=privacidad.getSelectedItemPosition()>0?"public":"private";
					    	Spinner activ=(Spinner)textEntryView2.findViewById(R.id.Spinner02);
					    	String activadad=activ.getSelectedItem().toString();
					    	trackActual.startLiveTracking(priv, null, activadad);
					    	liveTracking=true;
					    	Toast.makeText(getApplicationContext(), R.string.start_livetracking,Toast.LENGTH_LONG).show();
					    	resetStatusBar();
					    }
					    })
			            .create();
		         }
		         break;
	         case 11:	            
	            dialogo = new AlertDialog.Builder(ActivityMap.this)
	        	.setMessage(R.string.clean)
	            .setIcon(android.R.drawable.ic_dialog_alert)
	            .setTitle(R.string.aviso)
	            .setPositiveButton(getString(R.string.yes), new OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog,	int which) {
			               trackActual.resetTrack();
			               mosaicViewMapa.invalidate();	            	   
					    }
					    })
			    .setNegativeButton(getResources().getString(R.string.no), null)
			    .create();
	            break;
	         
	         case 7:
	        	View v = getLayoutInflater().inflate(R.layout.acercade, null);
	               dialogo = new AlertDialog.Builder(this)
	              .setView(v)
	              .setTitle(R.string.acercade)
	              .setIcon(R.drawable.logoorux48)
	              .setPositiveButton(getString(R.string.ok),null)
	              .create();
	           
	            break;
            case 65669:
	    		dialogo=new TourDialog(ActivityMap.this,1,null);
	            break;
	         case 8:
	            final ViewGoto v1 = new ViewGoto(this);
	        
	            dialogo = new AlertDialog.Builder(this)
	      		.setTitle(getString(R.string.ira))
	      		.setPositiveButton(getString(R.string.ok),
	      				new DialogInterface.OnClickListener() {
	      					public void onClick(DialogInterface dialog,
                                        int whichButton) {
	      						// Removing the dialog makes the next "go to" open a freshly built
	      						// ViewGoto.
	      						removeDialog(8);
	      						double[] ds={0,0};
	      						// On a parse failure, only a toast is shown and the map stays
	      						// where it is.
	      						try{
	      							ds= v1.getLatLon();
	      						}catch(Exception e){
	      		                  Toast.makeText(getApplicationContext(),
	      		                          R.string.error_parsing_coord, Toast.LENGTH_SHORT).show();
	      		                  return;
	      						}
	  			                   desactivaScrolling(false);
	  			                   irLatLon(ds[0],ds[1]);
		  	  			           actualizaDashboard(2);
			      		}
	      					
	      		
	      		})
	      		.setNegativeButton(getString(R.string.cancel), null)
	           .setView(v1)
	           .create();
	            break;

        case 55:
	         AlertDialog.Builder gpsDialogo = new AlertDialog.Builder(this) .setTitle(R.string.aviso).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.gps_warning);
	         gpsDialogo.setPositiveButton(getString(R.string.ok), null);
	         dialogo = gpsDialogo.create();
	         break;
	      case 6:
	         // Combined with setCancelable(false) and the key listener, this dialog closes only
	         // through its two buttons.
	         final AlertDialog.Builder personalizado = new AlertDialog.Builder(
	               this).setMessage(R.string.abrir_mapa_blanco).setIcon(
	               android.R.drawable.ic_dialog_alert).setPositiveButton(
	               getString(R.string.yes), new OnClickListener() {
	                  @Override
	                public void onClick(DialogInterface dialog, int which) {
	                  cargaMapaBlanco(coordActualesGPS.getLatitude(), coordActualesGPS.getLongitude());
	                  }

	               }).setOnKeyListener(new OnKeyListener() {
	            // swallows every key so the dialog can only be left through its buttons
	            @Override
	            public boolean onKey(DialogInterface dialog, int keyCode,
	                  KeyEvent event) {
	               return true;
	            }

	         }).setNegativeButton(getString(R.string.no),
	        
	         new OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	backMainScreen(-5);	            
	            }
	         }).setCancelable(false);
	         
	         
	         dialogo = personalizado.create();
	         break;
	      case 5588:
	         dialogo = new AlertDialog.Builder(this)
	         .setTitle(R.string.select_opt)	            
	         .setItems(ViewCursor.getOpciones(), new OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialogo, int item) {
		            resetCentroView();
	            	setCursor(item);
	            }
	         })
	         .create();
	         break;
	         
	      case 16:
	         dialogo = new AlertDialog.Builder(this)
	           .setTitle(R.string.ira)	            
	           .setItems(R.array.entries_list_ira_entr,new OnClickListener() {
	              @Override
	            public void onClick(DialogInterface dialog, int which) {
	               switch (which) {
	               case 0:
	            	   showDialog(8);
	            	   break;
	               case 1:
	            	  vetePrimerPuntoRuta();
	            	  break;
	               case 2:
	            	  PuntoTrack mp = trackActual.track.primerPunto();
	        		  if (mp != null) {
	  	                desactivaScrolling(false);
	  	                // Track points hold coordinates as integers scaled by 1E7, so 403000000
	  	                // becomes 40.3 degrees. Nothing moves for an empty track.
	  	                irLatLon(mp.lat/1E7, mp.lon/1E7);	 
	        		  }   
		  	 		  
	            	   break;
	               case 3:
		  	 		     desactivaScrolling(false);
		  	 		     // Centres on the calibration area of the current layer using integer
		  	 		     // halves, so 2001 by 1000 gives (1000, 500).
		  	 		     irXY(mapaActual.capasMapa[indiceCapaMapaActual].anchoPuntosCalibracion/2,
		  	 		    		 mapaActual.capasMapa[indiceCapaMapaActual].altoPuntosCalibracion/2);	                
	            	     actualizaDashboard(2);

		  	 		   break;
	               case 4:
		  	 		   // Does nothing until a GPS fix exists. Unlike the other entries, it does
		  	 		   // not call desactivaScrolling.
		  	 		   if(coordActualesGPS!=null){
	  	                   irLatLon(coordActualesGPS.getLatitude(),coordActualesGPS.getLongitude());	                
		  	 			}
		  	 			
		  	 			break;
	             
	               }
	              }})
	              .create();
	         break;
	      case 15:
	         dialogo = new AlertDialog.Builder(this)
	           .setTitle(R.string.select_opt)	            
	           .setItems(R.array.entries_list_modomapa_entr,new OnClickListener() {
	              @Override
	            public void onClick(DialogInterface dialog, int which) {
		              resetMapMode();
	            	  setModoMapa(which);
	              }
	           })
	           .create();
	         break;
	      case 1122:
	          dialogo = new AlertDialog.Builder(this)
	            .setTitle(R.string.gps_mode)	            
	            .setItems(R.array.entries_gps_menu,new OnClickListener() {
	               @Override
	             public void onClick(DialogInterface dialog, int which) {
	            	 // Reselecting the current mode does nothing. A change is pushed to the status
	            	 // bar and the track logger.
	            	 if(modoGps!=which){
	            		modoGps=which;
	            		resetStatusBar();
	            		trackActual.setStatusGps(which);
	            	 }
	               }
	            })
	            .create();
	          break;
	      case 687997:
	          dialogo = new AlertDialog.Builder(this)
	          .setTitle(R.string.select_shifts)
	          .setMessage(R.string.shift_proc)
	          .setPositiveButton(getString(R.string.ok),
	          new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int whichButton) {
	            	 // Calibration starts from the current map centre, stored in the shift fields.
	            	 calibrationMode=true;
	            	 shiftLat = coordCentroMapa.getLatitude();
	            	 shiftLon = coordCentroMapa.getLongitude();
	             }
	          })
	           .setNeutralButton(getString(R.string.reset), new OnClickListener(){
	        	   @Override
	        	   public void onClick(DialogInterface dialog, int which) {
	       				// Zero shifts are applied to both route and track, together with the
	       				// track's translator. The view is then recentred on the same point so it
	       				// redraws.
	       				shiftLat = 0;
	       				shiftLon = 0;
	       				rutaActual.setShifts(shiftLat, shiftLon);
	       				trackActual.setShifts(shiftLat, shiftLon);
	       				rutaActual.setTraductor(trackActual.getTraductor());
	       				trackActual.setTraductor(trackActual.getTraductor());
	       				irLatLon(coordCentroMapa.getLatitude(),coordCentroMapa.getLongitude());
	       				Toast.makeText(getApplicationContext(), R.string.map_calibr_reseted, Toast.LENGTH_LONG).show();
	        	   }
	           })
			    .setNegativeButton(getString(R.string.cancel), null)
	           .create();

	          break;
	      case 4445:
	      	    final Datum[] datums=new DatumFactory(this).dameDatums();
	      	    String[] datumsS=new String[datums.length];
			    for (int i=0; i<datums.length; i++){
			    	// Each entry is labelled "datum:region". The array order matches datums, so
			    	// the clicked position indexes it directly.
			    	datumsS[i]=datums[i].datum+":"+datums[i].region;
			    }
			// Returns directly instead of through dialogo, so this case needs no break.
			return( new AlertDialog.Builder(this)
			 .setTitle(R.string.select_datum)	            
				            .setItems(datumsS, new OnClickListener() {
				               @Override
				             public void onClick(DialogInterface dialog, int which) {
					            	 // The chosen datum is kept even with no map loaded. The map
					            	 // refresh and saving the preference happen only when
					            	 // mapaActual is non-null. The static MapaRaiz._datum is
					            	 // assigned before the translator is rebuilt.
					            	 aplicacion.datum=datums[which];
					            	 if(mapaActual!=null){
					            		 MapaRaiz._datum=aplicacion.datum;
					            		 mapaActual.initTranslator(true);
					            		 mapaActual.resetUtm();
						            	 setCoordenadasObs();
						            	 setDatumObs();
						            	 actualizaDashboard(17);
					            		 aplicacion.saveDatumPreferences();
					            	 }
				            	 
				               }
				            })
				            .create());
	          case 44:
		            dialogo = new AlertDialog.Builder(this)
		            .setTitle(R.string.select_opt)	            
		            .setItems(R.array.entries_list_autoloadmap_entr,new OnClickListener() {
			               @Override
			             public void onClick(DialogInterface dialog, int which) {
					               switch (which) {
					               case 0:
								 	  Toast.makeText(getApplicationContext(), getString(R.string.modo_auto_alw),Toast.LENGTH_SHORT).show();
					            		// The modes are exclusive: 0 always, 1 on, 2 off. Both
					            		// flags are never left true together.
					            		aplicacion.autoLoadMapAlways=true;
					            		aplicacion.autoLoadMap=false;
					            		break;
					               case 1:
								 	  Toast.makeText(getApplicationContext(), getString(R.string.modo_auto_on),Toast.LENGTH_SHORT).show();
					            		aplicacion.autoLoadMap=true;
					            		aplicacion.autoLoadMapAlways=false;
					            		break;		  	 			
					               case 2:
								 	  Toast.makeText(getApplicationContext(), getString(R.string.modo_auto_off),Toast.LENGTH_SHORT).show();
					            		aplicacion.autoLoadMapAlways=false;
					            		aplicacion.autoLoadMap=false;
					            	  break;
					               default:
					            	  break;
			            		 
					               }
					               
					             }
					            })
			            .create();
		            break;				         
	          case 699:
		            // Routing takes precedence over waypoint navigation when both flags are set.
		            // Each string array must be long enough for the indices suffixed below: at
		            // least 5 entries for routing, 3 for waypoint navigation and 4 otherwise.
		            String[] navioptS; 
		            if(routing) {
		            	navioptS = getResources().getStringArray(R.array.entries_routing_menu2); 
		            	// The suffix is appended to the label in the array fetched for this
		            	// dialog.
		            	navioptS[2] +=" "+getString(R.string.on);
		            	navioptS[3] +=" "+getString(alarmaRuta?R.string.on:R.string.off);
		            	navioptS[4] +=" "+getString(alarmaWpt?R.string.on:R.string.off);
		           }
		            else if(wptNavigation) {
		            	navioptS = getResources().getStringArray(R.array.entries_routing_menu3);
		            	navioptS[1] +=" "+getString(R.string.on);
		            	navioptS[2] +=" "+getString(alarmaWpt?R.string.on:R.string.off);
		            }
		            else {
		            	navioptS = getResources().getStringArray(R.array.entries_routing_menu);
		            	navioptS[2] +=" "+getString(R.string.off);
		            	navioptS[3] +=" "+getString(R.string.off);
		            }
	            	
		            dialogo = new AlertDialog.Builder(this)
				     .setTitle(R.string.select_opt)	            
				     .setItems(navioptS,new OnClickListener() {
					            @Override
					            public void onClick(DialogInterface dialog, int item) {
						            // Positions not remapped pass through unchanged. That covers
						            // item 0 in every variant, items 0 to 2 in the routing menu,
						            // and every item of the plain menu.
						            int tipo=item;
						            // Removing the dialog makes the next opening rebuild the
						            // labels with the current on/off states.
						            removeDialog(699);
						            // each menu variant lists fewer entries; map the position to the routing option
						            if(routing) {
						            	switch (item){
						            	case 3: tipo=4;break;
						            	case 4: tipo=5;break;}
						            }
						            else if(wptNavigation){
							            switch (item){
						            	case 1: tipo=3;break;
						            	case 2: tipo=5;break;
						            	case 3: tipo=6;break;}
						            }
						            gestionaRouting(tipo);
					            	
					            }
					         })
		           .create();
		            break;
		            
	          case 599:
		            String[] cacheS; 
		            
		            if(geocaching) {
		            	cacheS = getResources().getStringArray(R.array.entries_caching_menu); 
		            	if(alarmaWpt) cacheS[2] +=" "+getString(R.string.on);
		            	else  cacheS[2] +=" "+getString(R.string.off);		            	
		            }
		            else{
		            	cacheS = getResources().getStringArray(R.array.entries_caching_no_menu); 
		            }
	            	
		            dialogo = new AlertDialog.Builder(this)
				     .setTitle(R.string.select_opt)	            
				     .setItems(cacheS,new OnClickListener() {
					            @Override
					            public void onClick(DialogInterface dialog, int item) {
						            
				            	 	// Removed both after a choice and on cancel, so the on/off
				            	 	// label of item 2 is rebuilt from the current alarmaWpt next
				            	 	// time.
				            	 	removeDialog(599);
				            	 	gestionaGeocaching(item);
					            	
					            }
					         }).setOnCancelListener(new OnCancelListener(){
					        	 @Override
					        	 public void onCancel(DialogInterface dialog) {
					        		 
					        		 removeDialog(599);
					        		
					        	 }
					         })
					        
		           .create();
		            
		            break;		            		            
	      default:
	         dialogo = null;
	         break;
	      }
	   
	      return (dialogo);

	   
	   }

}
