package com.dalnotia.peerbox.util;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.visual.ProgressForm;
import com.dalnotia.peerbox.visual.MediaPlayerCanvas;
import com.dalnotia.peerbox.visual.BaseForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Controls the playing of media content. Allows user to choose between full-screen and
 * normal mode
 * @see MediaPlayerCanvas
 */
public final class MediaPlaybackController implements CommandListener {

	/** Location of the media to play */
	private String source;

	/** Information for title */
	private String title;

	/** Source media to play */
	private byte [] mediaData;

	/** Content type */
	private String mimeType;

	/** Where to display direct access to playing */
	private Displayable returnScreen;

	/** Screen mode used to play */
	private int repeatMode = 1;

	/** Identifer of the media content on server (if any) */
	private long mediaId;

	/** Form to be used for choosing of the screen mode */
	private BaseForm optionsForm;

	/** Dialog continuation command */
	private Command fullscreenCommand;

	/** Backward movement command */
	private Command backCommand;

	/** Shows if it is video or audio */
	private boolean isVideo = false;

	/**
	 * Constructs our controller from a media location
	 *
	 * @param returnScreen Where to return
	 * @param media Location of the media to play
	 */
	public MediaPlaybackController(final Displayable returnScreen, final String media) {
		// Saving return
		this.returnScreen = returnScreen;
		this.source = media;
		// Video is guessed from the file extension only; 3gp and mp4 count as video, and anything
		// else is treated as audio.
		isVideo = source.toLowerCase().endsWith("3gp") ||
			source.toLowerCase().endsWith("mp4");
	}

	/**
	 * Constructs our controller from server identifier
	 *
	 * @param returnScreen Where to return
	 * @param mediaId Identifer of the media content on server
	 * @param title Title to show above the player
	 */
	public MediaPlaybackController(final Displayable returnScreen, final long mediaId, final String title) {
		// Saving return
		this.returnScreen = returnScreen;
		this.mediaId = mediaId;
		this.title = title;
		// Streams from a server identifier are always treated as video, so they always offer the
		// screen mode choice.
		this.isVideo = true;
	}

	/**
	 * Constructs our controller from media data
	 *
	 * @param returnScreen Where to return
	 * @param data Our data to play (Mp3 only)
	 * @param title Title to show above the player
	 */
	public MediaPlaybackController(final Displayable returnScreen, final byte [] data, final String title) {
		this(returnScreen, data, title, "audio/mpeg");
	}

	/**
	 * Constructs our controller from media data and media type
	 *
	 * @param returnScreen Where to return
	 * @param data Our data to play
	 * @param title Title to show above the player
	 * @param mime Mime type of the content (video/audio)
	 */
	public MediaPlaybackController(final Displayable returnScreen, final byte [] data, final String title, final String mime) {
		// Saving return
		this.returnScreen = returnScreen;
		this.mediaData = data;
		this.title = title;
		this.mimeType = mime;
		// Matches "video" anywhere in the MIME type; a null mime throws NullPointerException here.
		this.isVideo = this.mimeType.toLowerCase().indexOf("video") != -1;
	}

	/**
	 * Starts the controller (either displays options or starts playing)
	 */
	public void start() {
		// Only platform type 2 playing video offers the mode form; every other case plays at once
		// with repeatMode at its default of 1.
		if(SettingsManager.getInstance().getPlatformType() == 2
				&& isVideo) {
			// User can choose screen mode only on platform type 2 with video
			LocalizedStrings.getInstance();
			optionsForm = new BaseForm(LocalizedStrings.getString(
			"scrmd"), true);
			LocalizedStrings.getInstance();
			optionsForm.addItem(LocalizedStrings.getString(
					"fllscr"), null, null);
			LocalizedStrings.getInstance();
			optionsForm.addItem(LocalizedStrings.getString(
					"nrmscr"), null, null);
			// Initializing overall commands
			LocalizedStrings.getInstance();
			fullscreenCommand =
				new Command(LocalizedStrings.getString(
					"concmd"), Command.OK, 1);
			LocalizedStrings.getInstance();
			backCommand = new Command(
					LocalizedStrings.getString("back"),
					Command.BACK, 1);
			optionsForm.addCommand(fullscreenCommand);
			optionsForm.addCommand(backCommand);
			optionsForm.setDefaultCommand(fullscreenCommand);
			optionsForm.setCommandListener(this);
			// Displaying the form
			MobilBoom.getInstance().show(optionsForm);
		} else {
			// No screen mode choice, playing right away
			play();
		} // else
		return;
	} // start

	/**
	 * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
	 */
	public void commandAction(final Command arg0, final Displayable arg1) {
		// Finish or back ?
		if(arg0 == fullscreenCommand) {
			// User wants to play actual file
			repeatMode = optionsForm.getSelectedIndex();
			play();
		} else if(arg0 == backCommand) {
			// User wants to cancel the operation
			MobilBoom.getInstance().show(returnScreen);
		} // else if
	} // commandAction

	/**
	 * Plays the player
	 */
	private void play() {
		final MediaPlayerCanvas canvas;
		MediaPlayerCanvas player = null;
		// Checking if we have file to play
		if(source != null) {
			// User wants to play file
			player = new MediaPlayerCanvas(MobilBoom.getInstance(), returnScreen, source);
		} else if(mediaId != 0) {
			// User wants to play streaming form
			player = new MediaPlayerCanvas(MobilBoom.getInstance(), returnScreen, mediaId, title);
		} else if(mediaData != null) {
			// User wants to play media
			player = new MediaPlayerCanvas(MobilBoom.getInstance(), returnScreen, mediaData, title, mimeType);
		} else {
			// Error - we can not recognize the type of this playing
			DebugLog.log("Can't recognize playing mode ! Exiting.");
			MobilBoom.getInstance().show(returnScreen);
			return;
		} // else
		// Setting player mode
		player.setDisplayMode(repeatMode);
		// Show progress bar until it loads
		canvas = player;
		Action action = null;
		// Cancel is offered only for streaming; for the other sources the progress form gets a
		// null action.
		if(mediaId != 0) {
			action = new Action() {
				public void run() {
					DebugLog.log("User canceled the playing");
					canvas.cancel();
					MobilBoom.getInstance().show(returnScreen);
				} // run
			};
		} // if
		LocalizedStrings.getInstance();
		ProgressForm progress = new ProgressForm(action, LocalizedStrings.getString("prgt"));
		// Displaying the progress form
		MobilBoom.getInstance().show(progress);
		// The progress form is shown before start so that it stays visible while the player loads.
		player.start();
	} // play
} // MediaPlaybackController
