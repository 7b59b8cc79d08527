/*
 * Installer screen that shows a fixed HTML notice about updating an existing installation, plus a
 * button that opens the license window. next always returns true and activated does nothing, so
 * this screen never holds up navigation.
 */
package com.belmemex.installer.screens;

import com.install4j.api.Util;
import com.install4j.api.screens.AbstractInstallerScreen;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class UpdateInformationScreen extends AbstractInstallerScreen {

	private static final long serialVersionUID = 7305346416570580320L;

	/**
	 * Built once when the class loads. On Windows the underlined phrase is split into two
	 * underlined runs around a plain space; elsewhere it stays one run.
	 */
	private static final String TEXT =  "<html><br><b>Important When Updating</b>" +
            "<br>If you want to update an existing Belmemex Workplace installation, simply select the already existing Belmemex program and data folders on the following two pages.<br><br>Additionally, please make sure that previously installed Workplace applications are <u>not" +
            (Util.isWindows() ? "</u> <u>" : " ") + "running at this time</u>. Before continuing with this " + 
            "installation wizard, please exit all other Belmemex applications completely.</html>";
	
	JButton button = new JButton("Press Me...");
	
	public String getTitle() {
		return "Update Information";
	}
	public String getSubTitle() {
		return "Please read this carefully, if you are updating from a previous version.";
	}

	/**
	 * Both true, so the panel is stretched to fill the available space.
	 */
	public boolean isFillVertical() {
		return true;
	}

	public boolean isFillHorizontal() {
		return true;
	}

	public boolean next() {
		return true;
	}

	public void activated() {
	}

	public boolean showOnPrevious() {
		return true;
	}
	
	public JComponent createComponent() {
		
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		
		final JLabel theLabel = new JLabel(TEXT);
    	theLabel.setBackground(panel.getBackground());
    	theLabel.setFont(panel.getFont());
    	theLabel.setVerticalAlignment(SwingConstants.CENTER);
		theLabel.setHorizontalAlignment(SwingConstants.CENTER);
		
    	JPanel rightPanel = new JPanel();
    	rightPanel.setLayout(new BorderLayout());
    	rightPanel.add(theLabel, BorderLayout.PAGE_START);
    	
    	panel.add(rightPanel, BorderLayout.PAGE_START);
		
		// Opens the license agreement window
		button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
            	// Each press opens a separate license window, which is visible as soon as it is
            	// created.
            	new MyLicenseScreen();
  
            }
        });
		// Added without a constraint, so BorderLayout puts the button in the center region below
		// the label.
		panel.add(button);
		return panel;
	
	}
}
