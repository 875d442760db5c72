/*
 * Collects phone numbers and sends an SMS recommendation of either a file (target) or a channel,
 * whichever the caller set. Numbers are typed into one field and can be queued into recipients
 * with the add command; send also takes whatever is still in the field. sendMessages reports the
 * recommendation to the server, sends one SMS per number, grants bonus points and shows a
 * thank-you screen whose choices either start a download or go back to returnScreen.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.Channels.ChannelItem;
import com.dalnotia.peerbox.view.TitledCanvas;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Form for recommending files or channels to friends with sms
 *
 */
public final class RecommendForm extends Form implements CommandListener
{
	private TextField inviteField;
	private BaseItem target;
	private Command sendCommand, backCommand, helpCommand, addRecipientCommand;
	private Displayable returnScreen;
	/**
	 * Created on the first number queued and holds trimmed numbers in entry order.
	 */
	private Vector recipients;
	/**
	 * A display-only copy of the queued numbers, one per line; the numbers actually used come from
	 * recipients.
	 */
	private StringItem recipientList;
	/**
	 * Used only when target is null; sendMessages clears both after a send.
	 */
	private ChannelItem channel;

	
	public RecommendForm(Displayable returnScreen)
	{
		super(LocalizedStrings.getInstance().getString("rcmd"));//recommendation
		this.returnScreen=returnScreen;
		// Phone-number input, limited to 40 characters.
		inviteField= new TextField(LocalizedStrings.getInstance().getString("invlab"), "", 40, TextField.PHONENUMBER);
		append(inviteField);
		recipientList=new StringItem(LocalizedStrings.getInstance().getString("reclst"), "");
		append(recipientList);
		
		append(LocalizedStrings.getInstance().getString("rcmnb"));
		
		sendCommand= new Command(LocalizedStrings.getInstance().getString("invsmssn"), Command.OK, 1);//send sms
		backCommand= new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
		helpCommand= new Command(LocalizedStrings.getInstance().getString("itmhlp"), Command.HELP, 3);//help
		addRecipientCommand= new Command(LocalizedStrings.getInstance().getString("adhnd"), Command.OK, 3);//add to list
		addCommand(sendCommand);
		addCommand(addRecipientCommand);
		addCommand(backCommand);
		addCommand(helpCommand);
		setCommandListener(this);
		
		
	}
	
	/**
	 * target is set to null, if we are recomending channel, not file
	 * @param target
	 */
	public final void setTarget(BaseItem target)
	{
		this.target=target;
	}

	public final void setChannel(ChannelItem channel)
	{
		this.channel=channel;
	}
	
