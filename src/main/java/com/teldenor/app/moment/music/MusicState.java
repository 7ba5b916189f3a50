/*
 * Playback states that MyMusicPlayer tracks for itself and checks before each control call.
 */
package com.teldenor.app.moment.music;

public enum MusicState {
    STATE_PREPARING, STATE_PREPARED, STATE_PLAYING, STATE_PAUSE, STATE_STOP;
}
