/*
 * Keyword search screen kept as one shared instance. It holds the keyword field, a label and a
 * line naming the selected refinement mode; the search command passes the trimmed keyword and the
 * mode index to SearchManager, with this form set as its return screen. The category chooser is
 * built once and reused, and setSelectedIndex updates the mode line. previousScreen is fixed when
 * the instance is first made, so later getInstance arguments are ignored until resetInstance is
 * called.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.net.SearchManager;
import com.dalnotia.peerbox.protocol.XmlParser;
import com.dalnotia.peerbox.util.LocalizedStrings;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Search entry form: keyword field, search-category refinement,
 * the category chooser entry point, and a load-XML helper.
 */
public final class SearchForm extends Form implements CommandListener {

    private TextField searchField;

    private Command searchCommand;
    private Command backCommand;
    private Command chooseCommand;
    private Command loadCommand;

    private Displayable previousScreen;

    /**
     * Shared instance created by getInstance.
     */
    private static SearchForm instance;

    /** The currently-selected refinement mode (index into refineLabels). */
    private int selectedIndex = 0;

    /**
     * Built lazily by getCategoryForm with this form as its parent.
     */
    private ChannelChooser categoryForm;

    /** Display labels for each refinement mode. */
    private final String[] refineLabels = {
        LocalizedStrings.getInstance().getString("rfv"),
        LocalizedStrings.getInstance().getString("rftr"),
        LocalizedStrings.getInstance().getString("rfp"),
        LocalizedStrings.getInstance().getString("rfrn")
    };

    private SearchForm(Displayable previousScreen) {
        super(LocalizedStrings.getInstance().getString("rfttl"));
        this.previousScreen = previousScreen;
        buildUi();
        setCommandListener(this);
    }

    public static SearchForm getInstance(Displayable previousScreen) {
        // The argument is used only when the instance is created.
        if (instance == null) {
            instance = new SearchForm(previousScreen);
        }
        return instance;
    }

    /** Invalidate the singleton so the next call re-creates the form. */
    public static void resetInstance() {
        instance = null;
    }

    private void buildUi() {
        searchField = new TextField(LocalizedStrings.getInstance().getString("srck"), "", 100, TextField.ANY);
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
        searchCommand = new Command(LocalizedStrings.getInstance().getString("mssch"), Command.SCREEN, 1);
        chooseCommand = new Command(LocalizedStrings.getInstance().getString("slctcm"), Command.SCREEN, 1);

        append(searchField);
        addCommand(searchCommand);
        addCommand(backCommand);
        addCommand(chooseCommand);
        addCommand(MobilBoom.getInstance().getHelpCommand());

        // Append order matters: the keyword field is item 0, this label item 1 and the mode line
        // item 2, which refreshLabel replaces.
        append(LocalizedStrings.getInstance().getString("slcat") + "\n");
        append(new StringItem(refineLabels[selectedIndex], ""));
    }

    public final void commandAction(Command c, Displayable scr) {
        if (c == backCommand) {
            MobilBoom.getInstance().show(previousScreen);
        } else if (c == chooseCommand) {
            MobilBoom.getInstance().show(getCategoryForm());
        } else if (c == searchCommand) {
            performSearch();
        } else if (c == MobilBoom.getInstance().getHelpCommand()) {
            MobilBoom.getInstance().showHelp(LocalizedStrings.getInstance().getString("srhhp"), this);
        } else if (c == loadCommand) {
            loadSearchXml();
        }
    }

    /**
     * i must be 0 to 3, the size of refineLabels, or the label lookup throws.
     */
    public final void setSelectedIndex(int i) {
        selectedIndex = i;
        refreshLabel();
    }

    private void refreshLabel() {
        set(2, new StringItem(refineLabels[selectedIndex], ""));
    }

    private void performSearch() {
        // Empty queries are ignored.
        if (searchField.getString() != null && !searchField.getString().equals("")) {
            // Set before searching so SearchManager can return to this form.
            SearchManager.getInstance().setReturnScreen(this);
            // The mode index is passed on unchanged.
            SearchManager.getInstance().search(searchField.getString().trim(), selectedIndex);
        }
    }

    private ChannelChooser getCategoryForm() {
        if (categoryForm == null) {
            categoryForm = new ChannelChooser(this);
        }
        return categoryForm;
    }

    /**
     * Parses search.xml from the memory card; errors are printed and ignored.
     */
    private static void loadSearchXml() {
        FileConnection fc;
        DataInputStream clientInputStream;

        try {
            // Reads a fixed memory-card path; the parsed result stays inside XmlParser and nothing
            // is returned.
            fc = (FileConnection) Connector.open("file:///e:/Boom/search.xml");
            clientInputStream = fc.openDataInputStream();
            XmlParser.parse(clientInputStream);
            clientInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
