/*
 * Speaks navigation instructions through Android TextToSpeech. The engine is created in a posted
 * runnable, so play calls made before it exists are ignored. Text is spoken only when the
 * sound_mode setting is on, the player is not muted and the text is non-empty. Utterances queue
 * behind any speech already playing, and onDestroy stops and releases the engine.
 */
package com.selsatec.app.navigation;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.selsatec.app.util.PreferenceHelper;

import java.util.Locale;
import java.util.Timer;

public class InstructionsPlayer implements TextToSpeech.OnInitListener {


    boolean isMuted = false;
    TextToSpeech tts;
    AudioManager mAudioManager;
    String VOICE_INSTRUCTION = "VOICE_INSTRUCTION";
    Timer voiceDelay = new Timer();
    PreferenceHelper preferenceHelper;




    public InstructionsPlayer(final Context context) {
        preferenceHelper = PreferenceHelper.getInstance(context);
        // The Handler binds to the calling thread's looper, so tts stays null until that thread
        // runs the runnable.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                tts = new TextToSpeech(context, InstructionsPlayer.this);
            }
        });
    }

    public void play(CharSequence instruction) {
            if (tts != null && preferenceHelper.getBooleanSettingsValueTrue("sound_mode") && !isMuted && !TextUtils.isEmpty(instruction)) {
                Bundle arg = new Bundle();
                // QUEUE_ADD appends after the current utterance rather than interrupting it; every
                // utterance shares the same id.
                tts.speak(instruction, TextToSpeech.QUEUE_ADD, arg, VOICE_INSTRUCTION);
        }
    }

    @Override
    public void onInit(int status) {
        // The default locale is applied only when the engine did not report an error during
        // initialisation.
        if (status != TextToSpeech.ERROR)
            tts.setLanguage(Locale.getDefault());
    }

    public boolean isPlaying() {
        return tts != null ? tts.isSpeaking() : false;
    }

    public void setMuted(boolean muted) {
        isMuted = muted;
    }

    /**
     * This stops the current speech but leaves isMuted unchanged, so later play calls still speak.
     */
    public void muteTTS() {
        if (tts != null) {
            if (tts.isSpeaking())
                tts.stop();
        }
    }

    public void onDestroy() {
        voiceDelay.cancel();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }
}
