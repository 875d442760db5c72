package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.util.CustomTimer;
import com.dalnotia.peerbox.util.DebugLog;

/**
 * Thread that runs playback for a MediaPlayerCanvas and replays on notify.
 */
public final class PlaybackThread extends Thread {
    private final MediaPlayerCanvas owner;

    private Object lock = new Object();
    private boolean running = true;

    public PlaybackThread(MediaPlayerCanvas inOwner) {
        owner = inOwner;

    }

    /**
     * Wakes the loop in run to play again. The notify is lost if the thread is not waiting at that
     * moment.
     */
    public final void notifyPlay() {
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Holding the lock makes the stop wait until a doPlay running inside the loop has ended.
     */
    public final void stopOwnerPlayer() {
        synchronized (lock) {
            owner.stopPlayer();
        }
    }

    /**
     * The flag is cleared before the notify so the woken loop returns instead of playing.
     */
    public final void cancelLoop() {
        running = false;

        synchronized (lock) {
            lock.notify();
        }
    }

    public final void run() {
        DebugLog.log("Before doPlay");

        //Arm a 40 second timeout around the first play attempt
        CustomTimer timer = new CustomTimer();
        timer.setListener(new StreamTimeoutHandler(this));
        // The timer is stopped right after the first doPlay, so later replays run with no timeout.
        timer.startOnce(40000);

        owner.doPlay();

        timer.stopTimer();

        DebugLog.log("After doPlay");

        // Set when the thread is created, so a cancelLoop during the first play ends the loop.
        while (running) {
            try {
                synchronized (lock) {
                    if (!running) {
                        return;
                    }
                    DebugLog.log("Before start wait for : " + lock);
                    // doPlay runs while the lock is held, so notifyPlay and stopOwnerPlayer calls
                    // wait until it ends.
                    lock.wait();
                    DebugLog.log("Got notify : " + lock);
                    if (running) {
                        DebugLog.log("Start play in controller");
                        owner.doPlay();
                    }
                    else {
                        return;
                    }
                }
            }
            catch (final Exception e) {
                DebugLog.log("Exception in Controller.run : " + e.toString());
            }
        }
    }

    // Gives other classes of the package access to the owning canvas
    static MediaPlayerCanvas getOwner(PlaybackThread thread) {
        return thread.owner;
    }
}
