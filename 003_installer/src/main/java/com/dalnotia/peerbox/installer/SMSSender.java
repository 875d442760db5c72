/*
 * Sends one text SMS to a given number through the wireless messaging API, logging the text before
 * it opens the connection.
 */
package com.dalnotia.peerbox.installer;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SMSSender {
	
	public boolean sendSMS(final String number, final String text) {
		try {
			String address = "sms://"+number;						
			Installer.getInstance().getLogger().addLog("Sending SMS message : "+text);
			MessageConnection messageConnection = (MessageConnection) Connector.open(address);

			TextMessage message = (TextMessage) messageConnection
					.newMessage(MessageConnection.TEXT_MESSAGE);

			message.setPayloadText(text);
			messageConnection.send(message);			
			return true;			
		} catch (Exception ex) {
			return false;
		}

	}
}
