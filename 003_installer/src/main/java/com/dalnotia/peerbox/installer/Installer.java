/*
 * Drives the installer MIDlet from launch to exit as a chain of screens, each shown through
 * setCurrent and advanced by a command handler. On first launch (stored launch state 0) the user
 * must accept the disclaimer. After that, identify rejects listed platforms and offers a version
 * check through HttpWorker, and the user is then led through screens that collect registration
 * details before HttpWorker.registerCustomer is called. HttpWorker is handed this instance, and
 * the NetCallback methods here take its results, persist state in BasicSettings and pick the next
 * screen. Once registered, later launches skip the disclaimer and go to the platform check, or to
 * the notification question without MIDP 2.0. The shared registeringForm shows status and errors,
 * and shutdown closes the log before ending the MIDlet.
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

/**
 * The <code>Installer</code> class is the MIDlet class of the client The main
 * flow of the installation steps are controlled from this class,
 * <dl>
 * <dt>The class will check the phone</dt>
 * <dd>Check if the platform is supported</dd>
 * <dd>Check MIDP 2.0 is available</dd>
 * <dd>Check FileSystem and WMA for SMS possibilities</dd>
 * <dt>The registration</dt>
 * <dd>Register the user</dd>
 * <dd>Choose to receive a notification</dd>
 * <dt>The finalize</dt>
 * <dd>Check if a new version for the platform is available</dd>
 * <dd>Upgrades the MIDlet if needed</dd>
 * </dl>
 * 
 */
public class Installer extends MIDlet implements CommandListener, NetCallback {

	/**
	 * Singleton handle set by the constructor, so callbacks and anonymous listeners reach the
	 * running MIDlet through getInstance instead of building a new one.
	 */
	private static Installer instance;

	private final String disclaimer ="Disclaimer and Privacy\n"
			+ "Please thoroughly read the following disclaimer and push \"OK\" to agree.\n"
			+ "You have downloaded and installed a beta version of PeerBox™ software.\n"
			+ "Description:\n"
			+ "The PeerBox™ Software (the \"Software\") is protected by copyright, and is the property of Corvane Inc, (\"Corvane\").\n"
			+ "The PeerBox™ Beta version is a pre-release version and is distributed solely for testing purposes. \n"
			+ "Corvane does not endorse nor condone the sharing of copyrighted materials. Corvane shall not be liable for any unlawful use of the Software.\n"
			+ "PeerBox™ incorporates an Audio Fingerprinting component to recognize copyrighted content and collects payments for it.\n"
			+ "This component is currently being integrated and will be available in an upcoming release of PeerBox™.\n"
			+ "Your Rights/Obligations:\n"
			+ "You shall not modify, translate, reverse engineer, decompile or disassemble the Software, or any part thereof, or otherwise attempt to derive source code or create derivative works therefrom.\n"
			+ "You expressly acknowledge and agree that use of the Software is at your own risk and that the Software is provided \"as is\" without any warranties or conditions whatsoever. You assume responsibility for selecting the Software to achieve your intended results, and for the use and the results obtained from the use of the Software.\n"
			+ "Corvane has, and shall retain, all title and copyrights in and to the Software, including but not limited to, all modifications, alterations and improvements thereto and thereof and any and all comments, suggestions and/or feedbacks which you (or others) may submit with regard to the Software.\n"
			+ "In no event shall Corvane, or its suppliers, be liable for any direct, indirect, incidental, special or consequential damages or for any damages whatsoever  arising out of use or inability to use the Software, even if advised of the possibility of such damages.\n"
			+ "You agree to indemnify and hold Corvane, its subsidiaries, affiliates, related parties, officers, directors, employees, agents, independent contractors, advertisers, partners, and co-branders from any claim or demand, including reasonable attorney's fees, that may be made by any third party, that is due to or arising out of your conduct or connection with the Software, your violation of any of the terms set forth herein or any other violation of the rights of another person or party.\n"
			+ "The Software may be subject to export or import regulations, and you agree and undertake to comply strictly with all such laws and regulations. You agree and undertake not to export or re-export the Software or any part thereof or information pertaining thereto to any country for which a U.S. government agency requires an export license or other governmental approval without first obtaining such license or approval.\n"
			+ "Privacy:\n"
			+ "Unless required to do so by an order of a competent court or a governmental agency, Corvane will never disclose any personal data that you, as a beta tester, make available to us.\n "
			+ "";
	/**
	 * Commands are matched by reference in commandAction, so each screen builder assigns a fresh
	 * Command to its field before adding it, and only the instance stored last is recognised.
	 */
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
	 * Matched case-insensitively as substrings of microedition.platform; the "null" entry catches
	 * devices with no platform property, because identify substitutes that word for a null value.
	 */
	private String[] badPlatforms = { "j2me", "SymbianOS", "null",
			"Windows CE", "RIM Wireless Handheld", "Palm OS", "Linux",
			"generic", "intent JTE", "DeltaMIDP", "Jbed" };
	/**
	 * Platform string stored by askForCheck and sent with the registration and notification
	 * requests.
	 */
	private String platformGlobal= "";
	
