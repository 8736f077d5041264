/*
 * Singleton wrapper around Android TextToSpeech that raises the volume while speech is pending.
 * onCreate builds the engine, and the asynchronous onInit picks a language and sets isInit; play
 * does nothing until then. contador counts queued utterances that have not completed: the first
 * raises SoundPlayer's volume by 3, and completing the last lowers it again. onDestroy shuts the
 * engine down and restores the volume if speech was still pending.
 */
package com.obdera.oruxmaps.utilidades;

import android.speech.tts.TextToSpeech;

import com.obdera.oruxmaps.actividades.AppStatus;

import java.util.HashMap;
import java.util.Locale;

public class TTSService implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener
{
    private static TTSService ttsServiceInstance;
    private TextToSpeech mTts;
    private HashMap<String, String> myHashAlarm = new HashMap<String, String>();
    private boolean isInit;
    private int contador;

    private TTSService()
    {
        // an utterance id is needed for onUtteranceCompleted to be called
        myHashAlarm.put("utteranceId", "ID");
    }

    public static TTSService getTTSService()
    {
        if (ttsServiceInstance == null)
            ttsServiceInstance = new TTSService();
        return ttsServiceInstance;
    }

    public boolean isInit()
    {
        return isInit;
    }

    /**
     * @param texto => Texto a hablar
     * @param modo  = TextToSpeech.QUEUE_ADD o TextToSpeech.QUEUE_FLUSH
     */
    public synchronized void play(String texto, int modo)
    {
        if (isInit)
        {
            // Example: two calls to play bring contador to 2 with a single upVol; the second
            // completion brings it back to 0 and triggers the single downVol.
            if (contador == 0)
                SoundPlayer.upVol(3);
            contador++;
            mTts.speak(texto, modo, myHashAlarm);
        }
    }

    @Override
    public void onInit(int status)
    {
        if (mTts != null && status == TextToSpeech.SUCCESS)
        {
            mTts.setOnUtteranceCompletedListener(this);
            String loc = AppStatus.getInstance().locale;
            Locale locale;
            // The value "--" selects the device's default locale.
            if ("--".equals(loc))
                locale = Locale.getDefault();
            else
                locale = new Locale(loc);
            // A locale is used only if its language is in the list and the engine reports it
            // available (non-negative); otherwise the engine falls back to US English.
            if (translated(locale.getLanguage()) && mTts.isLanguageAvailable(locale) >= 0)
                mTts.setLanguage(locale);
            else
                mTts.setLanguage(Locale.US);
            isInit = true;
        }
    }

    private boolean translated(String val)
    {
        // Prefix match on the language code, so "es" or "esx" both pass.
        if (val.startsWith("es") ||
                val.startsWith("en") ||
                val.startsWith("fr") ||
                val.startsWith("nl") ||
                val.startsWith("it") ||
                val.startsWith("de") ||
                val.startsWith("pt") ||
                val.startsWith("pl") ||
                val.startsWith("cs"))
            return true;
        else
            return false;
    }

    public void onCreate()
    {
        if (mTts == null)
        {
            // The application object serves as Context; the engine calls onInit on this instance
            // later.
            mTts = new TextToSpeech(AppStatus.getInstance(), this);
        }
    }

    public void onDestroy()
    {
        if (mTts != null)
        {
            mTts.stop();
            mTts.shutdown();
            mTts = null;
            isInit = false;
            // Locks the same monitor as play and onUtteranceCompleted, so the counter cannot
            // change while it is being reset.
            synchronized (this)
            {
                if (contador > 0)
                    SoundPlayer.downVol(3);
                contador = 0;
            }
        }
    }

    @Override
    public synchronized void onUtteranceCompleted(String utteranceId)
    {
        contador--;
        if (contador == 0)
        {
            SoundPlayer.downVol(3);
        }
    }
}
