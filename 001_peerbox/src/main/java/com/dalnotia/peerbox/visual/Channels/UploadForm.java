/*
 * Collects a title, tags and a category for an upload and reports the user's choice to a
 * VideoUploader through confirmSelection: true after a non-empty title, false on back. The
 * category is picked in a list form built on first use, whose confirm command is handled here and
 * then written into the label at item index 2. The caller reads the entered values back through
 * getTitle, getTag and getCategoryId, and can clear them with reset.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.InternalContainers.ListEntry;
import com.dalnotia.peerbox.visual.BaseForm;
import com.dalnotia.peerbox.visual.ConfirmForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class UploadForm extends Form implements CommandListener {

    private TextField titleField;
    private TextField tagField;
    /**
     * Read from the channel list screen when the form is created; the constructor and the label
     * code index into it, so it must hold at least one entry.
     */
    public ListEntry[] categories = ChannelListScreen.getInstance().getCategories();
    /**
     * Position in categories, not the category id; getCategoryId maps it to the entry's own index.
     */
    private int selectedCategory;
    private Command nextCommand;
    private Command backCommand;
    private VideoUploader callback;
    private Command selectCategoryCommand;
    private Command confirmCommand;
    private BaseForm categoryList;

    public UploadForm(final VideoUploader callback) {
        super(LocalizedStrings.getInstance().getString("videt"));
        this.callback = callback;

        titleField = new TextField(LocalizedStrings.getInstance().getString("uptit"), "", 100, 0);
        tagField = new TextField(LocalizedStrings.getInstance().getString("uptag"), "", 100, 0);

        // The last entry marked selected wins; with none marked, the choice stays at position 0.
        for (int i = 0; i < categories.length; i++) {
            if (categories[i].isSelected()) {
                this.selectedCategory = i;
            }
        }

        append(titleField);
        append(tagField);
        // Appended third, at item index 2, which updateCategoryLabel replaces in place.
        append(new StringItem("", LocalizedStrings.getInstance().getString("slcat") + ": " + categories[selectedCategory].getLabel()));
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
        nextCommand = new Command(LocalizedStrings.getInstance().getString("next"), Command.OK, 1);
        selectCategoryCommand = new Command(LocalizedStrings.getInstance().getString("slctcm"), Command.OK, 1);
        confirmCommand = new Command(LocalizedStrings.getInstance().getString("concmd"), Command.OK, 1);

        this.addCommand(nextCommand);
        this.addCommand(backCommand);
        this.addCommand(selectCategoryCommand);
        this.addCommand(MobilBoom.getInstance().getHelpCommand());
        this.setCommandListener(this);
    }

    public void commandAction(final Command command, final Displayable display) {
        if (command == nextCommand) {
            validateAndNext();
        } else if (command == backCommand) {
            this.callback.confirmSelection(false);
        } else if (command == selectCategoryCommand) {
            showCategoryList();
        } else if (command == confirmCommand) {
            // confirmCommand is added only to the category list, so this branch reads that list's
            // highlighted position.
            selectedCategory = categoryList.getSelectedIndex();
            updateCategoryLabel();
            MobilBoom.getInstance().show(this);

        } else if (command == MobilBoom.getInstance().getHelpCommand()) {
            MobilBoom.getInstance().showHelp(LocalizedStrings.getInstance().getString("uplhp"), this);
        }
    }

    /**
     * Returns the text typed in the title field, not the form's heading.
     */
    public String getTitle() {

        return titleField.getString();
    }

    public String getTag() {
        return tagField.getString();
    }

    public int getCategoryId() {
        return categories[selectedCategory].getIndex();
    }

    private void validateAndNext() {
        // A null or empty title shows an error dialog, and the callback is not told.
        if (titleField.getString() == null || titleField.getString().equals("")) {
            showError(LocalizedStrings.getInstance().getString("flltt"));
        } else {
            callback.confirmSelection(true);
        }
    }

    private void showError(final String message) {

        // Either answer returns to this form so the user can fill in the title.
        ConfirmForm confirmRemoveForm = new ConfirmForm(message, new BooleanCallback() {

            public void onToggled(boolean confirm) {
                MobilBoom.getInstance().show(UploadForm.this);
            }
        }, this, false);

        MobilBoom.getInstance().show(confirmRemoveForm);
    }

    public void reset() {
        titleField.setString("");
        tagField.setString("");
        // Goes back to position 0 rather than to the entry marked selected at construction.
        selectedCategory = 0;
        updateCategoryLabel();
    }

    private void updateCategoryLabel() {
        this.set(2, new StringItem("", LocalizedStrings.getInstance().getString("slcat") + ": " + categories[selectedCategory].getLabel()));
    }

    private void showCategoryList() {
        // Built once and kept; on the first build the marked entry is highlighted, and the confirm
        // command is also set as the default command.
        if (categoryList == null) {
            categoryList = new BaseForm(LocalizedStrings.getInstance().getString("slctcm"), true);
            for (int i = 0; i < categories.length; i++) {
                categoryList.addItem(categories[i].getLabel(), null, null);
                if (categories[i].isSelected()) {
                    categoryList.setSelectedIndex(i);
                }
            }
            categoryList.addCommand(confirmCommand);
            categoryList.setDefaultCommand(confirmCommand);
            categoryList.setCommandListener(this);
        }
        MobilBoom.getInstance().show(this.categoryList);
    }

}
