/*
 * Shows a progress gauge; its cancel command cancels the search on the shared search form and
 * returns to that form. buildForm can run again to rebuild the screen: it removes the old cancel
 * command and first item, then creates both again using the current static maximum. setProgress
 * ignores values below 0 or above that maximum.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.LocalizedStrings;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * A basic progress form with a gauge. Cancelling aborts the search.
 */
public final class ProgressForm2 extends Form implements CommandListener {
	private Command cancelCommand;
	private Gauge progressGauge;
	/**
	 * This value is shared by all instances, and setMaxValue accepts only positive values. An
	 * existing gauge keeps the maximum it was built with; only gauges built later use the new one.
	 */
	private static int maxValue = 100;

	public ProgressForm2() {
		super(LocalizedStrings.getInstance().getString("prgt"));
		buildForm();
		setCommandListener(this);
	}

	public final void commandAction(Command c, Displayable s) {
		if (c == cancelCommand) {
			SearchForm.getInstance().cancelSearch();
			MobilBoom.getInstance().show(SearchForm.getInstance());
		}
	}

	public final void buildForm() {
		// On the first build the form has no item yet, so delete(0) fails; the empty catch
		// swallows that failure and building continues.
		try {
			removeCommand(cancelCommand);
			delete(0);
		} catch (Exception ex) {
		}

		setTitle(LocalizedStrings.getInstance().getString("prgt"));
		cancelCommand = new Command(LocalizedStrings.getInstance().getString("cncl"), Command.CANCEL, 1);
		progressGauge = new Gauge(LocalizedStrings.getInstance().getString("prgl"), false, maxValue, 0);
		append(progressGauge);
		addCommand(cancelCommand);
	}

	public final void setProgress(int value) {
		if (value > maxValue || value < 0) {
			return;
		}
		progressGauge.setValue(value);
	}

	public final void resetProgress() {
		setProgress(0);
	}

	public static void setMaxValue(int value) {
		if (value > 0) {
			maxValue = value;
		}
	}
}
