package com.dalnotia.peerbox.visual.UserProfile;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.util.InternalContainers.KeyValueLists;
import com.dalnotia.peerbox.util.InternalContainers.LabelIdLists;
import com.dalnotia.peerbox.util.InternalContainers.ProfileInfo;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.Channels.ChannelListScreen;
import com.dalnotia.peerbox.visual.ConfirmForm;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * This form shows the user information and allows the user to edit it.
 */
public final class ProfileEditForm extends Form implements CommandListener {
    /**
     * Gender selection.
     */
    private ChoiceGroup genderGroup;

    /**
     * Marital status selection.
     */
    private ChoiceGroup maritalGroup;

    /**
     * Interest selection.
     */
    private ChoiceGroup interestsGroup;

    /**
     * Country selection.
     */
    private ChoiceGroup countryGroup;
    
    /**
     * lists country names
     */
    private LabelIdLists countriesTable;

    /**
     * lists interest names
     */
    private KeyValueLists interestsTable;
    
    /**
     * Contains text item.
     */
    private TextField ageField;

    /**
     * City field.
     */

    private TextField cityField;

    /**
     * About-Me field.
     */
    private TextField aboutField;
    /**
     * Contains the selected user profile.
     */
    private ProfileInfo profile;

    /**
     * Names of genders available in the program.
     */
    public static final String[] genderNames;

    static {
        // These names are resolved once, when the class loads. A language change afterwards does
        // not update them.
        genderNames = new String[]{
            LocalizedStrings.getInstance().getString("male"), LocalizedStrings.getInstance().getString("feml"), LocalizedStrings.getInstance().getString("nentr")
        };
    }

    /** 
     * Marital status names.
     */
    public static final String[] maritalNames;

    static {
        maritalNames = new String[]{
            LocalizedStrings.getInstance().getString("sngl"), 
            LocalizedStrings.getInstance().getString("mrrid"), 
            LocalizedStrings.getInstance().getString("nentr")
        };
    }

    /**
     * Return command to return to previous screen.
     */
    private Command backCommand;

    /**
     * save command to commit saving profile info to server.
     */
    private Command saveCommand;

    /**
     * save command to save user-defined image.
     */
    private Command photoCommand;

    /**
     * Keeps previous screen, to return to it.
     */
    private Displayable parent;

    /**
     * Index of the profile's country in the country table.
     */
    private int countryIndex = 0;

    /**
     * Constructor, creates and displays instance of this form.
     * @param selectedInfo Current information of current selected user.
     * @param parent parent screen, to return to.
     */
    public ProfileEditForm(ProfileInfo selectedInfo, Displayable parent) {
        super(LocalizedStrings.getInstance().getString("edprf"));
        profile = selectedInfo;
        this.parent = parent;

        // navigation commands.
        backCommand = new Command(
            LocalizedStrings.getInstance().getString("back"),
            Command.BACK,
            1
            );
        saveCommand = new Command(
            LocalizedStrings.getInstance().getString("sbmt"),
            Command.OK,
            1
            );
        photoCommand = new Command(
            LocalizedStrings.getInstance().getString("stavt"),
            Command.OK,
            2
            );
        addCommand(saveCommand);
        addCommand(backCommand);
        addCommand(photoCommand);
   

        // load country and interest tables
        countriesTable = MyProfileForm.getInstance().getCountries();
        interestsTable = MyProfileForm.getInstance().getInterests();

        // find selected country
        int i = 0;
        // The headline is matched against the country ids without regard to case. If there is
        // no match, countryIndex stays 0. A null headline throws here.
        for (; i < countriesTable.ids.length; i++)
            if (profile.getHeadline().equalsIgnoreCase(countriesTable.ids[i]))
                break;
        if (i != countriesTable.ids.length)
            countryIndex = i;


        setCommandListener(this);
        buildFields();
    }

    /**
     * Creates form items (input, text fields) All user info are shown in fields
     * so that user can edit them.
     */
    private void buildFields() {
        int genderInd = 0;
        genderGroup = new ChoiceGroup(
            LocalizedStrings.getInstance().getString("gndr"), Choice.POPUP,
            genderNames, null);

        // The profile status is used as the gender index. It must be between 0 and 2, or
        // setSelectedIndex throws IndexOutOfBoundsException.
        genderInd = profile
            .getStatus();
        genderGroup.setSelectedIndex(genderInd, true);

        countryGroup = new ChoiceGroup(
            LocalizedStrings.getInstance().getString("cntry"), Choice.POPUP,
            countriesTable.labels, null);
        countryGroup.setSelectedIndex(countryIndex, true);


        maritalGroup = new ChoiceGroup(
            LocalizedStrings.getInstance().getString("mrtst"), Choice.POPUP,
            maritalNames, null);
        // The profile's age getter is used as the marital index, and saveProfile writes this index
        // back through setAge.
        maritalGroup.setSelectedIndex(profile.getAge(), true);

        // age field.
        int age = profile.getLevel();
        // A level of -1 means the age is unset. It is shown as 0 here, and saveProfile turns 0
        // back into -1.
        if (age == -1) {
            age = 0;
        }

        // The field holds at most 2 decimal digits, so saved ages range from 0 to 99.
        ageField = new TextField(LocalizedStrings.getInstance().getString("age"), ""
            + age, 2,
            TextField.DECIMAL);
        // city field.
        String city = profile.getCity();
        cityField = new TextField(LocalizedStrings.getInstance().getString("city"),
            city, (city != null && city.length() > 15) ? city.length() : 15, TextField.ANY);

        // info field.
        aboutField = new TextField(
            LocalizedStrings.getInstance().getString("about"
            ), profile.getCountry(), 255, TextField.ANY);

        interestsGroup = new ChoiceGroup(
            LocalizedStrings.getInstance().getString("intrs"), Choice.POPUP,
            interestsTable.values, null);
        // the profile's interest, when it has one, is selected
        for (int i = 0; i < interestsTable.keys.length; i++)
            if (interestsTable.keys[i].equals(profile.getInterestCodes()))
                interestsGroup.setSelectedIndex(i, true);

        appendItems();
        // The form shows itself at the end of construction, so creating it is enough to display
        // it.
        MobilBoom.getInstance().show(this);
    }