	/**
	 * 1 when the FileConnection API is present, else 0; sent with the version check request.
	 */
	private int _fileSystemSupport;
	private boolean _isWmaPresent = false;
	private boolean _isRegistered = false;
	
	/**
	 * Launch states kept in BasicSettings: 0 until a registration succeeds, after which
	 * registrationSuccessfull stores 2.
	 */
	private final int FIRST_STAGE = 0;
	private final int SECOND_STAGE = 2;
	
	private Logger _logger = null;
	
	public final static int DEFAULT_MAX_LENGTH = 30;
	public final static int DEFAULT_MAX_EMAIL_LENGTH = 50;
	
	/**
	 * Cleared by startApp when the profiles property lacks "2." or cannot be read; gates the
	 * version check and platformRequest.
	 */
	private boolean _midp20isAvailable = true;
	
	//Open connections of the request threads
	private Vector _connectionsPool; 
	
	/**
	 * Creates an instance only if none exists yet; normally the platform has already constructed
	 * the MIDlet, and its constructor set the field.
	 */
	public static Installer getInstance() {
		if (instance == null)
			instance = new Installer();
		return instance;
	}

	public Installer() {
		instance = this;

		// Builds the shared status form and the Yes, No and Exit commands once; Exit on the status
		// form reaches shutdown through commandAction.
		settingsManager = BasicSettings.getInstance();
		// to provide exit from the screen
		registeringForm = new Form("Status");
		exitCommand = new Command("Exit", Command.CANCEL, 3);
		yesCommand = new Command("Yes", Command.OK, 1);
		noCommand = new Command("No", Command.CANCEL, 1);
		registeringForm.addCommand(exitCommand);
		registeringForm.setCommandListener(this);
		
	}

	public void startApp() {

		// File and WMA checks come first, and the logger is fetched before the profile check
		// because that check's catch block writes to it.
		checkFileSystemSupport();

		_isWmaPresent = isWMAPresent();
		
		_logger = Logger.getInstance();
		
		_logger.addLog("Logger initialized");
		
		try{
			String profiles = System.getProperty("microedition.profiles");
			// For example "MIDP-2.0" contains "2." and keeps the flag, while "MIDP-1.0" clears it;
			// a missing property makes indexOf throw a NullPointerException, which the catch turns
			// into false.
			if(profiles.indexOf("2.") == -1)_midp20isAvailable = false;
		}catch(Exception e){
			_midp20isAvailable = false;
			_logger.addLog(e.toString());
		}
		
		//check if we should show agreement 
		if (settingsManager.getLaunchState() == FIRST_STAGE) {
				// Launch state 0 means no registration has completed, so the disclaimer is shown
				// and everything else waits for its agree command.
				showAgreement();
				return;
		}else{
			
			// Any other state means registrationSuccessfull ran on an earlier launch.
			_isRegistered = true;
			
			if(!_midp20isAvailable){
				showNotSupportedMessage(settingsManager.getRegistrationID());
				return;
			}
			
			identify();
		}
	}

	private void checkFileSystemSupport() {

		String fileSystemSupport = System
				.getProperty("microedition.io.file.FileConnection.version");
		// the presence of "microedition.io.file.FileConnection.version" means
		// file system support is present otherwise it is not.

		boolean hasFileSupport = (fileSystemSupport != null);

		_fileSystemSupport = hasFileSupport ? 1 : 0;

		// Stored as the string "1" or "0" in settings, while the int copy is what the version
		// request sends.
		settingsManager.setFileSystemSupport(hasFileSupport ? "1"
				: "0");
	}

