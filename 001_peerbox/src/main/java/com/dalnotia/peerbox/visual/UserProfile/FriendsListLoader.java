package com.dalnotia.peerbox.visual.UserProfile;

import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.util.InternalContainers.ProfileInfo;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.Channels.ChannelListForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Opens the friends list of one profile, building its list form on the first refresh and reusing
 * that same form afterwards.
 */
public final class FriendsListLoader implements CommandListener {

    private Displayable parent;
    private ProfileInfo profile;
    private ChannelListForm loader;

    public FriendsListLoader(ProfileInfo profile, Displayable parent) {
        this.parent = parent;
        this.profile = profile;
    }

    /**
     * The first call builds and shows the list; later calls reload and reshow the list already
     * built, so the request path stays fixed to the first profile text.
     */
    public final void refresh() {
        if (loader != null) {
            loader.setItemListener(this);
            loader.enableFullView();
            loader.reload();
        } else {
            loadFriends(profile.getUserStatusText());
        }
    }
    
    /**
     * The userVimei argument is put into the query string exactly as given, with no encoding, so
     * it must already be safe to use in a URL.
     */
    private void loadFriends(String userVimei) {
        System.gc();
        // Only the exact setting "Русский" maps to RU; every other language setting, including
        // other spellings of that one, falls back to EN.
        String language = 
                SettingsManager.getInstance().getLanguage().equals("Русский") 
                ? "RU" : "EN";
            String path = "profiles/GetFriendOf.ashx?lang=" + language
                + "&vimei=" + userVimei;
            loader = new ChannelListForm(path, parent,
                    profile.getUserKey() + " " + LocalizedStrings.getInstance().getString("frinof"));
        // Here enableFullView runs before setItemListener, which is the reverse of the order in refresh.
        loader.enableFullView();
        loader.setItemListener(this);
        loader.reload();
    }

    /**
     * Called by the system to notify the CommandListener that the user
     * has invoked a Command on a Displayable.
     * @param c the Command that was invoked.
     * @param d the Displayable on which the Command was invoked.
     */
    public final void commandAction(Command c, Displayable d) {
    }
}
