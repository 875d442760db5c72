/*
 * Canvas page that shows a single localized error text under a localized title with the given
 * images; its only command returns to the screen it was created with.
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

public final class ErrorScreen extends TitledCanvas implements CommandListener {
    private Displayable previousScreen;
    private Command backCommand;

    public ErrorScreen(Displayable previousScreen, Image backgroundImage, Image logoImage, Image footerImage) {
        super(LocalizedStrings.getInstance().getString("err"), backgroundImage, logoImage, footerImage);
        // Type 2 is Command.BACK.
        this.backCommand = new Command(LocalizedStrings.getInstance().getString("back"), 2, 1);
        // Face 0, style 0 and size 8 are the system face, plain style and small size.
        Font errorFont = Font.getFont(0, 0, 8);
        addElementIfPresent(null, LocalizedStrings.getInstance().getString("ctlna"), 5, 20, errorFont, true);
        this.previousScreen = previousScreen;
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command cmd, Displayable display) {
        if(cmd == this.backCommand) {
            MobilBoom.getInstance().show(this.previousScreen);
        }
    }
}
