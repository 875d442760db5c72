/*
 * Collects the phone's manufacturer and model for the installer. One constructor shows the entry
 * form directly. The other shows a detected model with Yes and No, and pressing No turns that same
 * screen into the entry form in place. Submit needs both fields filled, then shows a WaitingForm
 * and passes the joined text to Installer.askForCheck; otherwise it shows a warning alert.
 */
package com.dalnotia.peerbox.installer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class ModelForm extends Form implements CommandListener {
	private Command yesCMD = new Command("Yes",Command.OK,1);
	private Command noCMD = new Command("No",Command.SCREEN,2);
	private Command submitCMD = new Command("Submit",Command.OK,1);
	private Command exitCMD = new Command("Exit",Command.CANCEL,3);
	/**
	 * Both text fields take at most 30 characters and are shared by the initial entry form and the
	 * rebuilt one.
	 */
	private TextField manufacturerField = new TextField("Manufacturer: ", "", 30, TextField.ANY);
	private TextField modelField = new TextField("Model: ", "", 30, TextField.ANY);
	
	public ModelForm() {
		super("Device model");
		this.append("We couldn't identify your phone's model. Please fill out the form.\n");
		this.append(manufacturerField);
		this.append(modelField);
		this.addCommand(submitCMD);
		this.setCommandListener(this);
	}	
	
    public ModelForm(final String deviceInfo) {
		super("Device model");
		this.append("Your phone model is \n"+deviceInfo+". Trying to find Peerbox version for your device...");
		this.addCommand(yesCMD);	
		this.addCommand(noCMD);
		this.setCommandListener(this);	
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == yesCMD) {		
			// Yes only records a log entry; it neither changes the screen nor starts a check.
			Installer.getInstance().getLogger().addLog("Data submitted");
		} else if (command == noCMD) {
			// Replace the detected model screen with the manual entry form
			while (this.size() > 0) {
				// Each delete shifts the remaining items down, so index 0 is removed until the
				// form is empty.
				this.delete(0);
			}
			this.removeCommand(yesCMD);
			this.removeCommand(noCMD);
			this.append("We couldn't identify your phone's model. Please fill out the form.\n");
			this.append(manufacturerField);
			this.append(modelField);	
			this.addCommand(submitCMD);	
		} else if (command == submitCMD) {
			if (!manufacturerField.getString().equals("") && !modelField.getString().equals(""))  {			
				WaitingForm waitingForm = new WaitingForm("Requesting");
				Installer.getInstance().setCurrent(waitingForm);
				// The two values are joined with no separator, so Nokia and 6230 are sent as
				// Nokia6230.
				Installer.getInstance().askForCheck(manufacturerField.getString()+modelField.getString());			
			} else Installer.getInstance().setCurrent(new Alert("", "Please fill out both fields",
					null, AlertType.WARNING));
		} else if (command == exitCMD) Installer.getInstance().shutdown();
	}
}
