/*
 * Loading screen whose gauge style depends on whether MIDP 2.0 is available; Cancel is its only
 * command and shuts the installer down.
 */
package com.dalnotia.peerbox.installer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * Class for displaying loading screen
 *
 */
public class WaitingForm extends Form implements CommandListener {
	private Command cancelCMD = new Command("Cancel", Command.CANCEL, 1);
		
	public WaitingForm(String title) {		
		super(title);			
		if (Installer.getInstance().isMIDP20Available()) {
			// A non-interactive indefinite gauge in continuous-running mode animates on its own,
			// so the caller never has to update it.
			Gauge progressBar = new Gauge("Please wait...", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
			this.append(progressBar);
		} else {
			// MIDP 1.0 has no indefinite gauge, so a plain bounded one is shown
			Gauge progressBar = new Gauge("Please wait...", false, 50, 135);
			this.append(progressBar);
		}
		this.addCommand(cancelCMD);
		this.setCommandListener(this);
	}
	

	public void commandAction(Command command, Displayable displayable) {
		if (command == cancelCMD) {
			// Cancel exits the whole installer instead of returning to an earlier screen.
			Installer.getInstance().shutdown();
		}
	}
}
