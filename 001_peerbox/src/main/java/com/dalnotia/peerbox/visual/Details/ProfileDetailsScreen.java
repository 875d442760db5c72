/*
 * Shows one user's profile on a canvas. The constructor picks commands from the profile's visible
 * flag, showWhenReady blocks until the profile is loaded, trims the command set and puts the
 * screen on the display, and each showNotify rebuilds the layout from the profile's current
 * fields. Commands created here open the editor, the message form, a friend request or a vote; any
 * other command goes to the listener given to setCommandListener. The same ProfileInfo object is
 * handed to the forms opened from here, and layoutDetails reads it afresh every time.
 */
package com.dalnotia.peerbox.visual.Details;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.InternalContainers.ProfileInfo;
import com.dalnotia.peerbox.visual.UserProfile.CatalogVotingList;
import com.dalnotia.peerbox.visual.UserProfile.MyProfileForm;
import com.dalnotia.peerbox.visual.UserProfile.ProfileEditForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public final class ProfileDetailsScreen extends DetailsScreenBase implements CommandListener
{

    /**
     * Both are small system fonts; plainFont2's height sets nearly every row step in the layout,
     * while boldFont is used only for the user-name row.
     */
    private Font boldFont = Font.getFont(
            Font.FACE_SYSTEM,
            Font.STYLE_BOLD,
            Font.SIZE_SMALL);
    private Font plainFont2 = Font.getFont(
            Font.FACE_SYSTEM,
            Font.STYLE_PLAIN,
            Font.SIZE_SMALL);
    private ProfileInfo profile;
    private Command editCommand;
    private Command sendMessageCommand;
    private Command addFriendCommand;
    private Command actionCommand;
    private CommandListener outerListener;

    public ProfileDetailsScreen(ProfileInfo profile)
    {
        super();
        this.profile = profile;
        // When isVisible() is false, only the edit command is created and the other three command
        // fields stay null. Otherwise those three are created with priorities 1 to 3 and the edit
        // field stays null.
        if (!this.profile.isVisible())
        {
            LocalizedStrings ls = LocalizedStrings.getInstance();
            editCommand = new Command(LocalizedStrings.getString("edit"), Command.OK, 1);
            addCommand(editCommand);
        }
        else
        {
            LocalizedStrings ls = LocalizedStrings.getInstance();
            sendMessageCommand = new Command(LocalizedStrings.getString("sndmsg"), Command.OK, 1);
            ls = LocalizedStrings.getInstance();
            addFriendCommand = new Command(LocalizedStrings.getString("adtfr"), Command.OK, 2);
            ls = LocalizedStrings.getInstance();
            actionCommand = new Command(LocalizedStrings.getString("ilkyu"), Command.OK, 3);
            addCommand(sendMessageCommand);
            addCommand(addFriendCommand);
            addCommand(actionCommand);
        }
        // Calls the base version, which registers this object with the canvas; the override below
        // only stores the outer listener, so it cannot be used for that.
        super.setCommandListener(this);
    }

    public final void setCommandListener(CommandListener listener)
    {
        this.outerListener = listener;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // Commands are matched by identity and each one created here returns early, so only
        // commands added by someone else reach outerListener.
        if (command == editCommand)
        {
            openEditor();
            return;
        }
        if (command == sendMessageCommand)
        {
            MyProfileForm.getInstance().openSendMessage(profile, this);
            return;
        }
        if (command == addFriendCommand)
        {
            CatalogVotingList.addFriend(profile.getUserKey(), displayable);
            return;
        }
        if (command == actionCommand)
        {
            CatalogVotingList.voteForUser(profile, this);
            return;
        }
        if (outerListener != null)
        {
            outerListener.commandAction(command, displayable);
        }
    }

    public final void showWhenReady()
    {
        if (!profile.isLoaded())
        {
            // A fresh lock is handed to load and waited on while held, so this thread sleeps until
            // something calls notify on that same object. Any exception from wait, including an
            // interruption, is swallowed, and the method carries on with whatever the profile then
            // holds.
            Object waitLock = new Object();
            Object lock = waitLock;
            synchronized (waitLock)
            {
                profile.load(lock);
                try {
                    lock.wait();
                }
                catch (Exception ex) {
                    // Ignore exception
                }
            }
        }
        if (profile.isOnline() || profile.isVisible())
        {
            removeCommand(addFriendCommand);
        }
        MobilBoom.getInstance().show(this);
    }

    public final void layoutDetails()
    {
        int avatarTop = 0;
        // showNotify calls this on every display, so the old elements are cleared first; without
        // this the elements would be added again each time.
        clearElements();
        // A missing avatar is replaced by a bundled placeholder image and stored on the profile,
        // so later layouts reuse it and every avatar read below is non-null.
        if (profile.getAvatar() == null)
        {
            profile.setAvatar(ImageCache.getInstance().loadImage("/catalog_image.png"));
        }
        // avatarTop moves the avatar down so that its bottom lines up with the three side text
        // rows when they are taller. For example, a 12-pixel font and a 30-pixel avatar give 36 -
        // 30 = 6, plus the 5-pixel margin, 11.
        if (plainFont2.getHeight() * 3 > profile.getAvatar().getHeight())
        {
            avatarTop = plainFont2.getHeight() * 3 - profile.getAvatar().getHeight();
        }
        avatarTop += 5;

        addElementIfPresent(profile.getAvatar(), null, 5, avatarTop, null, false);
        String relationText = "";
        final int avatarWidth = profile.getAvatar().getWidth();
        // The relation label depends on the online and verified flags: online only, verified only,
        // or both each select one of three strings. When neither flag is set, relationText stays
        // empty.
        if (profile.isOnline() && !profile.isVerified())
        {
            final LocalizedStrings ls = LocalizedStrings.getInstance();
            relationText = LocalizedStrings.getString("frnd");
        }
        else if (!profile.isOnline() && profile.isVerified())
        {
            final LocalizedStrings ls = LocalizedStrings.getInstance();
            relationText = LocalizedStrings.getString("fnded");
        }
        else if (profile.isOnline() && profile.isVerified())
        {
            final LocalizedStrings ls = LocalizedStrings.getInstance();
            relationText = LocalizedStrings.getString("mutfr");
        }
        // The three side rows start 10 pixels right of the avatar and each steps down by one
        // plainFont2 height: relation, then post count, then friend count.
        addElementIfPresent(null, relationText, avatarWidth + 10, 5, plainFont2, false);
        int rowY = 5 + plainFont2.getHeight();
        StringBuffer buffer = new StringBuffer();
        LocalizedStrings ls = LocalizedStrings.getInstance();
        addElementIfPresent(null, buffer.append(LocalizedStrings.getString("views")).append(profile.getPostCount()).toString(), avatarWidth + 10, rowY, plainFont2, false);
        rowY += plainFont2.getHeight();
        buffer = new StringBuffer();
        ls = LocalizedStrings.getInstance();
        addElementIfPresent(null, buffer.append(LocalizedStrings.getString("votes")).append(profile.getFriendCount()).toString(), avatarWidth + 10, rowY, plainFont2, false);
        // The rows below start under whichever is lower, the avatar's bottom or the three side
        // rows plus the margin; with the numbers above, both come to 41.
        rowY = profile.getAvatar().getHeight() + avatarTop;
        if (rowY < plainFont2.getHeight() * 3 + 5)
        {
            rowY = plainFont2.getHeight() * 3 + 5;
        }
        ls = LocalizedStrings.getInstance();
        // One placeholder string is fetched once and reused for every field that has no value.
        String noEnrtString = LocalizedStrings.getString("nentr");
        String value = "";
        // A null user key and an empty one both fall back to the placeholder.
        if ((profile.getUserKey() != null) && !profile.getUserKey().equals(""))
        {
            value = profile.getUserKey();
        }
        else
        {
            value = noEnrtString;
        }
        StringBuffer userBuffer = new StringBuffer();
        addElementIfPresent(null, userBuffer.append(LocalizedStrings.getString("usern")).append(": ").append(value).toString(), 5, rowY, boldFont, false);
        final int genderY = rowY + boldFont.getHeight();
        value = "";
        // The value -1 marks an unset status, level or age. Other status and age values are turned
        // into names by ProfileEditForm, while the level is printed as a number.
        if (profile.getStatus() == -1)
        {
            value = noEnrtString;
        }
        else
        {
            value = ProfileEditForm.getGenderName(profile.getStatus());
        }
        buffer = new StringBuffer();
        addElementIfPresent(null, buffer.append(LocalizedStrings.getString("gndr")).append(": ").append(value).toString(), 5, genderY, plainFont2, false);
        final int ageY = genderY + plainFont2.getHeight();
        String ageText = "";
        if (profile.getLevel() == -1)
        {
            ageText = noEnrtString;
        }
        else
        {
            ageText = "" + profile.getLevel();
        }
        buffer = new StringBuffer();
        addElementIfPresent(null, buffer.append(LocalizedStrings.getString("age")).append(ageText).toString(), 5, ageY, plainFont2, false);
        final int locationY = ageY + plainFont2.getHeight();
        value = "";
        // The location line joins the city and the getInterests text with a comma. If the city is
        // empty, the trimmed result starts with that comma, which is then dropped. For example, an
        // empty city and X give ",X" and then "X"; both empty give the placeholder.
        if (profile.getCity() != null && !profile.getCity().equals(""))
        {
            value = profile.getCity();
        }
        String location;
        if (profile.getInterests() != null && !profile.getInterests().equals(""))
        {
            location = new StringBuffer().append(value).append(",").append(profile.getInterests()).toString();
        }
        else
        {
            location = value;
        }
        // Drop the leading separator when the first part is empty
        if ((location = location.trim()).startsWith(","))
        {
            location = location.substring(1);
        }
        if (location == null || location.equals(""))
        {
            location = noEnrtString;
        }
        final StringBuffer locationBuffer = new StringBuffer();
        addElementIfPresent(null, locationBuffer.append(LocalizedStrings.getString("locon")).append(": ").append(location).toString(), 5, locationY, plainFont2, false);
        final int maritalY = locationY + plainFont2.getHeight();
        String maritalText;
        if (profile.getAge() == -1)
        {
            maritalText = noEnrtString;
        }
        else
        {
            maritalText = ProfileEditForm.getMaritalName(profile.getAge());
        }
        final StringBuffer maritalBuffer = new StringBuffer();
        addElementIfPresent(null, maritalBuffer.append(LocalizedStrings.getString("mrtst")).append(": ").append(maritalText).toString(), 5, maritalY, plainFont2, false);
        final int aboutY = maritalY + plainFont2.getHeight();
        String aboutText;
        if (profile.getCountry() != null && !profile.getCountry().equals(""))
        {
            aboutText = profile.getCountry();
        }
        else
        {
            aboutText = noEnrtString;
        }
        final StringBuffer aboutBuffer = new StringBuffer();
        // Only the last two rows wrap. The height returned for the wrapped country text moves the
        // interest-names row down by as many lines as that text took, rather than by one fixed
        // font height.
        int aboutHeight = addElementIfPresent(null, aboutBuffer.append(LocalizedStrings.getString("about")).append(aboutText).toString(), 5, aboutY, plainFont2, true);

        int interestsY = aboutY + aboutHeight;
        String interestsText;
        if (profile.getInterestNames() != null && !profile.getInterestNames().equals(""))
        {
            interestsText = profile.getInterestNames();
        }
        else
        {
            interestsText = noEnrtString;
        }
        final StringBuffer interestsBuffer = new StringBuffer();
        addElementIfPresent(null, interestsBuffer.append(LocalizedStrings.getString("intrs")).append(interestsText).toString(), 5, interestsY, plainFont2, true);
    }

    private void openEditor()
    {
        // The form shows itself when built; showing it a second time makes the emulator notify it
        // hidden after shown, and its items lose the focus.
        new ProfileEditForm(profile, this);
    }

    protected final void showNotify()
    {
        // Each time the canvas is shown, the layout is rebuilt, so changes made to the profile in
        // forms opened from here appear on return.
        super.showNotify();
        DebugLog.log("Profile details is going to became visible");
        layoutDetails();
    }
}
