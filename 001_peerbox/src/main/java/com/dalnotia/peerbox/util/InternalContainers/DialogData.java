package com.dalnotia.peerbox.util.InternalContainers;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.ConfirmForm;
import com.dalnotia.peerbox.visual.QuestionForm;

import javax.microedition.lcdui.Displayable;

/**
 * Data model for binding dialog actions, texts nd options.
 */

public final class DialogData {

	private int kind;

	private String title;

	private String text;

	private String hint;

	private String[] options;

	private int selected;

	private int timeout;

	private boolean useAlert;
	/**
	 * useAlert starts false, so show opens a QuestionForm unless setUseAlert(true) is called.
	 */
	public DialogData(int kind) {
		this.kind = kind;
		this.useAlert = false; //check if you want to use default QuestionForm
	}

	

	public void setOptions(String[] options) {
		this.options = options;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	/**
	 * Dialog kind code
	 * @return kind
	 */
	public int getKind() {
		return kind;
	}
	
	/**
	 * Options
	 * @return options
	 */
	public String[] getOptions() {
		return options;
	}

	/**
	 * Dialog title
	 * @return title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Dialog text
	 * @return text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Dialog hint
	 * @return text
	 */
	public String getHint() {
		return hint;
	}

	/**
	 * Selected index
	 * @return selectedIndex
	 */
	public int getSelected() {
		return selected;
	}

	/**
	 * Dialog timeout
	 * @return timeout
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Displays option dialog
	 * @param ret display to return to
	 */
	public void show(final Displayable ret) {
		Displayable newScr;
		if (!useAlert) {
			newScr = new QuestionForm(this, ret);
		} else {
			// In alert mode the options are not used; either answer only returns to ret.
			newScr = new ConfirmForm(LocalizedStrings.getInstance().getString("alansw"), new BooleanCallback () {
				public void onToggled(boolean flag) {
					MobilBoom.getInstance().show(ret);
				}
			}, ret , false);
		}
		MobilBoom.getInstance().show(newScr);
	}

	public void setUseAlert(boolean b) {
		useAlert = b;
	}


}
