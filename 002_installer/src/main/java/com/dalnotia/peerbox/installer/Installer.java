/*
 * Runs the installer's signup flow: a disclaimer, a platform check, a beta-tester registration
 * form and a question about notifying the user, all built as forms on one Display. startApp reads
 * the stored launch state and either shows the agreement or, when a registration already exists,
 * goes straight on. Button presses come back through commandAction, or through anonymous listeners
 * on the question forms, and lead to HttpWorker calls that pass this installer as the callback.
 * The public result methods then replace the current screen. The Command fields are matched by
 * identity, so each screen must store the Command it attaches before that screen can fire.
 */
package com.dalnotia.peerbox.installer;

import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Installer extends MIDlet implements CommandListener, NetCallback {
	
	/**
	 * Set by the constructor, so the instance the platform creates is the one getInstance returns
	 * to the anonymous listeners and worker calls.
	 */
	private static Installer instance;
	private final String disclaimer; 
		
	private Command agreeCommand;
	private Command nextCommand;
	private Command submitCommand;
	private Command cancelCommand;
	private Command yesCommand;
	private Command noCommand;
	private Command exitCommand;
	private Command nextStepCommand;
	
	private BasicSettings settingsManager;
	
	private TextField nameTextField;
	private TextField mailTextField;
	private TextField phoneTextField;
	private TextField codeTextField;
	private Form registeringForm;
	/**
	 * Substrings of microedition.platform, matched without regard to case, that send the device to
	 * a ModelForm instead of the online version check.
	 */
	private String [] badPlatforms;
	/**
	 * Platform string saved by askForCheck and reused by registration and inform requests; it
	 * stays empty if those run before askForCheck.
	 */
	private String platformGlobal = "";
	/**
	 * 1 when the FileConnection version property exists, otherwise 0; sent with the upgrade
	 * request.
	 */
	private int _fileSystemSupport;
	private boolean _isWmaPresent = false;
	private boolean _isRegistered = false;
	/**
	 * Stored launch-state values: startApp shows the agreement only for FIRST_STAGE, and a
	 * successful registration stores SECOND_STAGE so later launches skip the agreement.
	 */
	private final int FIRST_STAGE = 0;
	private final int SECOND_STAGE = 2;
	private Logger _logger = null;
	
	public static final int DEFAULT_MAX_LENGTH = 30;
	public static final int DEFAULT_MAX_EMAIL_LENGTH = 50;
	
	/**
	 * Stays true until startApp inspects microedition.profiles, so isMIDP20Available reports true
	 * if it is called before startApp.
	 */
	private boolean _midp20isAvailable = true;
	
	/**
	 * Created lazily by the first addSocket call and null until then.
	 */
	private Vector _connectionsPool;
	
	/**
	 * Builds the disclaimer text, the platform blacklist and the shared Yes/No commands, and sets
	 * up registeringForm, the status screen reused by the error and response handlers. Its Exit
	 * command is routed to commandAction, which shuts down.
	 */
	public Installer()
	{
		this.disclaimer =
		"Disclaimer and Privacy\n" +
		"Please thoroughly read the following disclaimer and push \"OK\" to agree.\n" +

		"You have downloaded and installed a beta version of PeerBox\u2122 software.\n" +

		"Description:\n" +
		"The PeerBox\u2122 Software (the \"Software\") is protected by copyright, and is the property of Kolvera Inc, (\"Kolvera\").\n" +
		"The PeerBox\u2122 Beta version is a pre-release version and is distributed solely for testing purposes. \n" +
		"Kolvera does not endorse nor condone the sharing of copyrighted materials. Kolvera shall not be liable for any unlawful use of the Software.\n" +
		"PeerBox\u2122 incorporates an Audio Fingerprinting component to recognize copyrighted content and collects payments for it.\n" +
		"This component is currently being integrated and will be available in an upcoming release of PeerBox\u2122.\n" +


		"Your Rights/Obligations:\n" +
		"You shall not modify, translate, reverse engineer, decompile or disassemble the Software, or any part thereof, or otherwise attempt to derive source code or create derivative works therefrom.\n" +
		"You expressly acknowledge and agree that use of the Software is at your own risk and that the Software is " +
		"provided \"as is\" without any warranties or conditions whatsoever. You assume responsibility for selecting " +
		"the Software to achieve your intended results, and for the use and the results obtained from the use of the Software.\n" +
		"Kolvera has, and shall retain, all title and copyrights in and to the Software, including, but not limited to, " +
		"all modifications, alterations and improvements thereto and thereof and any and all comments, suggestions " +
		"and/or feedbacks which you (or others) may submit with regard to the Software.\n" +
		"In no event shall Kolvera, or its suppliers, be liable for any direct, indirect, incidental, special or consequential" +
		" damages or for any damages whatsoever  arising out of use or inability to use the Software, even if advised of the" +
		" possibility of such damages.\n" +
		"You agree to indemnify and hold Kolvera, its subsidiaries, affiliates, related parties, officers, directors, " +
		"employees, agents, independent contractors, advertisers, partners, and co-branders from any claim or demand, including" +
		" reasonable attorney's fees, that may be made by any third party, that is due to or arise out of your conduct or connection" +
		" with the Software, your violation of any of the terms set forth herein or any other violation of the rights of another person" +
		" or party.\n" +
		"The Software may be subject to export or import regulations, and you agree and undertake to comply strictly with" +
		" all such laws and regulations. You agree and undertake not to export or re-export the Software" +
		" or any part thereof or information pertaining thereto to any country for which a U.S. government agency" +
		" requires an export license or other governmental approval without first obtaining such license or approval.\n" +


		"Privacy:\n"+
		"Unless required to do so by an order of a competent court or a governmental agency, Kolvera will never disclose any personal data that you, as a beta tester, make available to us.\n" +
		" \n\n"+

		"Thank You,\n" +
		"Kolvera Inc."+

		"\n\n\n\n\n\n\n";
		
		badPlatforms = new String [] {
			"j2me",
			"SymbianOS",
			"null",
			"Windows CE",
			"RIM Wireless Handheld",
			"Palm OS",
			"Linux",
			"generic",
			"intent JTE",
			"DeltaMIDP",
			"Jbed"
		};
		instance = this;
		this.settingsManager = BasicSettings.getInstance();
		registeringForm = new Form("Status");
		exitCommand = new Command("Exit", Command.CANCEL, 3);
		yesCommand = new Command("Yes", Command.OK, 1);
        noCommand = new Command("No", Command.CANCEL, 1);
		registeringForm.addCommand(exitCommand);
		registeringForm.setCommandListener(this);
	
	}
	
	/**
	 * Falls back to creating a new Installer only if no constructor has run yet.
	 */
	public static Installer getInstance() 
	{
		if (instance == null)
		{
			instance = new Installer();
		}
		return instance;
	}
	
	/**
	 * The file-system flag, WMA flag and logger are set before anything else because the later
	 * screens and requests read them. The logger is created before the try block so the catch can
	 * log.
	 */
	public void startApp() 
	{
		checkFileSystemSupport();
		
		_isWmaPresent = isWMAPresent();
		_logger = Logger.getInstance();
		_logger.addLog("Logger initialized");
		
		// A profiles value such as "MIDP-2.0" contains "2." and keeps the flag true, while
		// "MIDP-1.0" sets it to false. A missing property makes indexOf throw, and the catch also
		// sets it to false.
		try
		{
			String javaVersion = System.getProperty("microedition.profiles");
			int inde = javaVersion.indexOf("2.");
			if(inde == -1)
				_midp20isAvailable = false;
		}
		catch(Exception e)
		{
			_midp20isAvailable = false;
			_logger.addLog(e.toString());
		}
		
		// Any state other than FIRST_STAGE counts as registered. Without MIDP 2.0 the user is
		// asked directly whether to be notified, using the stored ID, instead of running the
		// version check.
		switch (settingsManager.getLaunchState())
		{
			case FIRST_STAGE:
			{
				showAgreement();
				break;
			}	
			default:
			{
				
				_isRegistered = true;
				
				if(!_midp20isAvailable)
					showNotSupportedMessage(settingsManager.getRegistrationID());
				else
					identify();
				
				break;
			}
		}
	}
	
	/**
	 * The setting is saved as the string "0" or "1", and the same 0 or 1 goes into
	 * _fileSystemSupport.
	 */
	private void checkFileSystemSupport()
	{
		String fileVersion = System.getProperty("microedition.io.file.FileConnection.version");
		int fileSystemSupport = 0;
		
		if(fileVersion != null)
			fileSystemSupport = 1;
		
		_fileSystemSupport = (fileSystemSupport == 0)?0:1;
		
		settingsManager.setFileSystemSupport((fileSystemSupport == 0)?"0":"1");		
	}
	
	private void identify()
	{
		int i = 0;
		boolean isBadPlatform = false;
		String currentPlatform = System.getProperty("microedition.platform");
		
		// A missing platform property becomes "null", which matches the "null" entry, so such
		// devices are always treated as bad platforms.
		if (currentPlatform == null)
		{
			currentPlatform = "null";
		}
		
		// Compares without case; for example "SymbianOS/9.1" contains "symbianos" and stops the
		// loop at the first match.
		for (i = 0; i < badPlatforms.length; i++)
		{
			if (currentPlatform.toLowerCase().indexOf(badPlatforms[i].toLowerCase()) != -1)
			{
				isBadPlatform = true;
				break;
			}
		}
		
		if (isBadPlatform)
		{
			setCurrent(new ModelForm());
		}
		else
		{
			askForCheck(currentPlatform);
		}
	}
	
	/**
	 * Without MIDP 2.0 the online check is skipped and the beta signup starts directly. Otherwise,
	 * Yes shows a waiting screen and asks HttpWorker for an upgrade, reporting version "0.00"; any
	 * other command shuts the installer down.
	 */
	public void askForCheck(final String platform)
	{
		this.platformGlobal = platform;
		if(!_midp20isAvailable)
		{
			showBetaTesting1();
			return;
		}
		Form askForm = new Form("");
		askForm.addCommand(yesCommand);
		askForm.addCommand(noCommand);
		askForm.setCommandListener(new CommandListener()
		{
			public void commandAction(Command c, Displayable d)
			{
				if (c == yesCommand) 
				{
					WaitingForm waitForm = new WaitingForm("Requesting");
					
					setCurrent(waitForm);
					HttpWorker.upgradeApp(getInstance(), platform, "0.00", _fileSystemSupport);
				} 
				else 
				{
					getInstance().shutdown();
				}
			}
		});
		askForm.append("Do you want us to check for an available version of Peerbox\u2122 for your device?");
		setCurrent(askForm);
		
		

		
		
	}
	
	private boolean isLegalMail(String str)
	{
		boolean res = false;

		str = str.trim();


		int dotPlace = 0;
		int firstAt = 0;
		// check if there is @ and . 

		dotPlace = str.indexOf('@');

		// With two '@' the first and last positions differ, so the text is rejected here. With no
		// '@' both are -1, and the next test rejects it.
		if (dotPlace != str.lastIndexOf('@'))
		{
			return false;
		}

		// no spaces allowed in mail
		if ( (firstAt = dotPlace ) != -1 && str.indexOf(' ') == -1)
		{
			// The dot is searched from the '@' position, so a dot only in the local part, as in
			// "a.b@c", does not count.
			dotPlace = str.indexOf('.', dotPlace);

			try
			{
				if (str.indexOf('@', firstAt+1) != -1)
				{
				}
			}
			catch (Exception e)
			{

			}

			if (dotPlace != -1)
			{
				String rightPart = str.substring(dotPlace);
				if (rightPart.length() > 2)
				{
					res = true;
				}
			}
		}
		// additional check for refusing Russian and some other alphabets
		if(res)
		{
			// The range from '@' to 'Z' covers '@' itself and the uppercase letters, so the '@'
			// already checked passes this loop.
			for(int i = 0 ; i < str.length() ; i++)
			{
				if((str.charAt(i) >= '0' && str.charAt(i) <= '9') ||
					(str.charAt(i) >= '@' && str.charAt(i) <= 'Z') ||
					(str.charAt(i) >= 'a' && str.charAt(i) <= 'z') ||
					str.charAt(i) == '.' || str.charAt(i) == '_' || str.charAt(i) == '-'
				)
					continue;
				else
					return false;
			}
		}

		return res;
	}

	/**
	 * Shows a warning Alert without a next screen, so MIDP returns to the form that was current
	 * and keeps the user's input for correction.
	 */
	private void retype(String str)
	{
		Alert alr = new Alert("", str, null, AlertType.WARNING);
		setCurrent(alr);
	}
	
	/**
	 * An unregistered user is sent to the signup. A registered user is asked whether to be
	 * notified, where Yes sends answer 1 and any other command sends 0, together with the stored
	 * registration ID.
	 */
	public void noNewVersionisAvailable()
	{
		if(!_isRegistered)
		{
			showBetaTesting1();
		}
		else
		{
			Form askForm = new Form("Question");
			askForm.append("We are sorry, but your device is not yet supported by PeerBox\u2122." +
			"" +
			"Would you like us to inform you when PeerBox\u2122 is available on your device?");
			
			askForm.addCommand(yesCommand);
			askForm.addCommand(noCommand);
			final String id = settingsManager.getRegistrationID();
			askForm.setCommandListener(new CommandListener()
			{
				public void commandAction(Command c, Displayable d)
				{
					int answer = (c == yesCommand)?1:0;
									
					HttpWorker.informYou(getInstance(), platformGlobal, id, answer);
				}
			});
			getInstance().setCurrent(askForm);
		}
	}
	
	/**
	 * Fresh Next and Cancel commands are stored in the fields before the form is shown, so
	 * commandAction's identity checks match this screen's buttons.
	 */
	public void showBetaTesting1()
	{
		
		Form form = new Form("You're welcome!");

		// The wording of the notice depends on whether the WMA messaging classes were found.
		String suffixMsg = _isWmaPresent?" via SMS message.":"."; 
		_logger.addLog("SMS: " + suffixMsg);
		
		form.append("Thank you for becoming a Beta Tester of PeerBox\u2122 - " +
		            "the 1st P2P service on the mobile. " +
				    "In order to start the installation of " +
				    "PeerBox\u2122 on your device, you need to provide your name and email address, " +
				    "and this information will be sent from your phone to Kolvera" +
				     suffixMsg +
					 "\n" +
					 "Privacy Note: Kolvera will never share your information with 3rd parties.\n " +
					 "Please refer to our privacy policy at www.sharebeam.example.\n" +
					 "Please Push \"Next\" to proceed");
		form.setCommandListener(this);
		nextCommand = new Command("Next", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		form.addCommand(nextCommand);
		form.addCommand(cancelCommand);
		setCurrent(form);
	}
	
	/**
	 * With WMA, Submit registers straight from this form. Without it, "Next step" validates name
	 * and mail first and then asks for a phone number, whose Submit sends everything.
	 */
	private void showBetaTesting2()
	{
		Form form = new Form("Your account.");
		
		nameTextField = new TextField("Name:", "", DEFAULT_MAX_LENGTH, TextField.ANY);
		mailTextField = new TextField("Mail:", "", DEFAULT_MAX_EMAIL_LENGTH, TextField.EMAILADDR);
		form.setCommandListener(this);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		form.append(nameTextField);
		form.append(mailTextField);
		if(!_isWmaPresent)
		{
			nextStepCommand = new Command("Next step", Command.OK, 1);
			form.addCommand(nextStepCommand);
		}
		else
		{
			submitCommand = new Command("Submit", Command.OK, 1);
			form.addCommand(submitCommand);
		}
		
		form.addCommand(cancelCommand);
		setCurrent(form);
	}
	
	private void showAgreement()
	{
		Form form = new Form("Important!");
		form.append(disclaimer);
		form.setCommandListener(this);
		agreeCommand = new Command("I agree", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		form.addCommand(agreeCommand);
		form.addCommand(cancelCommand);
		setCurrent(form);
	}
	
	/**
	 * Independent if tests rather than else-if. Each screen's commands are distinct objects, so
	 * one press matches one branch; Cancel and Exit both end in shutdown.
	 */
	public void commandAction(Command c, Displayable d)
	{
		if (c == agreeCommand)
		{
			identify();
		}

		if (c == nextCommand)
		{
			showBetaTesting2();
		}
		
		// Without WMA, Submit can only come from the phone form, whose name and mail were already
		// checked by "Next step", so only the code and phone are validated here. The WMA path
		// sends null for both.
		if(c == submitCommand)
		{
			if(_isWmaPresent)
			{
				if (nameTextField.getString().equals(""))
				{
					retype("Please enter your full name");
				}
				else
				if (mailTextField.getString().equals(""))
				{
					retype("Please provide your email address");
				}
				else
				if (!isLegalMail(mailTextField.getString()))
				{
					retype("Please enter a valid email address");
				}
				else
				{
					setCurrent(new WaitingForm("Registering"));
					HttpWorker.registerCustomer(this, nameTextField.getString(), mailTextField.getString(), platformGlobal, null, null);
				}
			}
			else
			{
				if (phoneTextField.getString().equals(""))
				{
					retype("Please enter your phone number");
				}
				else
				if (codeTextField.getString().equals(""))
				{
					retype("Please enter country code");
				}
				else
				{
					setCurrent(new WaitingForm("Registering"));
					HttpWorker.registerCustomer(this, nameTextField.getString(), mailTextField.getString(), platformGlobal, codeTextField.getString(), phoneTextField.getString());
				}
			}
		}
		
		// Runs the same name and mail checks as the WMA submit path, then opens the phone form
		// instead of registering.
		if (c == nextStepCommand)
		{
			if (nameTextField.getString().equals(""))
			{
				retype("Please enter your full name");
			}
			else
			if (mailTextField.getString().equals(""))
			{
				retype("Please provide your email address");
			}
			else
			if (!isLegalMail(mailTextField.getString()))
			{
				retype("Please enter a valid email address");
			}
			else
			{
				getPhoneNumber();
			}
		}
		
		
		if (c == cancelCommand || c == exitCommand)
		{
			shutdown();
		}
		
	}
	
	public void pauseApp()
	{
	}
	
	/**
	 * Always ends the MIDlet, whatever the unconditional flag says. Both the Exit button and
	 * shutdown end up here.
	 */
	public void destroyApp(boolean unconditional)
	{
			notifyDestroyed();
	}
	
	/**
	 * Closes the log before destroying, so every exit path that goes through shutdown flushes the
	 * logger.
	 */
	public void shutdown() 
	{
		_logger.closeLog();
		destroyApp (true);
	}
	
	public void setCurrent (Displayable d) 
	{
		Display.getDisplay(this).setCurrent(d);
	}
	
	/**
	 * Probes for the WMA interface by class name; a ClassNotFoundException means it is absent and
	 * returns false.
	 */
	public boolean isWMAPresent()
	{
	  try
	  {
		  Class.forName( "javax.wireless.messaging.MessageConnection" );
		  return( true );
	  }
	  catch (Exception e)
	  {
		  return( false );
	  }
	}
	
	/**
	 * Escapes &, >, < and the double quote for the XML-style SMS body, so "A<B" becomes "A&lt;B";
	 * null is returned unchanged.
	 */
	public String encodeXmlString(String s)
	{
		if (null == s)
		{
			return s;
		}
		String temp = s;
		// '&' must be escaped first. If it ran later, the '&' inside "&gt;" or "&lt;" would be
		// escaped again, giving "&amp;gt;".
		temp = replaceAll(temp,"&","&amp;");
		temp = replaceAll(temp,">","&gt;");
		temp = replaceAll(temp,"<","&lt;");
		temp = replaceAll(temp,"\"","&quot;");
		return temp;
	}
	
	/**
	 * Rejects a null or empty search string, because an empty one matches at every index and the
	 * loop would never advance. Example: "a&b" with "&" becomes "a&amp;b", and the next search
	 * starts at index 6 and finds nothing.
	 */
	public String replaceAll (String source, String s, String with)
	{
		if (null == s || "".equals(s))
		{
			throw new IllegalArgumentException("null substring!");
		}
		int len = s.length();
		int it = 0;
		while (true)
		{
			it = source.indexOf(s, it);
			if (it < 0)
			{
				break;
			}
			source = source.substring(0, it) + with + source.substring(it+len,source.length());
			// Skipping past the inserted text keeps a replacement that contains the search string
			// from being matched again. For example, "&" becomes "&amp;" only once.
			it+=with.length();
		}
		return source;
	}
	
	/**
	 * Saves the beta flag, SECOND_STAGE and the ID first, so a later launch takes the registered
	 * path even if the SMS fails. The SMS status lines go onto registeringForm, which is not shown
	 * here; the screen that follows is the notification question.
	 */
	public void registrationSuccessfull(String id)
	{
		settingsManager.setBetaTesting("1");
		settingsManager.setLaunchState(SECOND_STAGE);
		settingsManager.setRegistrationID(id);
		_logger.addLog("Registration successfull! ID = " + id);
		registeringForm.append("Registration successfull!\n");
		if (isWMAPresent())
		{
			SMSSender sender = new SMSSender();
			String to = "+15555550123";
			// The name and mail are escaped before being wrapped in tags, so user text containing
			// '<' or '&' cannot break the tag structure.
			String body = "<name>" + encodeXmlString(nameTextField.getString()) + "</name>" + "<mail>" + encodeXmlString(mailTextField.getString()) + "</mail>";
			boolean smsResult = sender.sendSMS(to, body);
			if (smsResult)
			{
				registeringForm.append("SMS sent\n");
			}
			else
			{
				registeringForm.append("Warning: SMS wasn't sent!\n");
			}
		} 
		else
		{
			registeringForm.append("Error: SMS could not be sent\n");
		}
		
		showNotSupportedMessage(id);
	}
	
	/**
	 * The ID is final so the anonymous listener can capture it. Yes sends answer 1 and No sends 0,
	 * along with platformGlobal.
	 */
	private void showNotSupportedMessage(final String id)
	{
		Form askForm = new Form("Question");
		askForm.append("We are sorry, but your device is not yet supported by PeerBox\u2122." +
		"Would you like us to inform you when PeerBox\u2122 is available on your device?");
		
		askForm.addCommand(yesCommand);
		askForm.addCommand(noCommand);
		
		askForm.setCommandListener(new CommandListener()
		{
			public void commandAction(Command c, Displayable d)
			{
				int answer = (c == yesCommand)?1:0;
								
				HttpWorker.informYou(getInstance(), platformGlobal, id, answer);
			}
		});
		getInstance().setCurrent(askForm);
	}
	
	public void registrationError()
	{
		// Deletes index 0 repeatedly because the remaining items shift down after each delete,
		// which empties the status form before the new message is added.
		while (registeringForm.size() > 0)
		{
			registeringForm.delete(0);
		}
		_logger.addLog("Registration error! Internet access error.");
		registeringForm.append("Registration error! \nThe registration cannot be accomplished without proper network access.");
		setCurrent(registeringForm);
	}
	
	public void registrationError(Exception e)
	{
		while (registeringForm.size() > 0)
		{
			registeringForm.delete(0);
		}
		registeringForm.append("Registration error!");
		// Every exception gets the short heading, and a SecurityException also gets the
		// network-access explanation.
		if (e instanceof SecurityException)
		{
			registeringForm.append("Registration error! \nThe registration cannot be accomplished without proper network access.");
		}
		setCurrent(registeringForm);
		_logger.addLog("Registration error!");
	}
	
	/**
	 * Only logs, and leaves the current screen unchanged.
	 */
	public void upgradeError()
	{
		_logger.addLog("Upgrade error!");
	}
	
	public void upgradeError(Exception e)
	{
		while (registeringForm.size() > 0)
		{
			registeringForm.delete(0);
		}
		registeringForm.append("Networking error. Connection to service is unavailable please try again later.");
		setCurrent(registeringForm);
		_logger.addLog(e.toString());
	}
	
	
	/**
	 * Yes opens the URL through platformRequest only on MIDP 2.0, where that method exists, and
	 * then shuts down. If the request throws, shutdown is skipped and the status form shows an
	 * installation error instead.
	 */
	public void upgradeApp(final String url)
	{
		Form askForm = new Form("Question");
		askForm.append("New version of application is available. Download it now ?");
		askForm.addCommand(yesCommand);
		askForm.addCommand(noCommand);
		
		askForm.setCommandListener(new CommandListener()
		{
			public void commandAction(Command c, Displayable d)
			{
				if (c == yesCommand)
				{
					try
					{
						if(_midp20isAvailable)
							platformRequest(url);
						shutdown();
					}
					catch(Exception e)
					{
						registeringForm.append("Installation error!");
						setCurrent(registeringForm);
						_logger.addLog("Installation error!");
					}
				}
				else
				{
					getInstance().shutdown();
				}
			}
		});
		setCurrent(askForm);
	}


	
	/**
	 * Clears the status form and shows the text passed in as the result of the notification
	 * request.
	 */
	public void informYouResponse(String text)
	{
		 while (registeringForm.size() > 0)
		 {
			 registeringForm.delete(0);
		 }
		 registeringForm.append(text);
		_logger.addLog("Showing register form");
		setCurrent(registeringForm);
	}
	
	public void informYouError(String error)
	{
		 while (registeringForm.size() > 0)
		 {
			 registeringForm.delete(0);
		 }
		 registeringForm.append("An error occurred! Network access is unavailable.");
		setCurrent(registeringForm);
	}
	
	
	/**
	 * Connections are kept in a Vector created on first use; removeSocket drops them by identity.
	 */
	public void addSocket(HttpConnection socket)
	{
		if(_connectionsPool == null)
		{
			_logger.addLog("Creating new pool");
			_connectionsPool = new Vector();
		}
		
		_logger.addLog("Add new socket to the pool");
		
		_connectionsPool.addElement(socket);
	}
	
	public void removeSocket(HttpConnection socket)
	{
		_logger.addLog("Remove socket from the pool");
		// If no socket was ever added the pool is still null, and the resulting exception is
		// caught and only logged.
		try
		{
			_connectionsPool.removeElement(socket);
		}
		catch(Exception e)
		{
			_logger.addLog("Error on remove");
		}
	}
	
	/**
	 * Returns the Logger singleton directly instead of the _logger field, so it works before
	 * startApp has run.
	 */
	public Logger getLogger()
	{
		return Logger.getInstance();
	}
	
	/**
	 * Stores a new submitCommand and cancelCommand. Because _isWmaPresent is false on this path,
	 * Submit goes to commandAction's phone and country-code validation.
	 */
	private void getPhoneNumber()
	{
		Form form = new Form("Your phone number.");
		
		codeTextField = new TextField("Country code:", "", DEFAULT_MAX_LENGTH, TextField.PHONENUMBER);
		// The phone field reuses the 50-character email limit, while the country code uses the
		// 30-character default.
		phoneTextField = new TextField("Phone number:", "", DEFAULT_MAX_EMAIL_LENGTH, TextField.PHONENUMBER);
		form.setCommandListener(this);
		submitCommand = new Command("Submit", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		form.append(codeTextField);
		form.append(phoneTextField);
		form.addCommand(submitCommand);
		form.addCommand(cancelCommand);
		setCurrent(form);
	}
	
	public boolean isMIDP20Available()
	{
		return _midp20isAvailable;
	}
	
}
