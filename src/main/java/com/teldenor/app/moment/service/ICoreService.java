/*
 * Gives clients the service's music player, LED manager and GPS, and lets them start, stop and
 * query the microphone-driven light mode.
 */
package com.teldenor.app.moment.service;

import com.teldenor.app.moment.bluetooth.led.ILedManager;
import com.teldenor.app.moment.gps.IGps;
import com.teldenor.app.moment.music.IMusicPlayer;

public interface ICoreService {
    public IMusicPlayer getMusicPlayer();

    public ILedManager getLedManager();

    public IGps getGps();

    public boolean microRunning();

    public void startMicroMode();

    public void stopMicroMode();
}
