/*
 * Shows a localized invitation text on a titled canvas with two commands that the screen handles
 * itself. Invite opens the application's SMS sender form, and back shows the screen passed to the
 * constructor. The background and icon images go straight to the titled canvas constructor.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.view.TitledCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Shows the invitation text with a command leading to the invitation screen.
 */
public final class InviteScreen extends TitledCanvas implements CommandListener {
	private Displayable returnScreen;
	private Command inviteCommand;
	private Command backCommand;
	
	public InviteScreen(Displayable ret, Image bg, Image optionsIcon, Image centralIcon) {
		super(LocalizedStrings.getInstance().getString("bnscl"), bg, optionsIcon, centralIcon);
		returnScreen = ret;
		inviteCommand = new Command(LocalizedStrings.getInstance().getString("invfcmd"), Command.OK, 1);
		// Back gets priority 2, so invite, at priority 1, ranks ahead of it wherever the device
		// orders commands by priority.
		backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 2);
		
		addCommand(inviteCommand);
		addCommand(backCommand);
		setCommandListener(this);
		
		buildText();
	}
	
	private void buildText() {
		Font labelBold = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);					
		addElementIfPresent(null, LocalizedStrings.getInstance().getString("invf"), 5, 30, labelBold, true);
	}
	
	public final void commandAction(Command c, Displayable disp) {
		if (c == inviteCommand) {
			MobilBoom.getInstance().show(MobilBoom.getSmsSenderForm());
		} else if (c == backCommand) {
			MobilBoom.getInstance().show(returnScreen);
		}
	}
}
