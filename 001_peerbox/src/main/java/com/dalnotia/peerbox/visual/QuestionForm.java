/*
 * Presents a DialogData as a quiz, with its title as the question and its options as an exclusive
 * choice group. Submitting compares the one-based choice with the value from getTimeout, awards
 * bonus points on a match, reports the choice to the server in the background and shows a result
 * dialog that leads back to returnScreen. Back returns there without reporting anything.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.Billing.BillingManager;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.InternalContainers.DialogData;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.util.LocalizedStrings;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class QuestionForm extends Form implements CommandListener {
    private DialogData question;
    private Command backCommand;
    private Command submitCommand;
    private ChoiceGroup answerGroup;
    private Displayable returnScreen;


    public QuestionForm(DialogData question, Displayable returnScreen) {
        super("trivia question");
        this.question = question;
        this.returnScreen = returnScreen;

        backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
        submitCommand = new Command(LocalizedStrings.getInstance().getString("concmd"), Command.OK, 1);

        this.addCommand(submitCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);

        buildForm();
    }

    private void buildForm() {
        this.append("Question: " + question.getTitle());
        answerGroup = new ChoiceGroup("Answers: ", ChoiceGroup.EXCLUSIVE, question.getOptions(), null);
        this.append(answerGroup);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            MobilBoom.getInstance().show(returnScreen);
        } else if (c == submitCommand) {
            submitAnswer();
        }
    }

    private void submitAnswer() {
        // Choice indices start at 0, while the expected answer is compared one-based: picking the
        // second option gives 2. With no options getSelectedIndex returns -1, so the value becomes
        // 0.
        int selectedIndex = answerGroup.getSelectedIndex() + 1;
        int correctAnswer = question.getTimeout();
        String resultMessage;
        // A match shows the getText message and adds getSelected points through BillingManager;
        // any other choice shows getHint instead.
        if (selectedIndex == correctAnswer) {
            resultMessage = question.getText();
            BillingManager.addBonusPoints(question.getSelected());
        } else {
            resultMessage = question.getHint();
        }

        // The server reply is only logged: a null decode and an ErrorResponse each write a log
        // line, and anything else is ignored. The dialog below is shown without waiting for the
        // reply.
        ServerRequests.sendTriviaAnswer(new ByteCallback() {
            public final void onData(byte[] data) {
                String message;
                Object response = PacketParser.decode(data);
                if (response == null) {
                    message = "Critical error in reporting the answer to the server";
                } else {
                    if (!(response instanceof ErrorResponse)) {
                        return;
                    }

                    message = "Error message received: " + ((ErrorResponse)response).getMessage();
                }

                DebugLog.log(message);
            }
        }, question.getKind(), selectedIndex);
        question.setUseAlert(true);
        ConfirmForm confirmForm = new ConfirmForm(resultMessage, new BooleanCallback() {
            public final void onToggled(boolean selection) {
                MobilBoom.getInstance().show(returnScreen);
            }
        }, returnScreen, false);
        confirmForm.setTitleText("Information");
        MobilBoom.getInstance().show(confirmForm);
    }
}
