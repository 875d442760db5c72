/*
 * Collects free-form feedback in a text box of up to 500 characters and sends it to the server
 * when submitted. The form listens to its own commands. Back shows the screen given to the
 * constructor. Submit rejects empty text with an error alert; otherwise it passes the text to the
 * server request helper and then shows a thank-you canvas whose close command leads to that same
 * return screen.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.view.TitledCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A basic feedback form prompting user to send data to server.
 */
public final class FeedbackForm extends TextBox implements CommandListener {
	private Command submitCommand;
	private Command backCommand;
	private Displayable returnScreen;

	/**
	 * retScreen is where both the back command and the thank-you canvas's close command lead.
	 */
	public FeedbackForm(Displayable retScreen) {
		super(LocalizedStrings.getInstance().getString("fedbt"), "", 500, TextField.ANY);
		submitCommand = new Command(LocalizedStrings.getInstance().getString("sbmt"), Command.OK, 1);
		backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
		returnScreen = retScreen;
		addCommand(submitCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable s) {
		if (c == backCommand) {
			MobilBoom.getInstance().show(returnScreen);
		} else if (c == submitCommand) {
			// Empty text ends here with an error alert, so no request is made.
			if (getString().length() == 0) {
				MobilBoom.getInstance().show(new Alert("Error", "Empty feedback",
						null, AlertType.ERROR));
				return;
			}
			ServerRequests.sendFeedback(getString());
			// No result from the send call is checked before the thank-you canvas is built and
			// shown.
			sendFeedback();
		}
	}

	private void sendFeedback() {
		final TitledCanvas cv = new TitledCanvas("Message sent",
				MobilBoom.getInstance().getMainScreen().getTopBackground(),
				MobilBoom.getInstance().getMainScreen().getBottomBackground(),
				MobilBoom.getInstance().getMainScreen().getTitleBackground());
		cv.addElementIfPresent(null, "Thank you for sending feedback", 5, 20, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), true);
		final Command closeCommand = new Command(LocalizedStrings.getInstance().getString("concmd"), Command.OK, 1);
		cv.addCommand(closeCommand);
		
		// The close listener shows returnScreen, so the feedback form is not shown again after
		// sending.
		cv.setCommandListener(new CommandListener() {
			public final void commandAction(Command c, Displayable d) {
				if (c == closeCommand) {
					MobilBoom.getInstance().show(returnScreen);
				}
			}
		});
		MobilBoom.getInstance().show(cv);
	}
}
