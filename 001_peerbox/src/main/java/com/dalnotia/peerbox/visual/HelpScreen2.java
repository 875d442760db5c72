/*
 * Shows a help text on a titled canvas with a continue command and, only when closable, an exit
 * command. The closable flag decides what continue does. On closable screens it removes both
 * commands and exits the application. On other screens it shows the main screen that was captured
 * at construction. Exit uses the application's goBack.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.view.TitledCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

/**
 * A basic help screen showing the given text.
 */
public final class HelpScreen2 extends TitledCanvas implements CommandListener {
	private Command exitCommand;
	private Command continueCommand;
	private MobilBoom app;
	private Displayable previousScreen;
	private String helpText;
	private boolean closable;
	
	public HelpScreen2(MobilBoom app, boolean closable, String tx) {
		super(LocalizedStrings.getInstance().getString("itmhlp"), null, null, null);
		this.app = app;
		this.closable = closable;
		helpText = tx;
		// previousScreen is filled only for non-closable screens, because only the non-closable
		// continue path reads it.
		if (!closable) {
			previousScreen = this.app.getMainScreen();
		}
		buildForm();
	}

	private void buildForm() {
		continueCommand = new Command(LocalizedStrings.getInstance().getString("concmd"), Command.OK, 1);
		exitCommand = new Command(LocalizedStrings.getInstance().getString("exit"), Command.BACK, 1);
		addElementIfPresent(null, helpText, 10, 25, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), true);
		addCommand(continueCommand);
		if (closable) {
			addCommand(exitCommand);
		}
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable s) {
		if (c == continueCommand) {
			if (closable) {
				removeCommand(continueCommand);
				removeCommand(exitCommand);
				app.exit();
			} else {
				app.show(previousScreen);
			}
		} else if (c == exitCommand) {
			// The exit command is added only when closable, so this branch can only run on
			// closable screens.
			app.goBack();
		}
	}
}
