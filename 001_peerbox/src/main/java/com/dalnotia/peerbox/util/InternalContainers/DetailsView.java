package com.dalnotia.peerbox.util.InternalContainers;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * Common interface to make different alert style details screens share the
 * same base
 */
public interface DetailsView {
	void removeCommand(Command command);

	void addCommand(Command command);

	void addCommands(Command[] commands);

	void setItems(Object[] objects);

	void setCommandListener(CommandListener listener);

	void setTitle(String title);

	void setSubtitle(String subtitle);

	/**
	 * The command used as the default action of the screen.
	 */
	void setDefaultCommand(Command checkComment);

	void clearItems();

	int getItemCount();

	int getSelectedIndex();

	void setBackCommand(Command back);

	void repaint();
}
