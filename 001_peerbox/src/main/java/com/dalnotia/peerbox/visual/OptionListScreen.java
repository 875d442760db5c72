/*
 * Implicit list of six localized category entries used to pick the search category. Choosing an
 * entry delivers saveCommand. That passes the entry's index to the shared SearchForm and returns
 * to it. The last two entries are refused with an info alert, and the category is left unchanged.
 * Back returns to the SearchForm without changing anything.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.LocalizedStrings;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Screen for choosing the category used by the search form.
 */
public final class OptionListScreen extends List implements CommandListener {
        
    private Command saveCommand;
    private Command backCommand;  
    
    public OptionListScreen() {
        // IMPLICIT makes choosing an entry fire the list's select command, which is replaced
        // below.
        super(LocalizedStrings.getInstance().getString("rfch"), List.IMPLICIT);
        append(LocalizedStrings.getInstance().getString("rftr"), null);
        append(LocalizedStrings.getInstance().getString("rfv"), null);
        append(LocalizedStrings.getInstance().getString("rfp"), null);
        append(LocalizedStrings.getInstance().getString("rfrn"), null);
        append(LocalizedStrings.getInstance().getString("rfg"), null);
        append(LocalizedStrings.getInstance().getString("rfa"), null);
        saveCommand = new Command(LocalizedStrings.getInstance().getString("save"), Command.OK, 1);
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK,   1);
        addCommand(backCommand);
        // Replaces the default select command, so choosing an entry reaches commandAction as
        // saveCommand.
        setSelectCommand(saveCommand);      
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            // Only indices 0 to 3 are accepted. For example, index 4 (the fifth entry) shows the
            // alert and never reaches setCategory.
            if (getSelectedIndex() > 3) {
                Alert a = new Alert("", LocalizedStrings.getInstance().getString("frfw1"), null, 
                        AlertType.INFO);
                MobilBoom.getInstance().show(a);
                return;
            }
            SearchForm sf = SearchForm.getInstance();
            // The list index is passed unchanged as the category, so the order of the appends
            // above defines the mapping.
            sf.setCategory(getSelectedIndex());
            MobilBoom.getInstance().show(SearchForm.getInstance());
            return;
        }
        if (c == backCommand) {
            MobilBoom.getInstance().show(SearchForm.getInstance());
            return;
        }
    }

    /**
     * Selects the given entry, for example to reflect the current category. An index outside 0..5
     * makes List throw IndexOutOfBoundsException.
     */
    public void setSelection(int idx) {
        setSelectedIndex(idx, true);
    }
     
    
}