	private void identify() {
		// Check for bad devices
		String plataform = System.getProperty("microedition.platform");

		if (plataform == null) {
			// A null property becomes the literal "null", which the "null" entry of badPlatforms
			// then matches, so such devices get the ModelForm screen.
			plataform = "null";
		}

		boolean stopRegistration = false;

		// Verify if "plataform" contains one string of badplatforms string
		// array
		for (int i = 0; i < badPlatforms.length; i++) {
			// Both the platform string and the list entries are lowercased, so the
			// match ignores case for every entry.
			if (plataform.toLowerCase().indexOf(badPlatforms[i].toLowerCase()) != -1) {

				stopRegistration = true;
				break;
			}
		}

		if (stopRegistration) {
			// Listed platforms end here on ModelForm; neither the version check nor registration
			// is offered.
			setCurrent(new ModelForm());
		} else {
			askForCheck(plataform);
		}
	}

	public void askForCheck(String plataform) {
		platformGlobal= plataform;
		
		//without MIDP 2.0 no request can be made, so go to registration
		if(!_midp20isAvailable){
			showBetaTesting1();
			return;
		}
		
		
		Form form = new Form("");

		form.addCommand(yesCommand);
		form.addCommand(noCommand);

		// Copied into a final local so the anonymous listener can capture it.
		final String platform = plataform;

		form.setCommandListener(new CommandListener() {

			public void commandAction(Command c, Displayable d) {
				if (c == yesCommand) {

					// request to check for new version of the installer
					// for this plataform
					WaitingForm wait = new WaitingForm("Requesting");
					setCurrent(wait);
					// Sends version "0.00" with the platform and the file-system flag while the
					// waiting form stays on screen; the answer is expected through the callback
					// methods of this class.
					HttpWorker.upgradeApp(Installer.getInstance(), platform,
							"0.00", _fileSystemSupport);
				} else {
					// force to abort registration then
					Installer.getInstance().shutdown();
				}
			}
		});

		form.append("Do you want us to check for an available version of Peerbox™ for your device?");

		setCurrent(form);
	}

	private boolean isLegalMail(String sMail) {
		boolean result = false;

		sMail = sMail.trim();

		// we would have only one @
		int nApperence = sMail.indexOf("@");

		if (nApperence != sMail.lastIndexOf('@')) {
			return false;
		}

		int nGap = sMail.indexOf(" ");

		if (nApperence != -1 && nGap == -1) {

			int nPointLocation = sMail.indexOf(".", nApperence);
			try {
				int nSecApperence = sMail.indexOf("@", nApperence + 1);
			} catch (Exception e) {
			}

			if ((nPointLocation != -1)
					&& sMail.substring(nPointLocation).length() > 2) {
				result = true;
			}
		}
		if (result) {
			for (int i = 0; i < sMail.length(); ++i) {
				if ((sMail.charAt(i) >= '0' && sMail.charAt(i) <= '9')
						|| (sMail.charAt(i) >= '@' && sMail.charAt(i) <= 'Z')
						|| (sMail.charAt(i) >= 'a' && sMail.charAt(i) <= 'z')
						|| (sMail.charAt(i) == '.') || (sMail.charAt(i) == '_')
						|| (sMail.charAt(i) == '-'))
					continue;
				result = false;
				break;
			}
		}
		return result;
	}

	private void retype(String postfix) {
		Alert alert = new Alert("", postfix, null, AlertType.WARNING);

		setCurrent(alert);
	}

	public void noNewVersionisAvailable() {
		
		// Before registration, a missing upgrade just continues to the welcome screen; after it,
		// the same notification question as showNotSupportedMessage is asked using the stored
		// registration ID.
		if(!_isRegistered){
			showBetaTesting1();
		}else{
			
			final Form form = new Form("Question");
			form.append("We are sorry, but your device is not yet supported " +
					"by PeerBox™." +
					"Would you like us to inform you when PeerBox™ is available on your device?");
			form.addCommand(yesCommand);
			form.addCommand(noCommand);
			
			final String id = settingsManager.getRegistrationID();
			
			
			form.setCommandListener(new CommandListener() {
				
				public void commandAction(Command c, Displayable d) {
					// Sends 1 for Yes and 0 for any other command.
					int infoYou = 0;
					if (c == yesCommand) {
						infoYou = 1;
					}
					HttpWorker.informYou(getInstance(), platformGlobal,
							id, infoYou);
				}
			});
			
			getInstance().setCurrent(form);			
		}
		
	}

