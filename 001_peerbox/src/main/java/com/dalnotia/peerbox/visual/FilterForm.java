/*
 * Asks for one line of filter text and passes the result to a StringCallback. Apply reports the
 * text, or null when the field is empty. Cancel always reports null, so the callback cannot tell
 * an empty apply from a cancel.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.StringCallback;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 *
 *    Form with text field and two buttons - Apply and cancel
 */
public final class FilterForm extends Form 
implements CommandListener 
{
	private StringCallback listener;
	private Command applyCommand;
	private Command cancelCommand;
	private TextField filterField;
	
	public FilterForm(String title, StringCallback cb)
	{
		
		super(title);
		listener=cb;
		applyCommand=new Command(LocalizedStrings.getInstance().getString("concmd"), Command.OK, 1);
		cancelCommand= new Command(LocalizedStrings.getInstance().getString("cncl"), Command.BACK, 1);
		// Accepts up to 255 characters of any kind, starting empty.
		filterField=new TextField(LocalizedStrings.getInstance().getString("fltrt"), "", 255, TextField.ANY);
		append(filterField);
		addCommand(applyCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
		
		
	}

	public final void commandAction(Command c, Displayable d)
	{
		if(c==applyCommand)
		{
			// size() is checked rather than the string, so any typed text, even spaces, is passed
			// on.
			listener.onText(filterField.size()==0?null:filterField.getString());
			return;
		}
		if(c==cancelCommand)
		{
			listener.onText(null);
			return;
		}
	}

}