    /**
     * Called by the system to notify the CommandListener that the user
     * has invoked a Command on a Displayable.
     * @param c the Command that was invoked.
     * @param d the Displayable on which the Command was invoked.
     */
    public final void commandAction(final Command c, final Displayable d) {
        // go back
        if (c == backCommand) {
            MobilBoom.getInstance().show(parent);
        } else if (c == saveCommand) {
            saveProfile();
        } // save photo.
        else if (c == photoCommand) {
            ChannelListScreen.getInstance().openContent(true, this);
        }
    }

    /**
     * gets gender name with the specified index.
     * @param index index of gender.
     * @return gender if found, null otherwise.
     */
    public static String getGenderName(final int index) {
        if ((index >= 0) && (index < genderNames.length)) {
            return genderNames[index];
        }
        return null;
    }

    /**
     * gets marital status name with the specified index.
     * @param index of marital status.
     * @return marital status name.
     */
    public static String getMaritalName(final int index) {
        if ((index >= 0) && (index < maritalNames.length)) {
            return maritalNames[index];
        }
        return null;
    }

    /**
     * Appends items (I.E., text fields input fields) displays and shows them in
     * this form. This will be called after loading user information and
     * creating instances of TextField and ChoiceGroup instances.
     */
    private void appendItems() {
        // A missing avatar is replaced only for display, and the profile itself is not changed.
        Image avatar = profile.getAvatar();
        if (avatar == null) {
            avatar = ImageCache.getInstance().
                loadImage("/catalog_image.png");
        }
        // view item
        append(avatar);
        // text votes item
        append(
            LocalizedStrings.getInstance().getString("votes") + profile.getFriendCount()
            );
        // text view item
        append(
            LocalizedStrings.getInstance().getString("views") +
            profile.getPostCount()
            );

        
        // gender field.
        append(genderGroup);

        // age field.
        append(ageField);

        // country field.
        append(countryGroup);
        // city field.
        append(cityField);

        // marital status field.
        append(maritalGroup);

        // info field.
        append(aboutField);
        
        // interests field
        append(interestsGroup);
    }

    /**
     * Submits user new information to server.
     */
    private void saveProfile() {

        // gather user inputs and set to the profile instance
        profile.setStatus(genderGroup.getSelectedIndex());
        // user age.
        profile.setLevel(Integer.parseInt(ageField.getString()));
        // The number 0 is stored as -1 to mark the age as unset, matching the display rule in
        // buildFields.
        if (profile.getLevel() == 0) {
            profile.setLevel(-1);
        }
        // The interests text is taken from the country choice: index 0 gives the not-entered
        // string, and other indexes give the shown country name.
        String interests = (countryGroup.getSelectedIndex() == 0) ? 
                    LocalizedStrings.getInstance().getString("nentr"): 
                    countryGroup.getString(countryGroup.getSelectedIndex());
        profile.setInterests(interests);
        // Index 0 is saved as an empty headline, so the constructor lookup finds no match and
        // leaves index 0 selected.
        profile.setHeadline(countryGroup.getSelectedIndex() !=0 ? 
            countriesTable.ids[countryGroup.getSelectedIndex()] : "");
        // user country city.
        profile.setCity(cityField.getString());
        // marital status.
        profile.setAge(maritalGroup.getSelectedIndex());
        // user about_me info.
        profile.setCountry(aboutField.getString());
        // interest value
        profile.setInterestCodes(interestsTable.keys[interestsGroup.getSelectedIndex()]);

        // update profile view
        profile.refreshView(true);

        // action that returns to this form
        MobilBoom.getInstance().runAction(new Action() {
            // This action returns to this form, keeping the user's edits on screen.
            public void run() {
        MobilBoom.getInstance().show(ProfileEditForm.this);
            }
        });
        // send data to the server.
        ServerRequests.updateUserProfile(

            new ByteCallback() {

                public void onData(byte[] rawAnswer) {

                    // parse answer.
                    Object parsedAnswer = PacketParser.decode(rawAnswer);
                    String resultText;
                    ErrorResponse error = null;
                    if (parsedAnswer == null) {
                        resultText = "Critical error in UpdateProfile !";
                    } else {
                        error = (ErrorResponse) parsedAnswer;
                        resultText = "Message received : " + error.getMessage();
                    }

                    // write result to debug log.
                    DebugLog.log(resultText);
                    // show result.
                    showResult(error);
                }
            }, profile,
            countriesTable.ids[countryGroup.getSelectedIndex()]);
    }

    
    /**
     * Shows result of operation to user. Called after parsing result from
     * server.
     * @param error contains result of operation sent from the server.
     */
    private void showResult(final ErrorResponse error) {
        String resultText = null;

        if (error == null) {
            // A missing or unparsable reply gets fixed English text. A nonzero code shows the
            // server message without translation.
            resultText = "Unknow error is occured !";
        } else if (error.getCode() == 0) {
            resultText =
                LocalizedStrings.getInstance().getString("prfup");
        } else {
            resultText = error.getMessage();
        }

        ConfirmForm confirmBox = new ConfirmForm(resultText,
                new BooleanCallback() {

                    public void onToggled(boolean agreed) {
                        MobilBoom.getInstance().show(parent);
                    }
                },
                parent, false);

        MobilBoom.getInstance().show(confirmBox);
    }
}
