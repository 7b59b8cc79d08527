package com.belmemex.installer.screens;

import com.belmemex.installer.util.InstallerConstantsHelper;

import javax.swing.JTextField;

/**
 * A {@link JTextField} with a fixed column width, used by the installer screens.
 */
public class CustomTextField extends JTextField{
	static final long serialVersionUID = -1L;

	/**
	 * @return fixed column width of the field
	 */
	protected int getColumnWidth() {
		// Every CustomTextField reports the same column width, taken from
		// InstallerConstantsHelper.TEXT_FIELD_LENGTH.
		return InstallerConstantsHelper.TEXT_FIELD_LENGTH;
	}
}
