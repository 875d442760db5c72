/*
 * Lets the user pick the interface language from two choices and apply it. One shared form is
 * reused: getInstance records the screen that opened it. Save stores the chosen row's label
 * through SettingsManager, asks MobilBoom to apply it, and returns to that screen, while Cancel
 * returns without saving. buildForm can be run again to rebuild the title, choices and commands
 * from the current localized strings.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.Channels.ChannelListScreen;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Form for language selection.
 *
 */
public final class LanguageForm extends Form implements CommandListener
{

	private static LanguageForm instance;

	private ChoiceGroup languageGroup;

	private Command saveCommand;
	private Command cancelCommand;

	/**
	 * True only before the first build; after that, buildForm first clears the old items and
	 * commands so that a rebuild doesn't add them a second time.
	 */
	private boolean initialized = true;

	/**
	 * Static and overwritten by every getInstance call, so Save and Cancel go back to whichever
	 * screen opened the form last.
	 */
	private static Displayable source;

	/**
	 * Form constructor.
	 */
	private LanguageForm()
	{
		super("");
		buildForm();

		setCommandListener(this);
	}

	/**
	 * Method such as constructor.
	 *
	 * @return Instance of this class.
	 */
	public static LanguageForm getInstance(Displayable source)
	{
		if (instance == null)
		{
			instance = new LanguageForm();
		}
		LanguageForm.source = source;
		return instance;
	}

	/**
	 *
	 * @param c Command object.
	 * @param d Displayable object.
	 */
	public void commandAction(Command c, Displayable d)
	{
		if (c == cancelCommand)
		{
			MobilBoom.getInstance().show(source);
		}
		if (c == saveCommand)
		{
			// Stores the selected row's label text as the language setting, then lets MobilBoom
			// apply it before any screen is shown again.
			SettingsManager.getInstance().setLanguage(languageGroup.getString(languageGroup.getSelectedIndex()));
			MobilBoom.getInstance().applyLanguage();

			Displayable screenToShow;
			MobilBoom parent;
			// A channel list screen is not shown again as stored; the screen that
			// ChannelListScreen.reset() returns is shown in its place.
			if (source instanceof ChannelListScreen)
			{
				parent = MobilBoom.getInstance();
				screenToShow = ChannelListScreen.reset();
			}
			else
			{
				parent = MobilBoom.getInstance();
				screenToShow = source;
			}
			parent.show(screenToShow);
		}
	}

	/**
	 * Builds form.
	 */
	public void buildForm()
	{
		if (!initialized)
		{
			deleteAll();
			removeCommand(saveCommand);
			removeCommand(cancelCommand);
		}
		initialized = false;
		setTitle(LocalizedStrings.getInstance().getString("stttl"));

		languageGroup = new ChoiceGroup(LocalizedStrings.getInstance().getString("stlng"), Choice.EXCLUSIVE);
		languageGroup.append(LocalizedStrings.getInstance().getString("stl1"), null);
		languageGroup.append(LocalizedStrings.getInstance().getString("stl2"), null);
		append(languageGroup);

		String currentLanguage = SettingsManager.getInstance().getLanguage();
		// If the stored language matches neither name, no row is selected here and the group keeps
		// its default selection.
		if (currentLanguage.equals("English"))
		{
			languageGroup.setSelectedIndex(0, true);
		}
		if (currentLanguage.equals("Русский"))
		{
			languageGroup.setSelectedIndex(1, true);
		}

		saveCommand = new Command(LocalizedStrings.getInstance().getString("save"), Command.OK, 1);
		cancelCommand = new Command(LocalizedStrings.getInstance().getString("cncl"), Command.OK, 2);
		addCommand(saveCommand);
		addCommand(cancelCommand);
	}
}
