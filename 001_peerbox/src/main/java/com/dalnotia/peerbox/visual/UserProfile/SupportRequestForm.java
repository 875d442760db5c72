package com.dalnotia.peerbox.visual.UserProfile;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.ConfirmForm;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Represents a form that contains an input field to enter user phone number,
 * an input field to enter email and an input field to enter comment. After
 * filling fields, user should send them to support.
 */
public final class SupportRequestForm extends Form implements CommandListener {
    /**
     * Contains Return command to return to parent screen.
     */
    private Command backCommand;

    /**
     * Contains Send Support request command to submit request.
     */
    private Command sendCommand;

    /**
     * Contains the parent screen
     * to return.
     */
    private Displayable parent;

    /**
     * Contains the field for input of phone number.
     */
    private TextField phoneField;
    /**
     * Contains the field for input of email address.
     */
    private TextField emailField;

    /**
     * Contains the field for input of comment.
     */
    private TextField commentField;

    /**
     * Flag that indicates the command was cancelled. It is used to detect
     * late responses to cancelled commands and discard these responses.
     */
    private boolean sending;

    /**
     * Creates a new instance of SupportRequestForm and sets the fields, commands
     * and command listener.
     * @param parentScreen sets the parent screen of this SupportRequestForm
     */
    public SupportRequestForm(Displayable parentScreen) {
        super(LocalizedStrings.getInstance().getString("sppr"));
        this.parent = parentScreen;

        // add back command
        backCommand = 
                new Command(LocalizedStrings.getInstance().getString("back"),
                Command.BACK, 1);

        // add Send
        sendCommand = new Command(
            LocalizedStrings.getInstance().getString("invsmssn"), Command.OK, 1
        );

        // input field (contact phone)
        phoneField = new TextField(
            LocalizedStrings.getInstance().getString("phonm"), "", 20,
            TextField.PHONENUMBER
        );

        // input field email
        emailField = new TextField(
            LocalizedStrings.getInstance().getString("email"), "", 255,
            TextField.EMAILADDR
        );

        // input field comment
        commentField = new TextField(
            LocalizedStrings.getInstance().getString("comms"), "", 1024,
            TextField.ANY
            );

        // append objects
        append(phoneField);
        append(emailField);
        append(commentField);

        // append commands
        addCommand(backCommand);
        addCommand(sendCommand);
        addCommand(MobilBoom.getInstance().getHelpCommand());

        // set command listener
        setCommandListener(this);
    }

    /**
     * Called by the system to notify the CommandListener that the user
     * has invoked a Command on a Displayable.
     * @param c the Command that was invoked.
     * @param d the Displayable on which the Command was invoked.
     */
    public final void commandAction(final Command c, final Displayable d) {
        // go back
        if (c == backCommand) {
            MobilBoom.getInstance().show(parent);
        } // show instruction
        else if (c == MobilBoom.getInstance()
            .getHelpCommand()) {
            MobilBoom.getInstance().showHelp(
                LocalizedStrings.getInstance().getString("sptxt"), this
            );
        } // submit data
        else if (c == sendCommand) {
            submit();
        }
    }

    /**
     * Check and submit data.
     */
    private void submit() {
        // The comment field may be left empty, but a phone number and an email are both required
        // before anything is sent.
        if (phoneField.getString().equals("")
            || emailField.getString().equals("")) {
            MobilBoom.getInstance().show(
                new Alert(
                    "", LocalizedStrings.getInstance().getString("flmph"),
                    null, AlertType.INFO
                )
            );
            return;
        }

        // The flag is cleared before each send, so a reply that comes in after an earlier cancel
        // is not ignored on a new attempt.
        sending = false;
        
        // The action registered here is the cancel path: it sets the flag and returns to this
        // form, and the request callback then drops any reply that arrives later.
        MobilBoom.getInstance().runAction(new Action() {
            public void run() {
                sending = true;
                MobilBoom.getInstance().show(SupportRequestForm.this);
            }
        });
                            
        ServerRequests.submitSupportRequest(new ByteCallback() {
            public void onData(byte[] rawAnswer) {
                // Any reply that arrives after cancelling is dropped, so no result form is shown
                // over the screen the user went back to.
                if (sending) return;
                

                String resultText;

                // A null decode result counts as a failed submit. Any non-null result is cast to
                // ErrorResponse and shown as submitted whatever its code is, so a different packet
                // type here would throw ClassCastException.
                Object parsedAnswer = PacketParser.decode(rawAnswer);
                if (parsedAnswer == null) {
                    resultText = LocalizedStrings.getInstance().getString("sperr");
                    DebugLog.log("Critical error in submitting support request");
                } else {
                    ErrorResponse error = (ErrorResponse) parsedAnswer;
                    resultText = LocalizedStrings.getInstance().getString("spsbt");
                    DebugLog.log("Server message received: " + error.getMessage());
                }
                showResult(resultText);
            }
        },

        phoneField.getString(), emailField.getString(),
            commentField.getString());
    }

    /**
     * Show request result to user.
     * @param text contains message text to show.
     */
    private void showResult(String text) {
        // Confirming goes to the screen before this one, not to parent, and parent is passed to
        // the form separately.
        ConfirmForm confirmForm = new ConfirmForm(text,
                new BooleanCallback() {
                    
                    public void onToggled(boolean agreed) {
                        MobilBoom.getInstance().show(
                                    MobilBoom.getInstance().getMainScreen());
                    }
                },
                parent, false);
                MobilBoom.getInstance().show(confirmForm);
    }
}