	public final void commandAction(Command c, Displayable d)
	{
		if(c==backCommand)
		{
			MobilBoom.getInstance().show(returnScreen);
			return;
		}
		
		if(c==sendCommand)
		{
			//validate phone number
			if(! ((recipients!=null&&recipients.size()!=0)||!inviteField.getString().equals("")))
			{
				Alert a= new Alert("", LocalizedStrings.getInstance().getString("invpha"), null, AlertType.INFO);//please enter receipient(s) phone number
				MobilBoom.getInstance().show(a);
				
				return;
			}
			else
			{
				// A number left in the field is queued too, so typing one number and pressing send
				// works without the add command.
				if(!inviteField.getString().trim().equals(""))
				{
					if(recipients==null)
					{
						recipients= new Vector(7);
					}
					recipients.addElement(inviteField.getString().trim());
				}
				sendMessages();
			}

			return;
		}
		
		if(c==helpCommand)
		{
			showHelp();
			return;
		}
		
		if(c==addRecipientCommand)
		{
			// An empty field queues nothing.
			if(inviteField.getString().equals(""))
			{
				return;
			}
			else
			{
				if(recipients==null)
				{
					recipients= new Vector(5);
				}
				// The list shows the untrimmed entry, while recipients gets the trimmed one.
				recipientList.setText(recipientList.getText()+"\n"+inviteField.getString());
				recipients.addElement(inviteField.getString().trim());
				inviteField.setString("");
			}
			
			return;
		}
	}

	
	private void sendMessages()
	{
		StringBuffer paymentStringBuffer= new StringBuffer();
		// Joins the numbers with a trailing separator for the server request, e.g. "111;222;".
		for(int i=0;i<recipients.size();i++)
		{
			paymentStringBuffer.append((String)recipients.elementAt(i));
			paymentStringBuffer.append(';');
		}
		
		String paymentString=paymentStringBuffer.toString();
		// The server request goes out before any SMS, so it is made even if every SMS later fails.
		if(target!=null)
		{
			ServerRequests.recommendFileToFriend(target, target.getFormattedSize(), paymentString);
		}
		else
		{
			ServerRequests.recommendChannelToFriend(channel, paymentString);
		}
		
		String itemDescriptionType="";
		//determine type
		if(target!=null)
		{
			// The code from getFormattedSize picks the type word placed in the message; codes 2
			// and 5, 3 and 10, and 4 and 6 share words, and any other code leaves the word empty.
			switch(target.getFormattedSize())
			{
			case 1:
				itemDescriptionType=LocalizedStrings.getInstance().getString("smssn");
				break;
			case 2:
				itemDescriptionType=LocalizedStrings.getInstance().getString("smsvd");
				break;
			case 3:
				itemDescriptionType=LocalizedStrings.getInstance().getString("smspc");
				break;
			case 4:
				itemDescriptionType=LocalizedStrings.getInstance().getString("smsrn");
				break;
			case 5:
				itemDescriptionType=LocalizedStrings.getInstance().getString("smsvd");
				break;
			case 6:
				itemDescriptionType=LocalizedStrings.getInstance().getString("smsrn");
				break;
			case 10:
				itemDescriptionType=LocalizedStrings.getInstance().getString("smspc");
				break;
			}
		}
		else
		{
			// With neither target nor channel, it stops after the server request, without sending
			// SMS or granting points.
			if(channel==null)
			{
				//something went wrong, should not happen
				DebugLog.log("Error in recomendation procedure. Nothing to recomend");
				return;
			}
			itemDescriptionType=LocalizedStrings.getInstance().getString("smsch");
		}
		// A progress screen with no action stays on display while the messages go out.
		ProgressForm pf= new ProgressForm(null, LocalizedStrings.getInstance().getString("prgt"));
		MobilBoom.getInstance().show(pf);
		String messageBody=LocalizedStrings.getInstance().getString("rcms1")+itemDescriptionType+LocalizedStrings.getInstance().getString("rcms2");
		
		// Each number is tried on its own; a failure is logged and the loop moves to the next
		// number.
		for(int i=0;i<recipients.size();i++)
		{
			try
			{
				sendSms((String)recipients.elementAt(i), messageBody);
			}
			catch(Exception e)
			{
				DebugLog.log(" #-SMSSenderForm_sendTextMessageExc "+e);
			}
		}
		
		//add 5 points
		com.dalnotia.peerbox.util.Billing.BillingManager.addBonusPoints(5);
		//show thank you message
		showThanks();
		// Because both are cleared, the next send needs setTarget or setChannel again.
		target=null;
		channel=null;
	}
	
	
    private static void sendSms(String number, String text) throws Exception
    {
        DebugLog.log("Sending message to : sms://"+number);
        
        MessageConnection smsconn = (MessageConnection)Connector.open("sms://"+number);
        
        TextMessage msg = (TextMessage) smsconn.newMessage(MessageConnection.TEXT_MESSAGE );
        
        msg.setAddress("sms://"+number);
        
        msg.setPayloadText(text);
        
        smsconn.send(msg);
        
        smsconn.close();
    }
	
    private void showThanks()
    {
    	TitledCanvas tc= new TitledCanvas(LocalizedStrings.getInstance().getString("thank"), MobilBoom.getInstance().getMainScreen().getTopBackground(), MobilBoom.getInstance().getMainScreen().getBottomBackground(), MobilBoom.getInstance().getMainScreen().getTitleBackground());
    	Font f= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		
    	// The thank-you text includes the current bonus song count from the settings.
    	tc.addElementIfPresent(null, LocalizedStrings.getInstance().getString("sminy")+SettingsManager.getInstance().getBonusSongs()
    			+LocalizedStrings.getInstance().getString("smted"), 5, 20, f, true);
    	Command yesCommand= new Command(LocalizedStrings.getInstance().getString("yscmd"), Command.OK, 1);
		Command laterCommand= new Command(LocalizedStrings.getInstance().getString("latr"), Command.BACK, 1);
		
		tc.addCommand(yesCommand);
		tc.addCommand(laterCommand);
		
		tc.setCommandListener(new CommandListener()
		{
			public void commandAction(Command c, Displayable d)
			{
				if(c==yesCommand)
				{
					// Yes starts a download from the main screen, and Later returns to the screen
					// this form came from.
					MobilBoom.getInstance().getMainScreen().startDownload();
					return;
				}
				
				if(c==laterCommand)
				{
					MobilBoom.getInstance().show(returnScreen);
					return;
				}
			}
		});
		
		MobilBoom.getInstance().show(tc);
    }
	
	private void showHelp()
	{
    	TitledCanvas tc= new TitledCanvas(LocalizedStrings.getInstance().getString("rechlp"), MobilBoom.getInstance().getMainScreen().getTopBackground(), MobilBoom.getInstance().getMainScreen().getBottomBackground(), MobilBoom.getInstance().getMainScreen().getTitleBackground());
    	Font f= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		
    	
    	tc.addElementIfPresent(null, LocalizedStrings.getInstance().getString("rchlp"), 5, 20, f, true);
    	Command yesCommand= new Command(LocalizedStrings.getInstance().getString("concmd"), Command.OK, 1);
		
		
		tc.addCommand(yesCommand);
		
		
		tc.setCommandListener(new CommandListener()
		{
			public void commandAction(Command c, Displayable d)
			{
				if(c==yesCommand)
				{
					// Help only returns to this form, so typed and queued numbers are kept.
					MobilBoom.getInstance().show(RecommendForm.this);
					return;
				}
				
			}
		});
		MobilBoom.getInstance().show(tc);
	}
	

}
