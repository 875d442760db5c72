/*
 * Wraps a java.util.Timer so that one Task listener fires once after a delay, or repeatedly at a
 * fixed rate. setListener must be called before startTimer, which otherwise only logs and returns.
 * Each start cancels the previous Timer and task, so an instance owns at most one of each at a
 * time.
 */
package com.dalnotia.peerbox.util;

import java.util.Timer;
import java.util.TimerTask;

public final class CustomTimer {
    // timer and timer task
    private Timer timer;
    private ResponseTask responseTask;
    /**
     * This flag only switches on extra debug logging. Whether the timer repeats is decided by the
     * period argument.
     */
    private boolean repeating;

    // listener to call when timer runs out
    private Task listener;

    public final void setListener(Task listener) {
		this.listener = listener;
	}


    public final void startOnce(long timeout)
    {
        startTimer(timeout, true, -1);
    }


	/**
	 * The third argument is the period in milliseconds, and -1 means a single run. For example,
	 * startTimer(2000, false, 2000) first fires after 2 s and then every 2 s.
	 */
	public final void startTimer(long timeout, boolean repeating, final long startTimer)
	{
		if (listener == null)
		{
			DebugLog.log("Can't start timer ! Listener is not set !");
			return;
		}

		this.repeating = repeating;

		scheduleTimer(timeout, listener, startTimer);
	}

    // reset responce timer
    private void scheduleTimer(long timeout, Task actionListener, final long startTimer)
    {
		DebugLog.log("Scheduller number 4");

        if(repeating)
        	DebugLog.log("Starting timer for " + (timeout / 1000L) + " seconds");

        // first cancel old timer
        if (timer != null) {
            DebugLog.log("Attention ! Setting timer when it is already set !!!");
            timer.cancel();
            responseTask.cancel();
        }

        // set new listener
        listener = actionListener;

        // create new timer
        DebugLog.log("Creating new Timer and ResponceTimer in CustomTimer::sheduleTimer(...), Repeat = " + startTimer);

        timer = new Timer();
        responseTask = new ResponseTask();

        if (startTimer == -1){
            timer.schedule(responseTask, timeout);
        }else{
        	responseTask.periodic = true;
        	timer.scheduleAtFixedRate(responseTask, timeout, startTimer);
        }
    }


    public final void stopTimer()
    {
        if (timer != null) {
           DebugLog.log("Cancelling responce timer");
           timer.cancel();
           responseTask.cancel();
        }
        timer = null;
        responseTask = null;
        // Clearing the listener means startTimer refuses to run until setListener is called again.
        listener = null;
    }


    // inner class define timer task to use with timer
    private final class ResponseTask extends TimerTask {
    	public boolean periodic = false;
        public final void run() {
            try {
            	if (!periodic){
            		// A one-shot run releases its own Timer and task before calling the listener,
            		// so a later start finds timer null and logs no overlap warning.
            		responseTask.cancel();
                    timer.cancel();
                    timer = null;
                    responseTask = null;
            	}

                if(repeating)
                	DebugLog.log("Responce timer is up");

                listener.run();

            } catch (Exception ex) {
                DebugLog.log("Error in timer operations " + ex.toString());

            }
        }
    }
}
