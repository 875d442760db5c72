/*
 * Shows one ringtone's details on a canvas. If the record is already downloaded, showWhenReady
 * lays out and shows the screen at once. Otherwise it shows a progress form and asks the server
 * for details; the byte callback decodes the reply, copies the first entry into the same
 * TrackRecord, marks it downloaded, lays out and shows this screen. The detailsLoaded flag links
 * the two paths: once the progress form's action has returned to the previous screen, a late reply
 * updates the layout without bringing this screen forward. The recommend command is handled here,
 * and every other command goes to the outer listener.
 */
package com.dalnotia.peerbox.visual.Details;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.Billing.BillingManager;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.util.InternalContainers.ItemBatch;
import com.dalnotia.peerbox.util.InternalContainers.TrackRecord;
import com.dalnotia.peerbox.view.EntryListForm;
import com.dalnotia.peerbox.visual.ProgressForm;
import com.dalnotia.peerbox.visual.Channels.ChannelListScreen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class RingtoneDetailsScreen extends DetailsScreenBase
        implements CommandListener
{

    /** Font for the price, size, duration and type lines. */
    Font smallFont;
    /** The bold font. */
    Font boldFont;
    /** Font for the title. */
    Font mediumFont;
    /** The ringtone data. */
    private TrackRecord ringtone;
    /** Set when the progress screen has already returned to the previous screen. */
    private boolean detailsLoaded;
    /** Recommend this ringtone command. */
    private Command recommendCommand;
    /** Outer command listener. */
    private CommandListener outerListener;
    /** Previous screen. */
    private Displayable previousDisplay;
    /** Ringtones icon. */
    private static Image ringtoneIcon;

    /**
     * Creates a new instance of RingtoneDetailsScreen.
     * 
     * @param item the ringtone data
     */
    public RingtoneDetailsScreen(TrackRecord item)
    {
        smallFont = Font.getFont(
                Font.FACE_SYSTEM,
                Font.STYLE_PLAIN,
                Font.SIZE_MEDIUM);
        boldFont = Font.getFont(
                Font.FACE_SYSTEM,
                Font.STYLE_BOLD,
                Font.SIZE_SMALL);
        mediumFont = Font.getFont(
                Font.FACE_SYSTEM,
                Font.STYLE_PLAIN,
                Font.SIZE_SMALL);
        // Cleared here and again in loadDetails, so each request starts with the screen allowed to
        // appear when the reply arrives.
        detailsLoaded = false;
        this.ringtone = item;
        // The display name also serves as the details title that layoutDetails wraps at the top.
        setDetailsTitle(item.getDisplayName());
        LocalizedStrings ls = LocalizedStrings.getInstance();
        recommendCommand = new Command(LocalizedStrings.getString("rcmd"), Command.OK, 2);
        addCommand(recommendCommand);
        // Registers this object with the canvas through the base class; the override below only
        // records outerListener.
        super.setCommandListener(this);
    }

    public final void setCommandListener(CommandListener listener)
    {
        outerListener = listener;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == recommendCommand)
        {
            ChannelListScreen.showItemDetails(ringtone, this);
            return;
        }
        if (outerListener != null)
        {
            outerListener.commandAction(command, displayable);
        }
    }

    public final void showWhenReady()
    {
        if (!ringtone.isDownloaded())
        {
            loadDetails();
            return;
        }
        layoutDetails();
        MobilBoom.getInstance().show(this);
    }

    private void loadDetails()
    {
        detailsLoaded = false;
        // The screen shown before the progress form is remembered, so that the progress action and
        // both error paths can return to it.
        previousDisplay = MobilBoom.getDisplay().getCurrent();
        final Action onDone = new Action()
        {

            public final void run()
            {
                detailsLoaded = true;
                MobilBoom.getInstance().show(previousDisplay);
            }
        };
        final LocalizedStrings ls = LocalizedStrings.getInstance();
        final ProgressForm pform = new ProgressForm(onDone, LocalizedStrings.getString("prgt"));
        MobilBoom.getInstance().show(pform);
        // The reply is handled in handleDetailsResponse; the record id and the path string are the
        // only request parameters given here.
        ServerRequests.getVideoDetails(new ByteCallback()
        {

            public final void onData(byte[] data)
            {
                handleDetailsResponse(data);
            }
        }, ringtone.getId(), "/ringtones");
    }

    private void handleDetailsResponse(byte[] data)
    {
        final Object obj = PacketParser.decode(data);
        // A null body and a decoded ErrorResponse both lead to the unavailable notice over the
        // previous screen. The record stays not downloaded, so a later showWhenReady asks again.
        if (data == null || obj instanceof ErrorResponse)
        {
            DebugLog.log("Error in details receiving ");
            EntryListForm.showUnavailable(previousDisplay);
            return;
        }
        final ItemBatch response = (ItemBatch) obj;
        // Any other decoded object is cast to ItemBatch; a missing or empty entry array also ends
        // in the unavailable notice.
        if (response.entries == null || response.entries.length < 1)
        {
            DebugLog.log("Empty details is received ! ");
            EntryListForm.showUnavailable(previousDisplay);
            return;
        }
        else
        {
            // Only the first entry is used. Its fields are copied into the existing record so that
            // every holder of this TrackRecord sees the details, and setDownloaded(true) makes the
            // next showWhenReady skip the request.
            ringtone.copyFrom((TrackRecord) response.entries[0]);
            ringtone.setDownloaded(true);
            layoutDetails();
            if (!detailsLoaded)
            {
                MobilBoom.getInstance().show(this);
            }
            return;
        }
    }

    private void layoutDetails()
    {
        clearElements();
        String sizeText = BaseItem.formatSize(ringtone.getSize());
        // The icon is static, so it is loaded once and shared by every ringtone screen.
        if (ringtoneIcon == null)
        {
            ringtoneIcon = ImageCache.getInstance().loadImage("/ringtone_com.png");
        }
        // The wrapped title is drawn first, and the height it returns becomes the top offset for
        // the icon and all the text below.
        int yoffset = addElementIfPresent(null, getDetailsTitle(), 5, 5, mediumFont, true);
        final int width = ringtoneIcon.getWidth();
        // Artist lines sit to the right of the icon, so they wrap to the screen width minus the
        // icon width and 10 pixels of margins.
        final int nameWidth = getWidth() - width - 10;

        addElementIfPresent(ringtoneIcon, null, 5, yoffset + 5, null, false);
        String minutesText = null;
        String secondsText = null;
        long duration = ringtone.getDuration();
        // Duration is split into minutes and zero-padded seconds: 125 gives "2" and "05", shown as
        // 2:05. For a zero or negative duration, both texts stay null.
        if (duration > 0)
        {
            long minutes = duration / 60;
            long seconds = duration % 60;
            minutesText = "" + minutes;
            if (seconds < 10)
            {
                secondsText = new StringBuffer().append("0").append(seconds).toString();
            }
            else
            {
                secondsText = new StringBuffer().append("").append(seconds).toString();
            }
        }
        String[] lines = wrapText(ringtone.getArtist(), nameWidth, boldFont);
        int artistY = yoffset + 5;
        String detail = "";
        // At most three wrapped artist lines are drawn; any further lines are cut off.
        for (int i = 0; i < lines.length; ++i)
        {
            if (i < 3)
            {
                detail = lines[i];
                addElementIfPresent(null, detail, 10 + width, artistY, boldFont, false);
                artistY += boldFont.getHeight();
            }
            else
            {
                break;
            }
        }

        lines = wrapText(ringtone.getDisplayName(), getWidth() - 10, boldFont);
        // The display name starts below the icon, uses the full width minus 10 pixels and is also
        // capped at three lines; lineY then carries on for the rows below.
        final int nameTop = yoffset + ringtoneIcon.getHeight() + 5;
        int lineY = nameTop;
        String title = "";
        for (int j = 0; j < lines.length; ++j)
        {
            if (j < 3)
            {
                title = lines[j];
                addElementIfPresent(null, title, 5, lineY, boldFont, false);
                lineY += boldFont.getHeight();
            }
            else
            {
                break;
            }
        }
        String price = BillingManager.getPurchaseParam(6);
        // An empty billing parameter is shown as the literal text "unavailable", not as a
        // localized string.
        if (price.equals(""))
        {
            price = "unavailable";
        }
        StringBuffer priceBuffer = new StringBuffer();
        LocalizedStrings ls = LocalizedStrings.getInstance();
        addElementIfPresent(null, priceBuffer.append(LocalizedStrings.getString("prc")).append(": ").append(price).toString(), 5, lineY, smallFont, false);
        lineY += smallFont.getHeight();
        StringBuffer sizeBuffer = new StringBuffer();
        ls = LocalizedStrings.getInstance();
        addElementIfPresent(null, sizeBuffer.append(LocalizedStrings.getString("sizlbl")).append(sizeText).toString(), 5, lineY, smallFont, false);
        lineY += smallFont.getHeight();
        StringBuffer durationBuffer = new StringBuffer();
        ls = LocalizedStrings.getInstance();
        // The duration row reads: label, minutes, colon, seconds, then a unit label added on the
        // next line.
        durationBuffer = durationBuffer.append(LocalizedStrings.getString("detdr")).append(" ").append(minutesText).append(":").append(secondsText).append(" ");
        ls = LocalizedStrings.getInstance();
        addElementIfPresent(null, durationBuffer.append(LocalizedStrings.getString("minut")).toString(), 5, lineY, smallFont, false);
        lineY += smallFont.getHeight();
        StringBuffer typeBuffer = new StringBuffer();
        ls = LocalizedStrings.getInstance();
        typeBuffer = typeBuffer.append(LocalizedStrings.getString("dettp"));
        ls = LocalizedStrings.getInstance();
        addElementIfPresent(null, typeBuffer.append(LocalizedStrings.getString("flrng")).toString(), 5, lineY, smallFont, false);
    }
}
