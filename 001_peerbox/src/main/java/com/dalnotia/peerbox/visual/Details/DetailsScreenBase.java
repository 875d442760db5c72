/*
 * Canvas base for detail screens: the constructor builds the titled canvas from one localized
 * heading and the main screen's top, bottom and title backgrounds, and makes two system fonts. The
 * class registers itself as the platform command listener and relays each command to one stored
 * listener. Subclasses keep a separate details title through the final accessors.
 */
package com.dalnotia.peerbox.visual.Details;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.view.TitledCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

/**
 * Base for the detail canvases. It sets a shared title and the main screen's images, and
 * forwards commands to a single user listener.
 */
public abstract class DetailsScreenBase extends TitledCanvas
        implements CommandListener
{

    /** The header font. */
    Font headerFont;
    /** The plain font. */
    Font plainFont;
    private CommandListener userListener;
    private String detailsTitle;

    /**
     * Creates a new details screen.
     */
    public DetailsScreenBase()
    {
        // The main screen is dereferenced three times here, so it must exist before any details
        // screen is built.
        super(LocalizedStrings.getInstance().getString("fsfdt"),
                MobilBoom.getInstance().getMainScreen().getTopBackground(),
                MobilBoom.getInstance().getMainScreen().getBottomBackground(),
                MobilBoom.getInstance().getMainScreen().getTitleBackground());

        headerFont = Font.getFont(
                Font.FACE_SYSTEM,
                Font.STYLE_BOLD,
                Font.SIZE_MEDIUM);
        plainFont = Font.getFont(
                Font.FACE_SYSTEM,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
    }

    public void setCommandListener(CommandListener listener)
    {
        // The canvas always reports to this object and the caller's listener is only stored, so
        // passing null leaves the commands registered but makes commandAction drop them.
        super.setCommandListener(this);
        this.userListener = listener;
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if (userListener != null)
        {
            userListener.commandAction(command, displayable);
        }
    }

    public final void setDetailsTitle(String string)
    {
        // The title is only kept here; subclasses read it back through getDetailsTitle for their
        // own layout.
        this.detailsTitle = string;
    }

    public final String getDetailsTitle()
    {
        return detailsTitle;
    }
}
