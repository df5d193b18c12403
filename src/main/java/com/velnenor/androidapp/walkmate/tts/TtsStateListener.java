package com.velnenor.androidapp.walkmate.tts;

/**
 * Receives the result of text-to-speech initialization as a single success flag.
 */
public interface TtsStateListener {
    /**
     * The callback has been set with a TTS init status.
     *
     * @param success TTS should be initialized correctly with a language
     *            checked and working.
     */
    public void onTtsStatusChanged(final boolean success);
}
