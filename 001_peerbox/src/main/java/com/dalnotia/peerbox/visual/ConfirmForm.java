/*
 * Shows a titled yes/no prompt, or a single dismiss command when hasOkButton is false, and reports
 * the choice to a BooleanCallback. showDetails can add a description and a price below the
 * message. Cancel only calls back with false. OK calls back with true, then starts a thread that
 * waits for an Alert to appear and be dismissed before it returns to returnScreen.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.view.TitledCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

/**
 * Form with two buttons
 *
 */

public final class ConfirmForm extends TitledCanvas 
implements CommandListener 
{

	private BooleanCallback callback;
	private Command okCommand, cancelCommand;
	private Displayable returnScreen;
	/**
	 * When false, only the cancel command exists, so okCommand stays null and setButtonLabels
	 * leaves it alone.
	 */
	private boolean hasOkButton;
	
	public ConfirmForm(String message, BooleanCallback c, Displayable returnScreen)
	{
		this(message, c, returnScreen, true);
	}
	
	public ConfirmForm(String message, BooleanCallback c, Displayable returnScreen, boolean hasOkButton)
	{
		super(LocalizedStrings.getInstance().getString("cfrmt"), MobilBoom.getInstance().getMainScreen().getTopBackground(), MobilBoom.getInstance().getMainScreen().getBottomBackground(), MobilBoom.getInstance().getMainScreen().getTitleBackground());
		this.returnScreen=returnScreen;
		callback=c;
		this.hasOkButton=hasOkButton;
		if(hasOkButton)
		{
			cancelCommand= new Command(LocalizedStrings.getInstance().getString("nocmd"), Command.BACK, 1);
			okCommand=new Command(LocalizedStrings.getInstance().getString("yscmd"), Command.OK, 1);
			addCommand(okCommand);
		}
		else
		{
			cancelCommand= new Command(LocalizedStrings.getInstance().getString("concmd"), Command.BACK, 1);
		}
		
		addCommand(cancelCommand);
		// The bold message starts at x=5, y=15, and showDetails places its text from y=55 below
		// it.
		addElementIfPresent(null, message, 5, 15, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), true);
		setCommandListener(this);
	}
	
	
	public final void setButtonLabels(String okLabel, String cancelLabel)
	{
		
		if(hasOkButton)
		{
			removeCommand(okCommand);
			okCommand=new Command(okLabel, Command.OK, 1);
			addCommand(okCommand);
		}
		removeCommand(cancelCommand);
		// The cancel command is rebuilt with type OK here; commandAction matches commands by
		// identity, so it still reports false.
		cancelCommand= new Command(cancelLabel, Command.OK, 1);
		addCommand(cancelCommand);
		
	}
	
	
	/**
	 * Adds alert details to a confirmation alert
	 * @param description
	 * @param price
	 */
	public final void showDetails(String description, String price)
	{
		Font cf=  Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		
		if(description!=null)
		{
			addWrappedElement(null, description, 5, 55, cf, true, 0,3);
		}
		
		// The price goes below room for three plain-font lines: with a 15-pixel font, 55+15*3+5 =
		// 105.
		int yPoint=55+cf.getHeight()*3+5;
		
		if(price!=null)
		{
			// A price with one character or none after its first colon counts as missing: "Price:"
			// gives 6-5 = 1 and shows the not-available text, while "Price: 5" gives 8-5 = 3 and
			// is shown as is.
			if(price.length()-price.indexOf(":")<=2)
			{
				addElementIfPresent(null, LocalizedStrings.getInstance().getString("prc")+": "+LocalizedStrings.getInstance().getString("ntavl"), 5, yPoint, cf, false); 
			}
			else
			{
				addElementIfPresent(null, price, 5, yPoint, cf, false);
			}
		}
		
	}
	
	public final void commandAction(Command c, Displayable d)
	{
		if(c==cancelCommand)
		{
			// Cancel changes no screen itself and leaves that to the callback.
			callback.onToggled(false);
			return;
		}
		
		if(c==okCommand)
		{
			callback.onToggled(true);
			//wait, until confirmation blocking alert is shown
			Thread pauser = new Thread(new Runnable()
			{
				public void run()
				{
					// Polls every 100 ms, for about 62 polls (roughly six seconds), for the Alert
					// the callback shows; if none appears, the thread ends without changing
					// screens.
					int waitCounter=0;
					while(!(MobilBoom.getDisplay().getCurrent() instanceof Alert))
					{
						try
						{
							Thread.sleep(100);
							if(waitCounter++>60)
							{
								return;
							}
						}
						catch(Exception e)
						{
							
						}
					}
					// Then waits with no limit until the Alert is gone.
					while(MobilBoom.getDisplay().getCurrent() instanceof Alert)
					{
						try
						{
							Thread.sleep(100);
						}
						catch(Exception e)
						{
							
						}
					}
					
					// If the dismissal led to a PurchaseConfirmForm, that screen stays in place
					// instead of returning.
					if(MobilBoom.getDisplay().getCurrent() instanceof PurchaseConfirmForm)
					{
						return;
					}
					MobilBoom.getInstance().show(returnScreen);
				}
			});
			
			pauser.start();
			
		}
		
	}

}
