/*
 * Connects AudioManager's focus calls and callbacks to AudioService. Each request and abandon pair
 * either takes an AudioFocusRequest or uses this object as the listener with a stream type. Each
 * call returns true only when AudioManager answers AUDIOFOCUS_REQUEST_GRANTED. Focus changes are
 * forwarded to the service's duck and focus handlers.
 */
package com.branerix.souidane;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(final AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
    }

    public boolean requestFocus(final AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean requestFocus(final int streamType) {
        // This form registers this object as the listener and asks for whatever focus kind the
        // service's getFocusGain returns.
        return audioManager.requestAudioFocus(this, streamType, service.getFocusGain()) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus(final AudioFocusRequest request) {
        // Must receive the same request object that was used to request focus, which is why
        // AudioService builds it once and keeps it.
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public boolean abandonFocus() {
        // Pairs with requestFocus(int) and uses the same listener object to identify the request.
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(final int focusChange) {
        // A transient loss pauses with auto-resume, a permanent loss pauses without it, and a
        // duckable loss only lowers the volume; any other value is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                service.focusRegained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                service.duck();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                service.focusTaken(true);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                service.focusTaken(false);
                break;
        }
    }
}
