/*
 * Stand-alone window that shows the license agreement, read from the classpath resource
 * LicenseAgreement.txt, in a read-only, word-wrapped, scrolling text area. The text area sits
 * under a title bar with an icon, and a Close button shuts the window. The constructor fixes the
 * frame at 500 by 390, builds the content with createComponent and shows it at once, so creating
 * an instance is all it takes to display the license. loadImage and loadLicenseFromFile read
 * classpath resources. The title, subtitle and fill getters return constants.
 */
package com.belmemex.installer.screens;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class MyLicenseScreen extends JFrame {
    
	
	private static final long serialVersionUID = 100955068274047106L;
	/**
	 * HTML so that the JLabel wraps the sentence inside its fixed 450 by 30 size.
	 */
	String TEXT = "<html>Please read the following License Agreement. You must accept the terms of this agreement before continuing with the installation.</html>";
	JTextArea licenseText = new JTextArea();
	ButtonGroup radio = new ButtonGroup();
	/**
	 * Base sizes: the title panel gets half the width (200) and the button row the full width
	 * (400).
	 */
	int theWidth = 400;
	int theHeight = 300;
	
	private Image loadImage(String name) {
		// On an IOException the image falls back to the empty image of a new ImageIcon instead of
		// failing.
		InputStream is = getClass().getClassLoader().getResourceAsStream(name);

		try {
			BufferedImage image = ImageIO.read(is);
			is.close();
			return image;
		} catch (IOException e) {}

		return new ImageIcon().getImage();
		}	
    
    public MyLicenseScreen() {
    	
        setMinimumSize(new Dimension(500,390));
        setMaximumSize(new Dimension(500,390));
        setPreferredSize(new Dimension(500,390));
        setSize(500, 390);
        setResizable(false);
        add(createComponent());
        setIconImage(loadImage("belmemex-16-new.png"));
        setLocation(200,150);
        setVisible(true);
        
    }
    
    public JComponent createComponent() {
    	JComponent mainPane = new JPanel();
    	mainPane.setLayout(new BoxLayout(mainPane, BoxLayout.Y_AXIS));
    	
    	
    	
    	JLabel titleLabel = new JLabel("<html><b>License Agreement</b></html>");
    	titleLabel.setPreferredSize(new Dimension(150,40));
    	titleLabel.setMaximumSize(new Dimension(150,40));
    	titleLabel.setMinimumSize(new Dimension(150,40));
    	
    	JPanel titlePanel = new JPanel();
    	titlePanel.setBackground(Color.WHITE);
    	titlePanel.setPreferredSize(new Dimension(theWidth/2,50));
    	titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.LINE_AXIS));
    	titlePanel.add(Box.createRigidArea(new Dimension(25,0)));
    	titlePanel.add(titleLabel);
    	titlePanel.add(Box.createHorizontalGlue());
    	// icon
    	JLabel iconLabel = new JLabel("", new ImageIcon( loadImage("belmemex_40.png")), SwingConstants.LEFT);
    	iconLabel.setPreferredSize(new Dimension(50,50));
    	iconLabel.setMaximumSize(new Dimension(50,50));
    	iconLabel.setMinimumSize(new Dimension(50,50));
    	titlePanel.add(iconLabel);
    	
    	JButton closeButton = new JButton("Close");
    	
    	JPanel buttonPane = new JPanel();
    	
    	buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.LINE_AXIS));
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.setMinimumSize(new Dimension(theWidth,40));
    	buttonPane.setPreferredSize(new Dimension(theWidth,40));
    	buttonPane.add(closeButton);
    	buttonPane.add(Box.createRigidArea(new Dimension(25,0)));
    	
    	
        // Captured so the anonymous listener can hide and dispose this frame; once disposed, a new
        // instance is needed to show the license again.
        final JFrame dialog = this;
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
            	dialog.setVisible(false);
  				dialog.dispose();
            }
        });
    	
    	JComponent pan = new JPanel();
    	pan.setLayout(new BoxLayout(pan, BoxLayout.Y_AXIS));
    	
    	licenseText.setMinimumSize(new Dimension(380,200));
    	
    	// Loaded through the class loader, so the text must be packaged on the classpath.
    	InputStream is = getClass().getClassLoader().getResourceAsStream("LicenseAgreement.txt");
    	licenseText.setText(loadLicenseFromFile(is));
    	
    	licenseText.setFont(pan.getFont());
    	licenseText.setEditable(false);
    	licenseText.setLineWrap(true);
    	licenseText.setWrapStyleWord(true);
    	licenseText.setTabSize(2);
    	    	
    	JLabel theLabel = new JLabel(TEXT);
    	theLabel.setBackground(pan.getBackground());
    	theLabel.setFont(pan.getFont());
    	theLabel.setVerticalAlignment(SwingConstants.CENTER);
		theLabel.setHorizontalAlignment(SwingConstants.CENTER);
		theLabel.setMinimumSize(new Dimension(450,30));
		theLabel.setMaximumSize(new Dimension(450,30));
		theLabel.setPreferredSize(new Dimension(450,30));
		
		JPanel licensePane = new JPanel();
    	licensePane.setLayout(new BoxLayout(licensePane, BoxLayout.LINE_AXIS));
		licensePane.add(Box.createRigidArea(new Dimension(25,0)));
		licensePane.add(theLabel);
		licensePane.add(Box.createHorizontalGlue());
		
		JScrollPane areaScrollPane = new JScrollPane(licenseText);
		// The vertical bar is always shown and the horizontal bar never, so long lines rely on the
		// word wrapping set above.
		areaScrollPane.setVerticalScrollBarPolicy(
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		areaScrollPane.setHorizontalScrollBarPolicy(
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		areaScrollPane.setMaximumSize(new Dimension(450,210));
		areaScrollPane.setMinimumSize(new Dimension(450,210));
		areaScrollPane.setPreferredSize(new Dimension(450,210));
		
    	
    	pan.add(Box.createVerticalStrut(10));
    	pan.add(licensePane);
    	pan.add(Box.createVerticalStrut(10));
    	pan.add(areaScrollPane);
    	pan.add(Box.createVerticalStrut(10));
    	pan.setAlignmentX(JComponent.CENTER_ALIGNMENT);
    	
    	mainPane.add(titlePanel);
    	mainPane.add(new JSeparator(SwingConstants.HORIZONTAL));
    	mainPane.add(pan);
    	mainPane.add(new JSeparator(SwingConstants.HORIZONTAL));
    	mainPane.add(buttonPane);
    	mainPane.add(Box.createVerticalStrut(5));
    	// Set after the text is loaded so that the scroll pane opens at the top rather than at the
    	// end of the text.
    	licenseText.setCaretPosition(0);
    	return mainPane;
    }
    
    public String getSubTitle() {
		return "Please read the following important information before continuing.";
	}
	public String getTitle() {
		return "License Agreement";
	}
	
	public boolean isFillHorizontal() {
		return false;
	}
	
	public boolean isFillVertical() {
		return false;
	}
    
    private String loadLicenseFromFile(InputStream is) 
    {
	    
    	// Each line gets the platform line separator appended, the last line included. An
    	// IOException is printed and whatever was read before it is returned, so the result is
    	// never null.
    	String lic = "";
    	try {
	    	InputStreamReader isr =  new InputStreamReader(is);
	    	BufferedReader br = new BufferedReader(isr);
			String tmp;  
			while ( null != (tmp =br.readLine()) ) {  
				lic += tmp;
				lic += System.getProperty("line.separator");
			} 
			br.close();
    	}catch(IOException e){
    		e.printStackTrace();
    	}
		return lic;
	}
    

    /**
     * Shows the license window outside the installer.
     */
    public static void main(String[] args) {
        new MyLicenseScreen();
    }
}
