package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.view.TitledCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

/**
 * Screen to show help to user.
 */
public final class HelpScreen extends TitledCanvas
    implements CommandListener
{

    /**
     * The screen to go back to
     * when help has been read
     */
    private Displayable returnScreen;

    /**
     * Back command, the only command handled by this screen.
     */
    private Command backCommand;

    /**
     * Default constructor.
     *
     * Creates the screen with its back command.
     */
    public HelpScreen()
    {
        super("Help",
            MobilBoom.getInstance().getMainScreen().getTopBackground(),
            MobilBoom.getInstance().getMainScreen().getBottomBackground(),
            MobilBoom.getInstance().getMainScreen().getTitleBackground());
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
        addCommand(backCommand);
        
        setCommandListener(this);
    }

    /**
     * Shows the given text on the displayed help screen.
     *
     * @param text - The text to display
     * @param returnScreen - The screen to return to
     */
    public final void showText(String text, Displayable returnScreen)
    {
        this.returnScreen = returnScreen;
        // Earlier help text is removed so only the new text is shown.
        clearElements();
        addElementIfPresent(null, text, 5, 20, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), true);
                
        repaint();
        // The return screen is stored before showing this screen so back always returns to the
        // latest caller.
        MobilBoom.getInstance().show(this);
    }

    /**
     * Handles commands on the form.
     */
    public final void commandAction(Command cmd, Displayable d)
    {
        if(cmd == backCommand)
        {
            MobilBoom.getInstance().show(returnScreen);
        }
    }

}

// End HelpScreen
