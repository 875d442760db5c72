/*
 * Builds a single shared about form that shows a version line, the registration id and the about
 * text. Its Back command returns to whichever screen made the latest getInstance call. Its support
 * command opens a support request form.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.UserProfile.SupportRequestForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class AboutScreen extends Form implements CommandListener {
    
    /**
     * Created lazily by getInstance, or rebuilt by reset.
     */
    private static AboutScreen instance = null;
    private Command backCommand = null;
    private Command shareCommand = null;
    /**
     * Static, and overwritten on every getInstance call even when the form already exists, so Back
     * always returns to the owner from the most recent call.
     */
    private static Displayable returnScreen;
    
    private AboutScreen() {
        super(LocalizedStrings.getInstance().getString("abcdm"));
        buildItems();
        setCommandListener(this);
    }
    
    public static AboutScreen getInstance(final Displayable owner) {
        if (instance == null) {
            instance = new AboutScreen();
        }
        returnScreen = owner;
        return instance;
    }
    
    /**
     * Builds a fresh form, so the localized strings and the registration id are read again. The
     * static returnScreen is kept.
     */
    public static void reset() {
        instance = null;
        instance = new AboutScreen();
    }
    
    private void buildItems() {
        // The version number is the literal 97, appended straight after the localized label.
        append(LocalizedStrings.getInstance().getString("abver") + 97 + "\n");
        append(LocalizedStrings.getInstance().getString("cusi") + " " +
                SettingsManager.getInstance().getRegistrationId());
        append(LocalizedStrings.getInstance().getString("abtxt"));
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
        shareCommand = new Command(LocalizedStrings.getInstance().getString("sppr"), Command.HELP, 1);
        addCommand(shareCommand);
        addCommand(backCommand);
    }
    
    /**
     * Any other command falls through and is ignored.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            MobilBoom.getInstance().show(returnScreen);
            return;
        }
        else if (c == shareCommand) {
            MobilBoom.getInstance().show(new SupportRequestForm(this));
            return;
        }
        
    }

    
}