	public void showBetaTesting1() {
		
		Form form = new Form("You're welcome!");
		
		// Suffix chosen by WMA support: " via SMS message." when MessageConnection loads,
		// otherwise a plain full stop.
		String disclaimer2 = _isWmaPresent ? " via SMS message." : ".";
		
		_logger.addLog("SMS: " + disclaimer2);
		
		form
				.append("Thank you for becoming a Beta Tester of PeerBox™ – the 1st P2P service on the mobile. In order to start the installation of PeerBox™ " +
						"on your device, you need to provide your " +
						"name and email address, and this information will be sent from your phone to Corvane"+ disclaimer2 + "\n" +
						"Privacy Note: Corvane will never share your information with 3rd parties.\n " +
						"Please refer to our privacy policy at www.betahub.example.\n" +
						"Please Push \"Next\" to proceed");

		form.setCommandListener(this);
		// Fresh Cancel and Next instances replace the fields so commandAction recognises this
		// screen's commands.
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		nextCommand = new Command("Next", Command.OK, 1);
		
		form.addCommand(nextCommand);
		form.addCommand(cancelCommand);

		setCurrent(form);
	}

	private void showBetaTesting2() {

		Form form = new Form("Your account.");

		mailTextField = new TextField("Mail:", "", DEFAULT_MAX_EMAIL_LENGTH, TextField.EMAILADDR);
		nameTextField = new TextField("Name:", "", DEFAULT_MAX_LENGTH, TextField.ANY);
		

		
		form.setCommandListener(this);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		
		form.append(nameTextField);
		form.append(mailTextField);

		// Without WMA the OK command is "Next step", otherwise "Submit"; in commandAction both
		// lead to registerCustomer.
		if(!_isWmaPresent){//cannot send sms
			
			nextStepCommand = new Command("Next step", Command.OK, 1);
			form.addCommand(nextStepCommand);
		}else{
			submitCommand = new Command("Submit", Command.OK, 1);
			
			form.addCommand(submitCommand);
		}

		form.addCommand(cancelCommand);

		setCurrent(form);
	}

	private void showAgreement() {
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
	 * Shared handler for the disclaimer, welcome, account and phone screens and the status form;
	 * the branches are separate ifs compared by reference, so a command that matches none of the
	 * fields does nothing.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == agreeCommand) {

			identify();

		}

		if (c == nextCommand) {
			showBetaTesting2();
		}
		if (c == submitCommand) {

			if (_isWmaPresent) {// just send sms from inside

				WaitingForm wait = new WaitingForm("Registering");
				setCurrent(wait);
				HttpWorker.registerCustomer(this, "", "", platformGlobal, null,
						null);

			} else {
				getPhoneNumber();
			}

		}
		if (c == nextStepCommand) {
			
			WaitingForm wait = new WaitingForm("Registering");
			setCurrent(wait);
			
			// Also reached from the phone number screen, whose "Submit" command is stored in
			// nextStepCommand.
			HttpWorker.registerCustomer(this, "", "", platformGlobal, null, null);
		}

