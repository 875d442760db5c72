package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.Task;

/**
 *
 * This class handles timeout detection thread in stream mode.
 */
final class StreamTimeoutHandler extends Task
{
	/**
	 * Player thread;
	 */
	private final PlaybackThread thread;

	/**
	 * Constructor;
	 * @param thread parent thread;
	 */
	StreamTimeoutHandler(PlaybackThread thread)
	{
		super();
		this.thread = thread;
	}

	/**
	 *
	 * Handles too long response latency and aborts the playback. 
	 */
	public void run()
	{
		DebugLog.log("Timeout detected in streaming video. Aborting....");
		// Releases the owner's player before leaving, so the screen switch does not leave playback
		// running.
		PlaybackThread.getOwner(thread).release();
		// Returns to the screen that was showing before the owner's player canvas.
		MobilBoom.getInstance().show(MediaPlayerCanvas.getPreviousDisplayable(PlaybackThread.getOwner(thread)));
		return;
	}
}
