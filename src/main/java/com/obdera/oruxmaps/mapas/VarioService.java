/*
 * Computes vertical speed from the barometer for a variometer, detects thermals, and plays audio
 * cues. A single instance reads its settings from the current profile. start registers the
 * barometer and starts a timer that samples altitude every updateTime ms, averages nivelFiltro
 * samples, smooths the vertical speed, and also computes an average over a longer window. Every
 * smoothed update goes through veloActualizada, which tracks thermal state and notifies the track
 * logger. pause keeps the results but drops the partial sample sum, while stop resets everything
 * and releases the sound players.
 */
package com.obdera.oruxmaps.mapas;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.AppStatus;
import com.obdera.oruxmaps.utilidades.BarometerSensor;
import com.obdera.oruxmaps.utilidades.PrefManager;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class VarioService implements ITrackLoggerService {

    private static VarioService instance;
    private boolean started;
    private long updateTime;
    private Timer timer;
    private BarometerSensor barometer;
    private double altitudAcc;
    private int cont;
    private long horaAltitudPasada;
    private long horaAltitudActual;
    private double altitudActual;
    private double altitudPasada;
    private double veloVertical;
    private double margenError;
    private double tasaCaida;
    private boolean enTermica;
    private double alturaGanadaTermica;
    private double veloVerticalMedia;


    private long horaAltitudPasadaVeloMedia;
    private double altitudPasadaVeloMedia;
    private long accuUpdateVeloMedia;
    private long updateTimeVeloMedia;
    private long entradaTermica;
    private long salidaTermica;
    private boolean sonido;
    private double contadorSonido;
    private int nivelFiltro;
    private double maxVelo;
    private double filtroVelo;
    private static HashSet<MediaPlayer> mpSet = new HashSet<>();

    /**
     * These defaults are overwritten right away by restauraPreferencias.
     */
    private VarioService() {
        updateTime = 250;
        margenError = 0.2;
        nivelFiltro = 4;
        maxVelo = 6;
        filtroVelo = 2;
        updateTimeVeloMedia = 5000;
        restauraPreferencias();
    }

    public double getVeloVertical() {
        return veloVertical;
    }

    public double getVeloVerticalMedia() {
        return veloVerticalMedia;
    }

    public double getAlturaGanadaTermica() {
        return alturaGanadaTermica;
    }

    public long getEntradaTermica() {
        return entradaTermica;
    }

    public long getSalidaTermica() {
        return salidaTermica;
    }

    public boolean isEnTermica() {
        return enTermica;
    }

    /**
     * Returns the single VarioService, created lazily on the first call.
     */
    public static VarioService getTrackingService() {
        if (instance == null) instance = new VarioService();
        return instance;
    }

    public static boolean capable(){
        return BarometerSensor.hasSupport();
    }

    private void veloActualizada(double veloPrevia, double altitudPrevia) {
        // This is a hysteresis band around tasaCaida. With tasaCaida -1.0 and margin 0.2, a
        // thermal is entered above -0.8 m/s and left below -1.2 m/s. Between those values the
        // state holds, and the gain keeps accumulating while inside a thermal.
        if (veloVertical > tasaCaida+margenError) {
            if (enTermica) {
                alturaGanadaTermica += (altitudActual - altitudPrevia);
            } else {
                // entrada en térmica
                this.enTermica = true;
                // Gain restarts at zero, so the step that triggered entry is not counted.
                this.alturaGanadaTermica = 0;
                this.entradaTermica = System.currentTimeMillis();
                this.salidaTermica = 0;
                playMusic(AppStatus.getInstance(),R.raw.sweep1);
            }
        } else {
            if (veloVertical < tasaCaida-margenError) {
                if (enTermica) {
                    // salida de térmica
                    this.enTermica = false;
                    this.salidaTermica = System.currentTimeMillis();
                    playMusic(AppStatus.getInstance(),R.raw.sweep1);
                }
            } else {
                if (enTermica) alturaGanadaTermica += (altitudActual - altitudPrevia);
            }
        }
        TrackLogger tl = TrackLogger.getTrackLogger();
        tl.updateObservableService(TrackLogger.SERVICE.VARIO);
        tl.requestDashboardRefresh(128);
   }

    private void startTimer() {
        cancelTimer();
        timer = new Timer();
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                // A local copy is taken so the field cannot change between the null check and its
                // use.
                BarometerSensor baro = barometer;
                if (started && baro != null) {
                    // leo barometro
                    altitudAcc += baro.getAlt();
                    accuUpdateVeloMedia +=updateTime;
                    cont++;
                    // With nivelFiltro 4 at 250 ms, one averaged altitude is produced per second.
                    if (cont >= nivelFiltro) {
                        altitudActual = altitudAcc / nivelFiltro;
                        horaAltitudActual = System.currentTimeMillis();
                        // Elapsed time in fractional seconds, so 1999 ms gives 1.999.
                        double incT = (horaAltitudActual-horaAltitudPasada)/1000.0;
                        // horaAltitudPasada is 0 after construction or stop, so the first block
                        // only stores the reference altitude and time.
                        if (incT > 0  && horaAltitudPasada > 0) { // evitamos la primera inicializando y división por cero
                            // calculo velo instantanea
                            double veloPrevia = veloVertical;
                            // This is exponential smoothing with weight filtroVelo. With
                            // filtroVelo 2, a previous speed of 1.0 and a raw speed of 4.0, the
                            // result is (2+4)/3 = 2.0 m/s.
                            veloVertical = (veloVertical*filtroVelo + (altitudActual-altitudPasada) / incT) / (filtroVelo+1);
                            veloActualizada(veloPrevia,altitudPasada);

                            // calculo velo media
                            incT = (horaAltitudActual-horaAltitudPasadaVeloMedia)/1000.0;
                            // accuUpdateVeloMedia counts timer milliseconds. The average is
                            // refreshed only after the window elapses, and the first pass just
                            // sets the reference.
                            if (accuUpdateVeloMedia >= updateTimeVeloMedia) {
                                // calculo media
                                if (incT > 0  && horaAltitudPasadaVeloMedia > 0) {
                                    veloVerticalMedia = (altitudActual - altitudPasadaVeloMedia) / incT;
                                }
                                accuUpdateVeloMedia = 0;
                                horaAltitudPasadaVeloMedia = horaAltitudActual;
                                altitudPasadaVeloMedia = altitudActual;
                            }
                        }
                        altitudAcc = 0;
                        cont = 0;
                        altitudPasada = altitudActual;
                        horaAltitudPasada = horaAltitudActual;

                    }
                    // sonidos
                    // intervalo entre pitidos = 5 * (vmax-|velo|)/vmax + 0.5 seg
                    if (sonido) {
                        boolean up;
                        up = veloVertical > 0;
                        // With maxVelo 6 and a speed of ±3, the interval is 5*3/6 + 0.5 = 3 s. At
                        // or above maxVelo the interval floors at 0.5 s. The climbing tone plays
                        // only for speeds above zero.
                        double steps = 5 * (maxVelo - Math.abs(veloVertical))/maxVelo;
                       if (steps < 0) steps = 0;
                        steps += 0.5;
                        // The beep counter advances every tick, independently of the altitude
                        // filter.
                        contadorSonido+=updateTime/1000.0;
                        if (contadorSonido >= steps) {
                            playMusic(AppStatus.getInstance(),(up ? R.raw.beep8:R.raw.beep3));
                            contadorSonido = 0;
                        }
                    }
                } else cancelTimer();
            }
        };
        timer.schedule(tt, 2000, updateTime);
    }


    private void cancelTimer(){
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }


    @Override
    public void pause() {
        // Dropping the partial sum keeps a resumed run from averaging stale readings. The
        // barometer stays registered, and speeds and thermal state are kept.
        altitudAcc = 0;
        cont = 0;
        cancelTimer();
        stopMusic();
    }

    @Override
    public void resume() {
        if (started) startTimer();
    }


    @Override
    public void restauraPreferencias() {

        SharedPreferences sp = PrefManager.getSettings(PrefManager.getCurrPerfil());
        // Settings are stored as strings and parsed, so a non-numeric value throws
        // NumberFormatException.
        tasaCaida = Double.parseDouble(sp.getString("vario_tasacaida", "-1.0"));
        nivelFiltro = Integer.parseInt(sp.getString("vario_filtroalt","4"));
        filtroVelo = Double.parseDouble(sp.getString("vario_filtrovel","2"));
        maxVelo = Double.parseDouble(sp.getString("vario_maxvel","6.0"));
        sonido = sp.getBoolean("vario_sonido",false);
        int upt = Integer.parseInt(sp.getString("vario_uptime","4"));
        // upt is samples per second, so 4 gives 250 ms. Integer division means a value of 0 throws
        // ArithmeticException.
        updateTime = 1000/upt;
        updateTimeVeloMedia = 1000*Long.parseLong(sp.getString("vario_velmedval","5"));
        // si ha cambiando y estábamos started, reiniciamos el timer
        if (started) startTimer();
    }


    @Override
    public void start(Object...params) {
        // The timer starts before the barometer is registered. The task's null check and the 2 s
        // first delay cover that gap.
        started = true;
        startTimer();
        if (BarometerSensor.hasSupport()) {
            barometer = BarometerSensor.getMySensorManager();
            barometer.register();
        }
    }

    @Override
    public void stop() {
        // The time references are zeroed so the next start begins again with the first-sample
        // guard.
        started = false;
        altitudAcc = 0;
        cont = 0;
        horaAltitudPasadaVeloMedia = 0;
        horaAltitudPasada = 0;
        veloVerticalMedia = 0;
        veloVertical = 0;
        alturaGanadaTermica = 0;
        entradaTermica = 0;
        salidaTermica = 0;
        enTermica = false;
        if (barometer != null) {
            barometer.unregister();
            barometer = null;
        }
        cancelTimer();
        stopMusic();
    }


    /**
     * Each cue gets its own player, tracked in the set so stopMusic can release players that are
     * still playing. The set is locked because players are added from the timer thread and removed
     * in the completion callback.
     */
    private static void playMusic(Context context,int sonido) {

        // podemos tener muchos mp a escuchar
        // seguramente podemos reutilizarlos
        MediaPlayer mp = MediaPlayer.create(context, sonido);
        mp.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                synchronized (mpSet) { mpSet.remove(mp); }
                mp.stop();
                mp.release();
            }
        });
        synchronized (mpSet) { mpSet.add(mp); }
        mp.start();
    }

    /**
     * Stops and releases every tracked player, then empties the set under the same lock.
     */
    private static void stopMusic() {
        synchronized (mpSet) {
            for (MediaPlayer mp:mpSet){
                if (mp != null) {
                    mp.stop();
                    mp.release();
                }
            }
            mpSet.clear();
        }
    }
}
