/*
 * Opens the upload channel listing in a ChannelListForm with a help command attached, creating the
 * form on the first show and reusing it afterwards. Each show re-applies full view, the extra
 * commands and this listener, then reloads the list. As listener it reacts only to the help
 * command.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.LocalizedStrings;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ChannelLoader implements CommandListener {
    private Displayable previousScreen;
    private Command[] commands;
    private ChannelListForm uploadForm;

    public ChannelLoader(Displayable returnScreen) {
        this.previousScreen = returnScreen;
        commands = new Command[1];
        commands[0] = MobilBoom.getInstance().getHelpCommand();
    }

    public final void show() {
        if(uploadForm != null) {
            uploadForm.enableFullView();
            uploadForm.setExtraCommands(commands);
            uploadForm.setItemListener(this);
            uploadForm.reload();
        } else {
            startUpload();
        }
    }

    public final void commandAction(Command c, Displayable display) {
        if(c == MobilBoom.getInstance().getHelpCommand()) {
        	// The help text is keyed by "lsuhl", and the displayable that raised the command is
        	// passed along with it.
        	MobilBoom.getInstance().showHelp(LocalizedStrings.getInstance().getString("lsuhl"), display);
        }
    }

    private void startUpload() {
        uploadForm = new ChannelListForm("upload/GetChannelItems.ashx?ChannelID=0", previousScreen,LocalizedStrings.getInstance().getString("lstup"));
        uploadForm.enableFullView();
        uploadForm.setExtraCommands(commands);
        uploadForm.setItemListener(this);
        uploadForm.reload();
    }
}
