/*
 * Builds a full-screen error page with a centred heading, the given error text and one exit
 * command that ends the application through the MobilBoom owner. One constructor draws no
 * background images and the other uses the main screen's backgrounds; both then share buildLayout.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.view.TitledCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

/**
 * 
 *  FORM FOR ERROR MESSAGE - heading text, error text , EXIT Button
 *
 */


public final class ErrorForm extends 
TitledCanvas 
implements CommandListener 
{
	
	private MobilBoom owner;
	private Command exitCommand;
	private String errorText;
	
	/**
	 * Passes null for all three backgrounds, so this constructor never calls getMainScreen.
	 */
	public ErrorForm(MobilBoom owner, String errorText, boolean enabled)
	{
		super(LocalizedStrings.getInstance().getString("err"), null, null, null);
		this.owner=owner;
		this.errorText=errorText;
		buildLayout();
	}
	
	
	public ErrorForm(MobilBoom owner, String errorText )
	{
		super(LocalizedStrings.getInstance().getString("err"), MobilBoom.getInstance().getMainScreen().getTopBackground(), MobilBoom.getInstance().getMainScreen().getBottomBackground(), MobilBoom.getInstance().getMainScreen().getTitleBackground());
		this.owner=owner;
		this.errorText=errorText;
		buildLayout();
	}

	private void buildLayout()
	{
		exitCommand= new Command(LocalizedStrings.getInstance().getString("exit"), Command.BACK, 1);
		Font f= Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		String s = LocalizedStrings.getInstance().getString("errtxt"); 
		int sw=f.charsWidth(s.toCharArray(), 0, s.length());
		// Centres the heading: on a 176-pixel-wide canvas, a 100-pixel heading starts at x=38.
		int tx=(this.getWidth()-sw)/2;
		
		addElementIfPresent(null, LocalizedStrings.getInstance().getString("errtxt"), tx, 25, f, false);
 		f= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		// The error text sits at y=65, below the heading at y=25.
		addElementIfPresent(null, errorText, 5, 65, f, true);
 		//add commands
		addCommand(exitCommand);
		setCommandListener(this);
	}
	
	
	
	public final void commandAction(Command c, Displayable d)
	{
		if(c==exitCommand)
		{
			// Exit is the only command registered, so it is the only way off this screen.
			owner.exit();
			
		}
		
		
	}

}
