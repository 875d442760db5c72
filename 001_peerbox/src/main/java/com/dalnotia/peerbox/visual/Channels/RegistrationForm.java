/*
 * Collects a username, password and confirmation, checks them locally and sends a create-account
 * request. Each failed check shows an error Alert and stops; once all checks pass, a progress
 * screen is started on its own thread and the request is sent. A reply whose second byte is not 7
 * counts as success: the decoded string is stored with the trimmed nick and passed to the
 * listener. Other replies, including null, produce a dialog that returns to this form for another
 * try.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.storage.FileInfoStore;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.visual.ConfirmForm;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Registration form.
 * 
 * Username must be 4 to 8 characters and password 4 to 6 characters. On success the
 * server returns the video imei, which is stored together with the nick.
 */
public final class RegistrationForm extends Form implements CommandListener {

    /**
     * Receives the decoded reply string after a successful registration.
     */
    private ResultListener listener;

    private TextField usernameField;
    private TextField passwordField;
    private TextField confirmField;
    private Command backCommand;
    private Command submitCommand;
    /**
     * Screen shown by the back command.
     */
    private LoginForm returnScreen;

    /**
     * Constructs a new registration form.
     * 
     * @param l The listener that receives the video imei upon correct result
     * @param ret The screen to return to upon pressing back
     */
    public RegistrationForm(ResultListener l, LoginForm ret) {

        super(LocalizedStrings.getInstance().getString("regis"));

        listener = l;
        returnScreen = ret;
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
        submitCommand = new Command(LocalizedStrings.getInstance().getString("sbmt"), Command.SCREEN, 1);
        // The fields accept up to 50 characters, but the checks in submitRegistration narrow the
        // allowed lengths.
        usernameField = new TextField(LocalizedStrings.getInstance().getString("usern"), "", 50, TextField.ANY);
        passwordField = new TextField(LocalizedStrings.getInstance().getString("passw"), "", 50, TextField.PASSWORD);
        confirmField = new TextField(LocalizedStrings.getInstance().getString("pscnf"), "", 50, TextField.PASSWORD);

        append(usernameField);
        append(passwordField);
        append(confirmField);

        addCommand(backCommand);
        addCommand(submitCommand);

        // This form handles its own submit and back commands.
        setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == submitCommand) {
            submitRegistration();
        } else if (c == this.backCommand) {
            MobilBoom.getInstance().show(returnScreen);
        }
    }

    private void submitRegistration() {
        Alert a;

        // Validate inputs locally before hitting the network.
        if (passwordField.getString().equals("") || usernameField.getString().equals("")) {
            a = new Alert(LocalizedStrings.getInstance().getString("err"),
                    LocalizedStrings.getInstance().getString("fillf"), null, AlertType.ERROR);
            // Display.setCurrent with an Alert shows it and then returns to the screen that was
            // current, which is this form.
            MobilBoom.getDisplay().setCurrent(a);
            return;
        }

        // Checked before the lengths, so a mismatched confirmation is reported even when the
        // lengths are also wrong.
        if (!passwordField.getString().equals(confirmField.getString())) {
            a = new Alert(LocalizedStrings.getInstance().getString("err"),
                    LocalizedStrings.getInstance().getString("pssnm"), null, AlertType.ERROR);
            MobilBoom.getDisplay().setCurrent(a);
            return;
        }

        // The length check uses the untrimmed text while the request uses the trimmed text; for
        // example, "bob" (3) fails and "alice" (5) passes.
        if (usernameField.getString().length() < 4 || usernameField.getString().length() > 8) {
            a = new Alert(LocalizedStrings.getInstance().getString("err"),
                    LocalizedStrings.getInstance().getString("smlusr"), null, AlertType.ERROR);
            MobilBoom.getDisplay().setCurrent(a);
            return;
        }

        // For example, "1234" passes and "1234567" (7) fails.
        if (passwordField.getString().length() < 4 || passwordField.getString().length() > 6) {
            a = new Alert(LocalizedStrings.getInstance().getString("err"),
                    LocalizedStrings.getInstance().getString("smlps"), null, AlertType.ERROR);
            MobilBoom.getDisplay().setCurrent(a);
            return;
        }

        // Show the "waiting" form before kicking off the async request.
        Thread thread = new Thread(new RegistrationLoadTask(this));
        // Started before the request is sent.
        thread.start();

        // The username is trimmed and the password is sent as typed.
        ServerRequests.createUserAccount(new ByteCallback() {
            public final void onData(byte[] data) {
                handleImeiResponse(data);
            }
        }, usernameField.getString().trim(), passwordField.getString());
    }

    /**
     * Handle a response for the request for new user imei
     */
    private void handleImeiResponse(byte[] data) {
        // Success needs a non-null reply whose byte at index 1 is not 7; anything else goes to
        // handleErrorResponse.
        if (data != null && data[1] != 7) {
            String response = (String) PacketParser.decode(data);
            DebugLog.log("Video imei is received : " + response);
            // The trimmed imei and nick are stored before the listener runs; the listener gets the
            // untrimmed string.
            FileInfoStore.getInstance().setVideoImei(response.trim());
            FileInfoStore.getInstance().setNick(usernameField.getString().trim());
            listener.onResult(response);
            return;
        }
        handleErrorResponse(data);
    }

    /**
     * Shows an error dialog for a failed registration; code 4 means the username is taken.
     */
    private void handleErrorResponse(byte[] data) {
        // Stays the generic message when decode yields null.
        String message = LocalizedStrings.getInstance().getString("unker");
        Object object = PacketParser.decode(data);
        if (object != null) {
            // Code 4 maps to the username-taken message; any other code appends the server's
            // message to the generic one.
            if (((ErrorResponse) object).getCode() == 4) {
                message = LocalizedStrings.getInstance().getString("usrtak");
            } else {
                message = LocalizedStrings.getInstance().getString("unker") + ":\n" + ((ErrorResponse) object).getMessage();
            }

            DebugLog.log("Error message received, code: " + ((ErrorResponse) object).getCode() + " Message: " + message);
        }

        // Closing the dialog shows this form again with the typed values kept.
        MobilBoom.getInstance().show(new ConfirmForm(message, new BooleanCallback() {
            public final void onToggled(boolean v) {
                MobilBoom.getInstance().show(RegistrationForm.this);
            }
        }, this, false));
    }

    /**
     * Package-level bridge to the private reply handler.
     */
    static void dispatchImei(RegistrationForm form, byte[] data) {
        form.handleImeiResponse(data);
    }
}
