/*
 * Collects a username and password and drives three flows from its commands: login, registration
 * and password reminder. Login and reminder each start a Runnable on a new thread to show a
 * progress form, then send the request with a callback. The matching response handler first checks
 * its aborted flag, which the package-level setters let other classes raise, and drops the
 * response if it is set. A successful login stores the decoded id and nick in FileInfoStore before
 * passing the id to the ResultListener, while Back passes null. Messages are shown through
 * ConfirmForm and return to this form.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.storage.FileInfoStore;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.visual.ConfirmForm;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * LoginForm handles all the interaction related to user in
 * the form validation during login
 */
public final class LoginForm extends Form
    implements CommandListener
{
    /**
     * Both text fields accept at most 100 characters; the password field masks its input.
     */
    private TextField usernameField;
    private TextField passwordField;

    private Command backCommand;
    private Command submitCommand;
    private Command registerCommand;
    private Command forgotPasswordCommand;

    /**
     * Receives the login id on success, or null when the user backs out; the same listener is also
     * handed to RegistrationForm.
     */
    private ResultListener listener;
    /**
     * Set false when a request starts; while true, the response for that request is ignored.
     */
    private boolean loginAborted = false;
    private boolean reminderAborted = false;

    /**
     * Public constructor
     * A login form is created.
     * @param listener callback receiving the login result
     */
    public LoginForm(ResultListener listener)
    {
        super(LocalizedStrings.getInstance().getString("logtl"));
        this.listener = listener;

        usernameField = new TextField(
            LocalizedStrings.getInstance().getString("usern"), "", 100, TextField.ANY);
        passwordField = new TextField(
            LocalizedStrings.getInstance().getString("passw"), "", 100, TextField.PASSWORD);

        backCommand = new Command(LocalizedStrings.getInstance().getString("back"),
                Command.BACK, 1);
        // All three OK-type commands share a type, so their priorities rank submit first, then
        // register, then forgot password.
        registerCommand = new Command(LocalizedStrings.getInstance().getString("regis"),
                Command.OK, 2);
        this.forgotPasswordCommand = new Command(
                LocalizedStrings.getInstance().getString("forps"), Command.OK, 3);
        this.submitCommand = new Command(
                LocalizedStrings.getInstance().getString("sbmt"), Command.OK, 1);

        append(usernameField);
        append(passwordField);
        addCommand(forgotPasswordCommand);
        addCommand(backCommand);
        addCommand(submitCommand);
        addCommand(registerCommand);
        addCommand(MobilBoom.getInstance().getHelpCommand());
        setCommandListener(this);
    }

    /**
     * All commands must be provided to this method
     * @param cmd Reference to the command that has fired
     * @param d Reference to the display which the command fired in
     */
    public final void commandAction(Command cmd,
        Displayable d)
    {
        if (cmd == submitCommand)
        {
            login();
        }
        else if (cmd == registerCommand)
        {
            openRegisterScreen();
        }
        else if (cmd == forgotPasswordCommand)
        {
            requestPasswordReminder();
        }
        else if (cmd == MobilBoom.getInstance().getHelpCommand()) {
            MobilBoom.getInstance().showHelp(LocalizedStrings.getInstance().getString("lghlp"), this);
        }
        else if (cmd == backCommand)
        {
            // Null tells the listener that no login took place.
            listener.onResult(null);
        }
    }

    /**
     * Credentials to be send to the server for user validation
     */
    private void login()
    {

        // Validate the fields
        if ((passwordField.getString().equals("")) ||
                usernameField.getString().equals("")) {
            // Reached when either field is exactly empty; a name of only spaces passes this check
            // but is sent trimmed to an empty string.
            String title = LocalizedStrings.getInstance().getString("err");
            Alert alert = new Alert(title,
                LocalizedStrings.getInstance().getString("fillf"), null, AlertType.ERROR);
            MobilBoom.getDisplay().setCurrent(alert);
            return;
        }
        // Cleared before the wait screen appears so a flag left from an abandoned earlier attempt
        // does not swallow this response.
        loginAborted = false;
        // The progress form is shown on its own thread, started before the request is sent.
        new Thread(new LoginWaitTask(this)).start();
        ByteCallback callback = new ByteCallback()
        {
            public final void onData(byte[] response)
            {
                LoginForm.this.onLoginResponse(response);
            }
        };
        // The username is trimmed but the password is sent exactly as typed.
        ServerRequests.loginUser(callback, usernameField.getString().trim(),
            this.passwordField.getString());
    }

    /**
     * Called when a response is received from the server
     */
    private void onLoginResponse(byte[] response)
    {
        if (loginAborted)
            return;
        // A null response, or one whose second byte is 0x7, leads to the invalid-password message;
        // any other response is decoded as the id string.
        if (response != null && response[1] != 0x7)
        {
            String vid = (String)PacketParser.decode(response);
            // The id and nick are stored before the listener runs, so the listener sees them
            // already set.
            FileInfoStore.getInstance()
                .setVideoImei(vid.trim());

            FileInfoStore.getInstance()
                .setNick(usernameField.getString().trim());
            listener.onResult(vid);
        }
        else
        {
            showInvalidPassword();

        }
    }

    /**
     * Showed if the user password is wrong.
     */
    private void showInvalidPassword()
    {
        // Dismissing the message returns to this same form with the typed fields kept, so the user
        // can correct them and resubmit.
        ConfirmForm cf = new ConfirmForm(
            LocalizedStrings.getInstance().getString("passin"),
            new BooleanCallback()
            {
                public final void onToggled(boolean value)
                {
                    MobilBoom.getInstance().show(LoginForm.this);
                }
            }, this, false);
        MobilBoom.getInstance().show(cf);
    }

    /**
     * Show the registration form (registration screen)
     */
    private void openRegisterScreen()
    {
        // The registration form is given the same listener and this form.
        RegistrationForm registration = new RegistrationForm(listener, this);
        MobilBoom.getInstance().show(registration);
    }

    /**
     * requestPasswordReminder(), request the server for password reminder.
     */
    private void requestPasswordReminder()
    {
        // Only the username is required here; unlike login, it is neither trimmed for this check
        // nor before encoding.
        if (usernameField.getString().equals(""))
        {
            showMessage(LocalizedStrings.getInstance().getString("fusern"));
            return;
        }
        // User provided username, ask the server for a password reminder
        reminderAborted = false;
        new Thread(new ForgotPasswordWaitTask(this)).start();
        // The nick is URL-encoded before it is appended to this query.
        String query = "profiles/UserForgotPassword.ashx?Nick=";
        query += ServerRequests.urlEncode(usernameField.getString());
        ByteCallback callback = new ByteCallback()
        {
            public final void onData(byte[] response)
            {
                onReminderResponse(response);
            }
        };
        ServerRequests.runHandlerByUrl(callback, query);

    }

    /**
     * Handles the server's answer to the password reminder request.
     * @param response The raw server response.
     */
    private void onReminderResponse(byte[] response)
    {
        if (reminderAborted)
            return;
        String message;
        Object data = null;
        data = PacketParser.decode(response);
        // Only an ErrorResponse with a nonzero code counts as failure; an error with code 0, a
        // null decode or any other object all yield the success message.
        if (data instanceof ErrorResponse && ((ErrorResponse)data).getCode() != 0)
        {
            DebugLog.log("Error in retriving password : " + ((ErrorResponse)data).getMessage());
            message = LocalizedStrings.getInstance().getString("frger");
        }
        else
        {
            // No error received
            message = LocalizedStrings.getInstance().getString("smnt");
        }
        showMessage(message);
    }

    /**
     * Show the specified message, returning to this form afterwards.
     * @param message Message to show.
     */
    private void showMessage(String message)
    {
        ConfirmForm cf = new ConfirmForm(message,
            new BooleanCallback()
            {
                public final void onToggled(boolean value)
                {
                    MobilBoom.getInstance().show(LoginForm.this);
                }
            }, this, false);
        MobilBoom.getInstance().show(cf);
    }

    /**
     * Package-level setters let helpers in this package mark a pending login or reminder as
     * abandoned.
     */
    static void setLoginAborted(LoginForm form, boolean aborted)
    {
        form.loginAborted = aborted;
    }

    static void setReminderAborted(LoginForm form, boolean aborted)
    {
        form.reminderAborted = aborted;
    }
}
