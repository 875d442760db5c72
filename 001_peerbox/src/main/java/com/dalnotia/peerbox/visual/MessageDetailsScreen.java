/*
 * Builds a details screen for one message. On construction it picks a sender name and a localized
 * type label from the message's type code, then adds four text lines to the titled canvas: sender,
 * date, time and type. The back command returns to the screen passed to the constructor. The lines
 * are laid out once, so showing a different message needs a new instance.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.MessageRecord;
import com.dalnotia.peerbox.view.TitledCanvas;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

/**
 * Screen to show the details of a message.
 */
public final class MessageDetailsScreen extends TitledCanvas
    implements CommandListener
{
    /**
     * The screen to go back to
     */
    private Displayable returnScreen;

    /**
     * The message to display
     */
    private MessageRecord message;

    /**
     * Back command
     */
    private Command backCommand;

    /**
     * Medium plain font for the detail lines. Its height also spaces them, one font height apart
     * starting at y 20.
     */
    private Font font = Font.getFont(Font.FACE_SYSTEM,
        Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * Constructor.
     *
     * @param messageRecord - The record to populate the details with
     * @param returnScreen - The screen to go back to
     */
    public MessageDetailsScreen(MessageRecord messageRecord, Displayable returnScreen)
    {
        super("Message details",
            MobilBoom.getInstance().getMainScreen().getTopBackground(),
            MobilBoom.getInstance().getMainScreen().getBottomBackground(),
            MobilBoom.getInstance().getMainScreen().getTitleBackground());

        this.returnScreen = returnScreen;
        this.message = messageRecord;
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"),
                Command.BACK, 1);

        addCommand(backCommand);

        setCommandListener(this);
        // Runs once, after the back command is set up; no later call updates the lines.
        populateDetails();
    }

    /**
     * Populates the details for the message.
     */
    private void populateDetails()
    {
        String from;
        String type;
        // Type 2 shows a fixed sender name instead of the message's sender. Codes 1, 3 and 4 get
        // their own labels, and any other code uses the same label as type 2.
        switch(message.getType())
        {
            case 1:
                from = message.getSenderName();
                type=LocalizedStrings.getInstance().getString("fltpe");
                break;
            case 2:
                from = "PeerBox";
                type=LocalizedStrings.getInstance().getString("txttp");
                break;
            case 3:
                from = message.getSenderName();
                type=LocalizedStrings.getInstance().getString("prstp");
                break;
            case 4:
                from = message.getSenderName();
                type=LocalizedStrings.getInstance().getString("notty");
                break;
            default:
                from = message.getSenderName();
                type=LocalizedStrings.getInstance().getString("txttp");
        }

        Date date = message.getDate();
        // Calendar.getInstance uses the default time zone, so day, month and time are shown in the
        // device's local time.
        Calendar smsDate = Calendar.getInstance();
        smsDate.setTime(date);

        StringBuffer text = new StringBuffer();
        addElementIfPresent(null,
                text.append(LocalizedStrings.getInstance().getString("sndr")).append(": ").append(from).toString(),
                5, 20, font, false);

        text = new StringBuffer();
        // Calendar months count from 0, hence the +1: a MONTH field of 2 is shown as 3.
        addElementIfPresent(null,
                text.append(LocalizedStrings.getInstance().getString("date")).append(": ").append(smsDate.get(Calendar.DAY_OF_MONTH))
                .append("/").append(smsDate.get(Calendar.MONTH) + 1).append("/").append(smsDate.get(Calendar.YEAR)).toString(),
                5, 20 + font.getHeight(), font, false);

        text = new StringBuffer();
        // Fields are appended as plain numbers without zero padding; for example, hour 14, minute
        // 5 and second 7 are shown as 14:5:7.
        addElementIfPresent(null,
                text.append(LocalizedStrings.getInstance().getString("time")).append(": ").append(smsDate.get(Calendar.HOUR_OF_DAY))
                .append(":").append(smsDate.get(Calendar.MINUTE)).append(":")
                .append(smsDate.get(Calendar.SECOND)).toString(),
                5, 20 + (2 * font.getHeight()), font, false);

        text = new StringBuffer();
        // No ": " separator is appended between this label and the type, unlike the three lines
        // above.
        addElementIfPresent(null,
                text.append(LocalizedStrings.getInstance().getString("dettp")).append(type).toString(),
                5, 20 + (3 *font.getHeight()), font, false);
    }

    /**
     * Handles commands on the screen.
     */
    public final void commandAction(Command cmd, Displayable d)
    {
        if (cmd == backCommand)
        {
            MobilBoom.getInstance().show(returnScreen);
        }
    }

}

// End MessageDetailsScreen
