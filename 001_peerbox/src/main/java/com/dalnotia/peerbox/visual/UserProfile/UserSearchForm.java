/*
 * Form that collects user-search filters and opens the results in a ChannelListForm. The
 * constructor fetches the country list through MyProfileForm and blocks until it arrives. On
 * search, each field is compared with its default: the any text, 0, 99, gender index 2 and country
 * index 0. A field still at its default is sent as an empty parameter, so only changed fields
 * filter. The stored output-directory value goes along as vimei.
 */
package com.dalnotia.peerbox.visual.UserProfile;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.InternalContainers.LabelIdLists;
import com.dalnotia.peerbox.visual.Channels.ChannelListForm;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class UserSearchForm extends Form implements CommandListener {

    private Command backCommand, searchCommand;
    private Displayable returnScreen;
    private TextField nameField, cityField, ageFromField, ageToField;
    private ChoiceGroup genderGroup, countryGroup;
    private LabelIdLists countries;

    public UserSearchForm(Displayable returnScreen) {
        super(LocalizedStrings.getInstance().getString("srctl"));
        this.returnScreen = returnScreen;
        // Blocking call, so the form is built only after the country reply arrives.
        this.countries = MyProfileForm.getInstance().getCountries();

        buildForm();
    }

    private void buildForm() {
        nameField = new TextField(LocalizedStrings.getInstance().getString("usern"),
                LocalizedStrings.getInstance().getString("any"), 100, TextField.ANY);
        countryGroup = new ChoiceGroup(LocalizedStrings.getInstance().getString("cntry"),
                ChoiceGroup.POPUP,
                countries.labels, null);
        cityField = new TextField(LocalizedStrings.getInstance().getString("city"),
                LocalizedStrings.getInstance().getString("any"), 100, TextField.ANY);

        // At most two characters each; 0 and 99 are the defaults that mean no limit.
        ageFromField = new TextField(LocalizedStrings.getInstance().getString("agfro"), "0", 2, TextField.DECIMAL);
        ageToField = new TextField(LocalizedStrings.getInstance().getString("agto"), "99", 2, TextField.DECIMAL);

        genderGroup = new ChoiceGroup(
                LocalizedStrings.getInstance().getString("gndr"),
                ChoiceGroup.POPUP,
                ProfileEditForm.genderNames,
                null);
        // Index 2 is the default and means no gender filter.
        genderGroup.setSelectedIndex(2, true);

        append(nameField);
        append(countryGroup);
        append(cityField);
        append(ageFromField);
        append(ageToField);
        append(genderGroup);

        backCommand = new Command(LocalizedStrings.getInstance().getString("back"),
                Command.BACK, 1);
        searchCommand = new Command(LocalizedStrings.getInstance().getString("rfsch"), Command.OK, 1);
        addCommand(searchCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            MobilBoom.getInstance().show(returnScreen);
        } else if (c == searchCommand) {
            search();
        }
    }

    private void search() {
        // When run, the action re-shows this form.
        Action action = new Action() {
            public void run() {
                MobilBoom.getInstance().show(UserSearchForm.this);
            }
        };

        MobilBoom.getInstance().runAction(action);

        String nameKey = "";
        // The comparison ignores case, so the any word in any letter case also means no name
        // filter.
        if (!nameField.getString().equalsIgnoreCase(LocalizedStrings.getInstance().getString("any"))) {
            nameKey = nameField.getString();
        }
        String countryKey = "";
        // Index 0 sends no country filter; otherwise the id at that index is sent.
        if (countryGroup.getSelectedIndex() != 0) {
            countryKey = countries.ids[countryGroup.getSelectedIndex()];
        }
        String cityKey = "";
        if (!cityField.getString().equalsIgnoreCase(LocalizedStrings.getInstance().getString("any"))) {
            cityKey = cityField.getString();
        }
        String ageFromKey = "";
        if (!ageFromField.getString().equalsIgnoreCase("0")) {
            ageFromKey = ageFromField.getString();
        }
        String ageToKey = "";
        if (!ageToField.getString().equalsIgnoreCase("99")) {
            ageToKey = ageToField.getString();
        }
        // Example: index 0 sends Gender=0, index 1 sends Gender=1, and index 2 sends an empty
        // value.
        String genderKey = "";
        if (genderGroup.getSelectedIndex() != 2) {
            genderKey += genderGroup.getSelectedIndex();
        }

        // Name, country and city are URL-encoded; ages and gender go in as typed or as index
        // numbers. Example: name abc with all other fields at their defaults gives
        // Name=abc&Country=&City=&AgeFrom=&AgeTo=&Gender=&vimei= followed by the stored value.
        String url = "profiles/UsersSearch.ashx?Name=" + ServerRequests.urlEncode(nameKey)
                + "&Country=" + ServerRequests.urlEncode(countryKey)
                + "&City=" + ServerRequests.urlEncode(cityKey)
                + "&AgeFrom=" + ageFromKey
                + "&AgeTo=" + ageToKey
                + "&Gender=" + genderKey
                + "&vimei=" + SettingsManager.getInstance().getOutputDirectory();
        // This form becomes the results list's return screen.
        ChannelListForm userList = new ChannelListForm(url,
                this, LocalizedStrings.getInstance().getString("fsft"));
        userList.reload();
    }
}
