package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.Billing.BillingManager;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Form for inviting friends by SMS; the server is told the numbers so the bonus songs are
 * granted.
 */
public final class SmsSenderForm extends Form implements CommandListener
{
	private TextField numberField;
	private StringItem recipientList;
	private Vector recipients = new Vector();
	private Command sendCommand, backCommand, helpCommand, addRecipientCommand;
	private Displayable returnDisplayable;

	public SmsSenderForm()
	{
		super(LocalizedStrings.getInstance().getString("invt"));
		returnDisplayable = MobilBoom.getInstance().getMainScreen();
		append(LocalizedStrings.getInstance().getString("inscrt"));
		numberField = new TextField(LocalizedStrings.getInstance().getString("invlab"), "", 40, TextField.PHONENUMBER);
		append(numberField);
		recipientList = new StringItem(LocalizedStrings.getInstance().getString("reclst"), "");
		append(recipientList);

		sendCommand = new Command(LocalizedStrings.getInstance().getString("invsmssn"), Command.OK, 1);
		backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
		helpCommand = new Command(LocalizedStrings.getInstance().getString("itmhlp"), Command.HELP, 3);
		addRecipientCommand = new Command(LocalizedStrings.getInstance().getString("adhnd"), Command.OK, 3);
		addCommand(sendCommand);
		addCommand(addRecipientCommand);
		addCommand(backCommand);
		addCommand(helpCommand);
		setCommandListener(this);
	}

	public final void setReturnDisplayable(Displayable d)
	{
		returnDisplayable = d;
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == backCommand)
		{
			MobilBoom.getInstance().show(returnDisplayable);
		}
		else if (c == helpCommand)
		{
			MobilBoom.getInstance().showHelp(LocalizedStrings.getInstance().getString("invhp"), this);
		}
		else if (c == addRecipientCommand)
		{
			addNumber();
		}
		else if (c == sendCommand)
		{
			addNumber();
			if (recipients.size() == 0)
			{
				MobilBoom.getInstance().show(new Alert("", LocalizedStrings.getInstance().getString("empfl"), null, AlertType.INFO));
				return;
			}
			sendInvitations();
		}
	}

	private void addNumber()
	{
		String number = numberField.getString().trim();
		if (number.equals(""))
		{
			return;
		}
		recipients.addElement(number);
		recipientList.setText(recipientList.getText() + "\n" + number);
		numberField.setString("");
	}

	/**
	 * Numbers go to the server joined with ';', then one SMS each (if any fails, one alert says so);
	 * the form is emptied.
	 */
	private void sendInvitations()
	{
		final Vector numbers = recipients;
		recipients = new Vector();
		recipientList.setText("");

		StringBuffer all = new StringBuffer();
		for (int i = 0; i < numbers.size(); i++)
		{
			all.append((String) numbers.elementAt(i)).append(';');
		}
		ServerRequests.inviteFriend(all.toString());

		// SMS sending blocks, so it runs off the UI thread.
		new Thread(new Runnable()
		{
			public void run()
			{
				boolean failed = false;
				for (int i = 0; i < numbers.size(); i++)
				{
					String number = (String) numbers.elementAt(i);
					try
					{
						MessageConnection conn = (MessageConnection) Connector.open("sms://" + number);
						TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
						msg.setAddress("sms://" + number);
						msg.setPayloadText(LocalizedStrings.getInstance().getString("smstxt"));
						conn.send(msg);
						conn.close();
						ServerRequests.reportSmsSent("1", number);
						// each invitation sent earns the bonus songs the form promises
						BillingManager.addBonusPoints(5);
					}
					catch (Exception e)
					{
						DebugLog.log("SMS invitation failed " + e);
						ServerRequests.reportSmsSent("0", number);
						failed = true;
					}
				}
				if (failed)
				{
					MobilBoom.getInstance().show(new Alert("", LocalizedStrings.getInstance().getString("smpr"), null, AlertType.ERROR));
				}
			}
		}).start();

		MobilBoom.getInstance().show(returnDisplayable);
	}
}
