/*
 * Canvas for writing and sending a text message to one user, showing a To line, a label and the
 * current text. The new-message command opens a 150-character TextBox. Confirming non-empty text
 * copies it in, redraws the canvas and adds the send command. Sending registers an Action with
 * runAction and then issues sendMessageToUser. The reply becomes a dialog that leads to the
 * caller's screen, unless the action has already run and set cancelled.
 */
package com.dalnotia.peerbox.visual.UserProfile;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.view.TitledCanvas;
import com.dalnotia.peerbox.visual.ConfirmForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class SendMessageForm extends TitledCanvas implements CommandListener {

    private Command newMessageCommand, backCommand, sendCommand, confirmCommand, cancelCommand;
    private Displayable returnScreen;
    /**
     * Placeholder text; the send command is added only after confirmed text replaces it.
     */
    private String messageText = "...";
    private Font bodyFont, headerFont;
    private TextBox messageBox;
    /**
     * Cleared before each send and set by the action given to runAction, after which the reply is
     * ignored.
     */
    private boolean cancelled;
    /**
     * Shown in the To line and sent as the recipient in the request.
     */
    private String recipientName;

    public SendMessageForm(Displayable returnScreen, String recipient) {
        super(LocalizedStrings.getInstance().getString("sndmsg"), MobilBoom.getInstance().getMainScreen().getTopBackground(),
                MobilBoom.getInstance().getMainScreen().getBottomBackground(),
                MobilBoom.getInstance().getMainScreen().getTitleBackground());

        this.returnScreen = returnScreen;
        this.recipientName = recipient;
        bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        headerFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);


        newMessageCommand = new Command(LocalizedStrings.getInstance().getString("crmsg"), Command.OK, 2);
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
        // A separate back command for the text box; it returns to this canvas rather than to
        // returnScreen.
        cancelCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
        sendCommand = new Command(LocalizedStrings.getInstance().getString("invsmssn"), Command.OK, 1);
        confirmCommand = new Command(LocalizedStrings.getInstance().getString("concmd"), Command.OK, 1);

        // Accepts at most 150 characters of any kind.
        messageBox = new TextBox(LocalizedStrings.getInstance().getString("msgtl"), "", 150, TextField.ANY);
        messageBox.addCommand(confirmCommand);
        messageBox.addCommand(cancelCommand);
        messageBox.setCommandListener(this);

        addCommand(backCommand);
        addCommand(newMessageCommand);
        addCommand(MobilBoom.getInstance().getHelpCommand());
        // Drawn here so the recipient and placeholder show before anything is typed.
        drawContent();

        setCommandListener(this);
    }

    /**
     * Rebuilds all three elements. The body starts 5 pixels below the bold header's height,
     * measured from y=25; for example, a 15-pixel header font puts it at y=45.
     */
    private void drawContent() {
        clearElements();

        addElementIfPresent(null, LocalizedStrings.getInstance().getString("to") + recipientName, 5, 10, headerFont, false);
        addElementIfPresent(null, LocalizedStrings.getInstance().getString("msgtl") + ": ", 5, 25, headerFont, false);
        addElementIfPresent(null, messageText, 5, 25 + headerFont.getHeight() + 5, bodyFont, true);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            MobilBoom.getInstance().show(returnScreen);
        } else if (c == newMessageCommand) {
            MobilBoom.getInstance().show(messageBox);
        } else if (c == confirmCommand) {
            applyMessage();
        } else if (c == cancelCommand) {
            MobilBoom.getInstance().show(this);
        } else if (c == sendCommand) {
            sendMessage();
        } else if (c == MobilBoom.getInstance().getHelpCommand()) {
            MobilBoom.getInstance().showHelp(LocalizedStrings.getInstance().getString("msghlp"), this);
        }
    }

    /**
     * Empty text keeps the previous body and adds no send command, but still returns to the
     * canvas.
     */
    private void applyMessage() {
        String text = messageBox.getString();
        if (!text.equals("")) {
            messageText = text;
            drawContent();
            addCommand(sendCommand);
        }
        MobilBoom.getInstance().show(this);
    }

    /**
     * cancelled is reset before the action is registered and the request sent, so an earlier
     * cancel cannot suppress this reply.
     */
    private void sendMessage() {

        cancelled = false;
        MobilBoom.getInstance().runAction(new Action() {
            public void run() {
                cancelled = true;
                MobilBoom.getInstance().show(SendMessageForm.this);
            }
        });

        ByteCallback callback = new ByteCallback() {
            public void onData(byte[] data) {
                handleSendResponse(data);
            }
        };

        ServerRequests.sendMessageToUser(callback,
                SettingsManager.getInstance().getOutputDirectory(), recipientName, messageText);
    }

    /**
     * Null data gives the unknown-error text. Otherwise code 0 gives the sent text and any other
     * code gives the server's message.
     */
    private void handleSendResponse(byte[] rawData) {
        if (cancelled) {
            return;
        }

        String message;

        Object response;
        if (rawData == null) {
            DebugLog.log("Unknown error during sending message");
            message = LocalizedStrings.getInstance().getString("unker");
        } else {
            response = PacketParser.decode(rawData);
            ErrorResponse errResponse = (ErrorResponse) response;
            DebugLog.log("Server answer Code : " + errResponse.getCode() + "  Message: " + errResponse.getMessage());

            if (errResponse.getCode() == 0) {
                message = LocalizedStrings.getInstance().getString("msgsnt");
            } else {
                message = errResponse.getMessage();
            }
        }

        // Dismissing the dialog goes to returnScreen, leaving the composer.
        ConfirmForm form = new ConfirmForm(
                message, new BooleanCallback() {
                    public void onToggled(boolean result) {
                        MobilBoom.getInstance().show(returnScreen);
                    }
                }, returnScreen, false);
        MobilBoom.getInstance().show(form);
    }
}
