package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.LocalizedStrings;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * Wait form with a running gauge. Cancel runs the action given; with no action there is no
 * Cancel.
 */
public class ProgressForm extends Form implements CommandListener {
	private Action cancelAction;
	private Command cancelCommand;

	public ProgressForm(Action cancelAction, String text) {
		super(text);
		this.cancelAction = cancelAction;
		append(new Gauge(text, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
		if (cancelAction != null) {
			cancelCommand = new Command(LocalizedStrings.getInstance().getString("cncl"), Command.CANCEL, 1);
			addCommand(cancelCommand);
			setCommandListener(this);
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == cancelCommand) {
			cancelAction.run();
		}
	}
}