		// Cancel on any of these screens and Exit on the status form both end the MIDlet.
		if (c == cancelCommand || c == exitCommand) {
			shutdown();
		}
	}

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {
		// Ends the MIDlet whatever unconditional says; shutdown closes the log before calling
		// this.
		notifyDestroyed();
	}

	public void shutdown() {
		
		// The log is closed before notifyDestroyed so the file stream is released while the MIDlet
		// is still running.
		_logger.closeLog();
		
		this.destroyApp(true);
	}

	public void setCurrent(Displayable d) {
		Display.getDisplay(this).setCurrent(d);
	}

	public boolean isWMAPresent() {
		try {
			// Probes for the WMA class by name; any exception while loading it, such as
			// ClassNotFoundException, counts as absent.
			Class.forName("javax.wireless.messaging.MessageConnection");
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public String encodeXmlString(String source) {
		// Null passes through unchanged.
		if (null == source) {
			return source;
		}

		String result = source;

		// Ampersands are escaped first so the & inside later entities is not escaped again; for
		// example "a<b" becomes "a&lt;b", whereas escaping & last would give "a&amp;lt;b".
		if (result.indexOf("&") != -1) {
			result = replaceAll(result, "&", "&amp;");
		}

		if (result.indexOf(">") != -1) {
			result = replaceAll(result, ">", "&gt;");
		}

		if (result.indexOf("<") != -1) {
			result = replaceAll(result, "<", "&lt;");
		}

		if (result.indexOf("\"") != -1) {
			result = replaceAll(result, "\"", "&quote;");
		}

		return result;
	}

	/**
	 * Replaces every occurrence of from, scanning forward. Advancing the index past the inserted
	 * text means a replacement that contains from, such as "&" to "&amp;", is not matched again.
	 * An empty or null from is rejected because it would loop forever.
	 */
	public String replaceAll(String where, String from, String to) {

		if (null == from || "".equals(from)) {
			throw new IllegalArgumentException("null substring!");
		}

		int index = 0;

		do {
			index = where.indexOf(from, index);

			if (index >= 0) {
				where = new StringBuffer().
                        append(where.substring(0, index)).append(to).append(
						where.substring(
								index + from.length(), where.length())).
                        toString();

				// For "a&b" with to "&amp;": the match at 1 gives "a&amp;b", index moves to 6, and
				// the next search returns -1 and ends the loop.
				index += to.length();
			}
		} while (index >= 0);

		return where;
	}

	public void registrationSuccessfull(String id) {

		try {

			// Settings are saved before the SMS attempt, so the next launch skips the disclaimer
			// even if sending fails.
			settingsManager.setBetaTesting("1");
			settingsManager.setLaunchState(SECOND_STAGE);
			settingsManager.setRegistrationID(id);
			
			_logger.addLog("Registration successfull! ID = " +id);

			registeringForm.append("Registration successfull!\n");

			if (isWMAPresent()) {

				SMSSender smsSender = new SMSSender();

				// The ID is sent wrapped in imei tags; the result only changes the status text.
				boolean sended = smsSender.sendSMS("+15555550100",
						"<imei>" + id + "</imei>");
				if (sended) {
					registeringForm.append("SMS sent\n");
				} else {
					registeringForm.append("Warning: SMS wasn't sent!\n");
				}
			} else {
				registeringForm.append("Error: SMS could not be sent\n");
			}

		} catch (Exception e) {
			// Any exception while saving or sending lands here, and the flow still continues to
			// the notification question.
			registeringForm.append("Warning: SMS wasn't sent!\n");
		}

		showNotSupportedMessage(id);
	}
	
	/**
	 * Asks whether to be notified when the device is supported and sends the answer with
	 * platformGlobal and the given ID, 1 for Yes and 0 otherwise.
	 */
	private void showNotSupportedMessage(final String id){
		final Form form = new Form("Question");
		form.append("We are sorry, but your device is not yet supported " +
				"by PeerBox™." +
				"Would you like us to inform you when PeerBox™ is available on your device?");
		form.addCommand(yesCommand);
		form.addCommand(noCommand);
		
		
		form.setCommandListener(new CommandListener() {
			
			public void commandAction(Command c, Displayable d) {
				int infoYou = 0;
				if (c == yesCommand) {
					infoYou = 1;
				}
				HttpWorker.informYou(getInstance(), platformGlobal,
						id, infoYou);
			}
		});
		
		getInstance().setCurrent(form);
	}

	public void registrationError() {
		// The status form is emptied first because registrationSuccessfull and other callbacks
		// append to it.
		while (registeringForm.size() > 0) {
			registeringForm.delete(0);
		}

		_logger.addLog("Registration error! Internet access error.");
		registeringForm.append("Registration error! "
				+ "\nThe registration cannot be accomplished without"
				+ " proper network access.");

		setCurrent(registeringForm);
	}

	public void registrationError(Exception e) {
		while (registeringForm.size() > 0) {
			registeringForm.delete(0);
		}

		registeringForm.append("Registration error!");

		// A SecurityException, which MIDP raises when network access is not permitted, adds the
		// network explanation.
		if (e instanceof SecurityException) {
			registeringForm.append("Registration error! "
					+ "\nThe registration cannot be accomplished without"
					+ " proper network access.");
		}

		setCurrent(registeringForm);
		
		_logger.addLog("Registration error!");
	}

	public void upgradeError() {
		// Only logs; whatever screen is current stays in place.
		_logger.addLog("Upgrade error!");
	}

	public void upgradeError(Exception e) {
		while (registeringForm.size() > 0) {
			registeringForm.delete(0);
		}
		registeringForm.append("An error occurred! "
				+ "Network access is unavailable.");
		if (e instanceof SecurityException) {

			registeringForm.append("Connection to service is unavailable " +
					"please try again later.");
		}
		setCurrent(registeringForm);
		_logger.addLog(e.toString());
	}

	public void upgradeApp(final String url) {
		final Form form = new Form("Question");
		form.append("New version of application is available. Download it now ?");
		form.addCommand(yesCommand);
		form.addCommand(noCommand);
		form.setCommandListener(new CommandListener() {

			public void commandAction(Command c, Displayable d) {
				if (c == yesCommand) {
					try {
						
						//platformRequest is only used with MIDP 2.0
						if(_midp20isAvailable)
							platformRequest(url);
						// Shutdown follows whether or not platformRequest ran; only an exception
						// from it keeps the MIDlet open on the status form.
						shutdown();
					} catch (Exception e) {
						registeringForm.append("Installation error!");

						setCurrent(registeringForm);
						_logger.addLog("Installation error!");
					}
				} else {
					// force to abort registration then
					Installer.getInstance().shutdown();
				}
			}
		});

		setCurrent(form);
	}

	public void informYouResponse(String response) {
		while (registeringForm.size() > 0) {
			registeringForm.delete(0);
		}
		
		// The server reply replaces the status text as it is.
		registeringForm.append(response);
		
		_logger.addLog("Showing register form");
		
		this.setCurrent(registeringForm);
	}

	public void informYouError(String msg) {
		while (registeringForm.size() > 0) {
			registeringForm.delete(0);
		}
		registeringForm.append("InformYou error. ");
		setCurrent(registeringForm);
	}

	/**
	 * Method adds a socket to synchronized vector
	 * 
	 * @param socket
	 * 				socket to be added
	 */
	public void addSocket(HttpConnection socket){
		// The pool is created lazily on the first add.
		if(_connectionsPool == null){
			_logger.addLog("Creating new pool");
			
			_connectionsPool = new Vector();
		}
		
		_logger.addLog("Add new socket to the pool");
		
		_connectionsPool.addElement(socket);
		
		
	}
	
	public void removeSocket(HttpConnection socket){
		_logger.addLog("Remove socket from the pool");
		
		try{
			// If addSocket never ran, the pool is still null; the resulting exception is caught
			// and logged.
			_connectionsPool.removeElement(socket);
		}catch(Exception e){
			_logger.addLog("Error on remove");
		}
	}
	
	public Logger getLogger(){
		// Same singleton as the _logger field once startApp has run.
		return Logger.getInstance();
	}
	
	/**
	 * Method used to get phone number if WMA is not implemented
	 */
	private void getPhoneNumber(){
		Form form = new Form("Your phone number.");

		codeTextField = new TextField("Country code:", "", DEFAULT_MAX_LENGTH, TextField.PHONENUMBER);
		phoneTextField = new TextField("Phone number:", "", DEFAULT_MAX_EMAIL_LENGTH, TextField.PHONENUMBER);
		

		
		form.setCommandListener(this);
		
		// Submit here reuses the nextStepCommand field, so commandAction sends the registration
		// request for it.
		nextStepCommand = new Command("Submit", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		
		form.append(codeTextField);
		form.append(phoneTextField);
		
		form.addCommand(nextStepCommand);
		form.addCommand(cancelCommand);

		setCurrent(form);
	}
	
	public boolean isMIDP20Available(){
		return _midp20isAvailable;
	}
}
