/*
 * Installer screen that lets the user choose an application directory and a data (workspace)
 * directory, checks that each can be created or written to, and then hands both to the install4j
 * context. createComponent builds the form and fills it with the default directories. When the
 * application registry already lists this application, createComponent uses that install's folder
 * instead, along with the data folder read from its properties file. The browse buttons change the
 * fields through actionPerformed. next checks the text, sets the context's installation directory
 * and its freshInstall and workspaceDirectory variables, and records whether a version is already
 * installed there. The locations are static, so the static helpers and later callers such as
 * getPreferencesLanguage see the same values.
 */
package com.belmemex.installer.screens;

import com.belmemex.installer.util.InstallerConstantsHelper;
import com.belmemex.installer.util.SystemHelper;
import com.belmemex.upgrade.data.SaveData;
import com.belmemex.upgrade.db.DbUpgrader;
import com.install4j.api.ApplicationRegistry;
import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.AbstractInstallerScreen;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.event.ChangeListener;

public class DirectorySelectionScreen extends AbstractInstallerScreen implements ActionListener {
	
	private static final String SETUP_TITLE = "Setup";
	private static final String BROWSE_BUTTON = "Browse...";
	/**
	 * Warning shown by next when the chosen application folder can be neither created nor written
	 * to.
	 */
	public static final String APPLICATION_CHOOSEN_LOCATION = "You don't have write permissions for the chosen application directory.\nPlease ask your system administrator to install Workplace for you, or select a different location.";
	/**
	 * Warning shown by next when the chosen data folder can be neither created nor written to.
	 */
	public static final String DATA_CHOOSEN_LOCATION = "You don't have write permissions for the chosen data directory.\nPlease ask your system administrator to install Workplace for you, or select a different location.";
	
	static final long serialVersionUID = -1L;
	private JLabel labelLocation;
	private JLabel labelInstall;
	private CustomTextField textFieldLocation;
	private CustomTextField installationLocation;
	private JButton dataBrowseButton;
	private JButton appBrowseButton;
	private JTextArea infoText;
	
	/**
	 * Set to true only after next has passed both folder checks; read through isCustomLocation.
	 */
	private static boolean mCustomLocation = false;
	
	private Set<ChangeListener> listeners;

	/**
	 * Static, so the last value written by createComponent, the registry lookup or next is kept
	 * across screen instances; also the start folder of the application browse dialog.
	 */
	private static String applicationLocation = "";
	/**
	 * Static data path, written by createComponent, changeDataDirectory, next and
	 * getPreferencesLanguage, and used as the start folder of the data browse dialog.
	 */
	private static String workspaceLocation = "";
	
	// boolean to see if install or update
	public static boolean isUpdate = false;
	
	public void addChangeListener(ChangeListener changeListener) {
		listeners.add(changeListener);
	}

	public void removeChangeListener(ChangeListener changeListener) {
		listeners.remove(changeListener);
	}
	// Action listener for the button events
	public void actionPerformed(ActionEvent e) {
		// Both branches open a directory-only chooser on a new frame. The data branch only fills
		// its own field. The application branch also moves the context's installation directory
		// and calls activated, which may replace the data field with the data folder of an install
		// found there.
		Object eventSource = e.getSource();
		if(eventSource == dataBrowseButton) {
			JFrame dirFrame = new JFrame();
	        JFileChooser dirChooser = new JFileChooser();

	        dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); //set to specifies that only directories may be selected.

	        dirChooser.setCurrentDirectory(new File(workspaceLocation)); //set the location of the dialog
	        
	        //show a submit/cancel dialog
	        int answer = dirChooser.showOpenDialog(dirFrame);
	        // Cancelling or closing the dialog leaves the field as it was.
	        if (answer == JFileChooser.APPROVE_OPTION && dirChooser.getSelectedFile() != null ){ //if the user selected a dir
	        	this.textFieldLocation.setText(dirChooser.getSelectedFile().getAbsolutePath());//change the text field to the dir name
	            
	        }
		}
		if(eventSource == appBrowseButton) {
			JFrame dirFrame = new JFrame();
	        JFileChooser dirChooser = new JFileChooser();

	        dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); //set to specifies that only directories may be selected.

	        dirChooser.setCurrentDirectory(new File(applicationLocation)); //set the location of the dialog
	        
	        //show a submit/cancel dialog
	        int answer = dirChooser.showOpenDialog(dirFrame);
	        if (answer == JFileChooser.APPROVE_OPTION && dirChooser.getSelectedFile() != null ){ //if the user selected a dir
	        	this.installationLocation.setText(dirChooser.getSelectedFile().getAbsolutePath());//change the text field to the dir name
	        	// Must come before activated, because activated derives the data directory from
	        	// the context's installation directory rather than from the text field.
	        	this.getInstallerContext().setInstallationDirectory(dirChooser.getSelectedFile());
	        	activated();
	        }
		}
	}

	public JComponent createComponent() {
		// Preferred text field width: 250 on Windows, 200 on other systems.
		int fieldWidth = 250;
        if(!SystemHelper.isWin())
        	fieldWidth = 200;
        
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setSize(new Dimension(450,180));
		panel.setMaximumSize(new Dimension(450,180));
		panel.setMinimumSize(new Dimension(450,180));
		panel.setAlignmentY(JPanel.CENTER_ALIGNMENT);
				
		// The listener set is created only here, so addChangeListener and removeChangeListener
		// depend on this method having run first.
		listeners = new HashSet<ChangeListener>();
		labelInstall = new JLabel("Application location: ");
		installationLocation = new CustomTextField();
		installationLocation.setPreferredSize(new Dimension(fieldWidth, 10));
			
		
		// Filled first from the static fields, which may still hold earlier values; both fields
		// are set again at the end of this method, once defaults and registry data are applied.
		installationLocation.setText(applicationLocation);
		appBrowseButton = new JButton (BROWSE_BUTTON);
		appBrowseButton.addActionListener(this);
		appBrowseButton.setAlignmentX(JButton.RIGHT_ALIGNMENT);
		
		labelLocation = new JLabel("Data location: ");
		// Sizes are copied from the application label so the two rows line up.
		labelLocation.setPreferredSize(labelInstall.getPreferredSize());
		labelLocation.setMaximumSize(labelInstall.getMaximumSize());
		labelLocation.setMinimumSize(labelInstall.getMinimumSize());
		labelLocation.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		
		textFieldLocation = new CustomTextField();
		textFieldLocation.setPreferredSize(new Dimension(fieldWidth, 10));
		
		textFieldLocation.setText(workspaceLocation);
		
		dataBrowseButton = new JButton (BROWSE_BUTTON);
		dataBrowseButton.addActionListener(this);
		dataBrowseButton.setAlignmentX(JButton.RIGHT_ALIGNMENT);
		
		infoText = new JTextArea("In this step you can specify where to install application and where to store your workspace data on your computer or select the default locations.\n\nNote: If you have a previous version of Belmemex Workplace in your installation folder, its data will be stored in the location you select.");
		infoText.setLineWrap(true);
		infoText.setWrapStyleWord(true);
		infoText.setBackground(panel.getBackground());
		infoText.setFont(panel.getFont());
		infoText.setEditable(false);
		
		panel.setLayout(new BorderLayout());
		
		// outer box
		Box outerBox = Box.createVerticalBox();
		
		// outer box - vbox
		Box infoBox = Box.createVerticalBox();
		infoBox.add(infoText);
		
		//outer box - panel for info
		JPanel infoPanel = new JPanel(new BorderLayout());
		infoPanel.add(infoBox);
		infoPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		
		outerBox.add(infoPanel);
		outerBox.add(Box.createVerticalStrut(20));
		
		// content box
		Box appNameBox = Box.createHorizontalBox();
		Box dataNameBox = Box.createHorizontalBox();
		// content - application
		appNameBox.add(Box.createHorizontalGlue());
		appNameBox.add(labelInstall);
		appNameBox.add(installationLocation);
		appNameBox.add(appBrowseButton);
		
		// content - data
		dataNameBox.add(Box.createHorizontalGlue());
		
		dataNameBox.add(labelLocation);
		dataNameBox.add(textFieldLocation);
		dataNameBox.add(dataBrowseButton);
		
		JPanel appPanel = new JPanel(new BorderLayout());
		appPanel.add(appNameBox);
		appPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		
		JPanel dataPanel = new JPanel(new BorderLayout());
		dataPanel.add(dataNameBox);
		dataPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		
		// add the two panels (application and data name)
		outerBox.add(appPanel);
		outerBox.add(Box.createVerticalStrut(20));
		outerBox.add(dataPanel);
		// The form sits in the east region of the BorderLayout, so it keeps to the right edge when
		// the panel is wider.
		panel.add(outerBox, BorderLayout.EAST);
		
		
		// start from the default directories
		String[] directories = InstallerConstantsHelper.getDefaultDirectories();
		// Element 0 is the default application folder and element 1 the default data folder.
		applicationLocation = directories[0];
		workspaceLocation = directories[1];
		
		// Runs after the defaults so that an install already registered overrides them; it writes
		// to the text fields, so they must exist first.
		changeDirectoriesTextIfInstallUpdate();
				
		installationLocation.setText(applicationLocation);
		textFieldLocation.setText(workspaceLocation);
		
		return panel;
	}
	
	public String getTitle() {
		return "Installation Directories";
	}
	public String getSubTitle() {
		return "Location where application and its data will be installed";
	}
	/**
	 * Both false, so the installer keeps the panel at its own size instead of stretching it.
	 */
	public boolean isFillVertical() {
		return false;
	}
	public boolean isFillHorizontal() {
		return false;
	}
	
	// action before clicking next button
	public boolean next() {
		// set the variable applicationLocation, workspaceLocation
		// now they are changed by either browse button or on load
		applicationLocation = installationLocation.getText();
		workspaceLocation = textFieldLocation.getText();
		
		// An empty field keeps the user on this screen with a warning.
		if (applicationLocation == null || workspaceLocation == null 
				|| "".equals(applicationLocation) || "".equals(workspaceLocation))
		{
			Util.showWarningMessage("Install directories cannot be empty");
			return false;
		}
		
		File dataFolder = new File(workspaceLocation);
		File appFolder = new File(applicationLocation);
		
		boolean dataExisted = dataFolder.exists();
		boolean appExisted = appFolder.exists();
		
		// check the dataFolder - if it does not exist
		//  - creates folder
		//  - if it fails to create show the message that the current user does not have permission to create folders
		//  - stay on this screen
		if (!dataExisted) {
			// Computed before mkdirs, because afterwards every level exists and the outermost new
			// folder could no longer be found.
			File dataCreated = firstMissingFolder(dataFolder);
			if(!dataFolder.mkdirs()) {
				Util.showWarningMessage(DATA_CHOOSEN_LOCATION);
				return false;
			}else{
            	// The newly made chain is removed again, so the check only proves that the folder
            	// can be made and leaves the disk as before. Example: for /a/b/c with only /a
            	// present, mkdirs makes /a/b and /a/b/c, then /a/b is deleted with its contents.
            	SaveData.deleteDirectory(dataCreated);
			}
		}else{
            // An existing folder must accept a test file; see canWrite.
            if(!canWrite(dataFolder.getAbsolutePath())) {
                Util.showWarningMessage(DATA_CHOOSEN_LOCATION);
                return false;
            }
		}
		
		// check the appFolder - if it does not exist
		//  - creates folder
		//  - if it fails to create show the message that the current user does not have permission to create folders
		//  - stay on this screen
		if (!appExisted) {
			File appCreated = firstMissingFolder(appFolder);
			if(!appFolder.mkdirs()) {
				Util.showWarningMessage(APPLICATION_CHOOSEN_LOCATION);
            	return false;
            } else{
            	SaveData.deleteDirectory(appCreated);
            	// freshInstall is true when the application folder did not exist yet and false
            	// when it existed and was writable; a failed check leaves it unchanged.
            	getInstallerContext().setVariable("freshInstall", true);
            }
		}else{
            if(!canWrite(appFolder.getAbsolutePath())){
                Util.showWarningMessage(APPLICATION_CHOOSEN_LOCATION);
                return false;
            }else{
            	getInstallerContext().setVariable("freshInstall", false);
            }
		}
		
		// Reached only when both checks pass, so a failing check leaves the context untouched by
		// this method.
		mCustomLocation = true;
		
		
		
		// The context directory follows the text field here, replacing any value set earlier by
		// the browse button.
		getInstallerContext().setInstallationDirectory(new File(applicationLocation));

		// take the data directory
		getInstallerContext().setVariable("workspaceDirectory", workspaceLocation);
        
        // Runs once the location is final, so isUpdate reflects the chosen application folder.
        setUpdateInstallMark();
        
        return true;
	}

	private void setUpdateInstallMark() {
		String version = InstallerConstantsHelper.getBelmemexInstalledVersion(applicationLocation);
		// Any non-empty version string found at the application folder counts as an update; null
		// or empty means a new install.
		isUpdate = version != null && !"".equals(version);
	}

	// The outermost folder that mkdirs() creates for the given one
	public static File firstMissingFolder(File folder) {
		// Walks up while the parent is missing. Example: for /a/b/c, where /a exists and /a/b does
		// not, the loop stops at /a/b. When the parent already exists, the folder itself is
		// returned. The absolute form keeps getParentFile from stopping early on a relative path.
		File missing = folder.getAbsoluteFile();
		while (missing.getParentFile() != null && !missing.getParentFile().exists()) {
			missing = missing.getParentFile();
		}
		return missing;
	}

	// Check if instaler has write permissions for the selected location
	public static boolean canWrite( String folderName ) {
	        // Probes by really creating and deleting test_write.tmp in the folder. A file of that
	        // name that is already there counts as writable only if it can be deleted. Any
	        // IOException, for example from a missing folder, gives false.
	        File testFile = new File(folderName + File.separator + "test_write.tmp");
	        if( !testFile.exists() )
	        {
	            try {
	                if( !testFile.createNewFile() ) {
	                    return false;
	                }
	                return testFile.delete();
	            } catch (IOException ignore) {
	                return false;
	            }
	        }
	        else {
	            return testFile.delete();
	        }
	 }
	
	private static boolean convertToDir(String dir, File dirToReturn) {
		// Splits on the literal separator. On Unix, /x/y gives an empty first part, which becomes
		// the root / below; on Windows, C:\x gives C:, which becomes C:\.
		String[] dirComponent = dir.split(Pattern.quote(File.separator));
		
		if(dirComponent == null || dirComponent.length == 0) {
			return false;
		}
		
		// toDelete remembers the outermost folder this method creates, so the trial can be undone.
		File toDelete = null;
		File res = null;
		for (String comp : dirComponent) {
			if (res == null) {
				res = new File(comp + File.separator);
			}else{
				res = new File(res.getPath(), comp);
			}
			
			// A file standing where any level should be ends the check with false.
			if (res.exists() && res.isDirectory() == false) {
				Util.showMessage("is not dir: " + res.getPath());
				return false;
			}
			
			if (res.exists() == true) {
				Util.showMessage("exists: " + res.getPath());
				continue;
			}
			
			Util.showMessage("NOT exists: " + res.getPath());
			
			if (toDelete == null) {
				toDelete = res;
			}
			
			// Missing levels are made one mkdir at a time. When one fails, the levels made before
			// it are removed. Nothing is deleted when the first missing level itself fails, since
			// it was never made.
			if (!res.mkdir()) {
				Util.showMessage("CANT create: " + res.getPath());
				if (toDelete != null && res != toDelete) {
					Util.showMessage("Delete dir: " + toDelete.getPath());
					SaveData.deleteDirectory(toDelete);
				}
				return false;
			}			
		}
		
		// On success the chain made here is removed too, so true only means every level exists or
		// could be made.
		if (toDelete != null) {
			Util.showMessage("Delete dir: " + toDelete.getPath());
			SaveData.deleteDirectory(toDelete);
		}
		
		dirToReturn = res;
		
		return true;
	}
	
	// Check if instaler can create the selected directory
	public static boolean checkCanCreateDir(String dir) {
		// Returns whether every level of dir exists as a folder or can be made, showing a message
		// for each level checked.
		return convertToDir(dir, new File("stub"));
	}
	
	public boolean showOnPrevious() {
		return true;
	}
	
	public static String getPreferencesLanguage(InstallerContext context) {
		// Overwrites the shared static data path with the value next stored in the context under
		// workspaceDirectory, then reads the language preferences from it.
		workspaceLocation = (String) context.getVariable("workspaceDirectory");
		return InstallerConstantsHelper.readLanguagePreferences(workspaceLocation);
    }

    public static boolean isCustomLocation() {
        return mCustomLocation;
    }
    
    public static String getDataDirectory(String version, String installationDirectory)
    {
    	// Invoke an exception so we can see the callers
    	try {
    		throw new RuntimeException();
    	}catch(RuntimeException e)
    	{
    		StringWriter sw = new StringWriter();
    		e.printStackTrace(new PrintWriter(sw));
    	}
        
    	String propertyName = "osgi.instance.area";
    	Properties prop = new Properties();
        InputStream propStream;
        File propFile = null;
        
        // Returns null when the version is null or empty, the file is missing, reading fails or
        // the key is absent.
        if (version != null && !"".equals(version))
        {
            if(DbUpgrader.isVersionSmaller(version, "1.2.0.0")) {
            	//multiple props files, hope for the Workplace.properties
            	propFile = new File(installationDirectory + File.separator + "Workplace.properties");
            	propertyName = "workspaceDirectory";
            }else{
            	//only one props file
            	propFile = new File(InstallerConstantsHelper.getConfigurationDir(version, installationDirectory) + File.separator + "config.ini");
            }
            
            if (propFile.exists()) {
                try {
					propStream = new FileInputStream(propFile);
					prop.load(propStream);
					propStream.close();
				} catch (IOException ioEx) {
					return null;
				}
                
                return prop.getProperty(propertyName);
            }
        }
        return null;
    }
    
    private void changeDataDirectory(String installationDirectory)
    {
    	String version = InstallerConstantsHelper.getBelmemexInstalledVersion(installationDirectory);
    	String dataDirectory = getDataDirectory(version, installationDirectory);
    	// A null result leaves both the field and the static path as they were, so defaults or the
    	// user's choice stay when no earlier data folder is found.
    	if (dataDirectory != null) {
    		textFieldLocation.setText(dataDirectory);
    		workspaceLocation = dataDirectory;
    	}
    }
    
    // Change directories text if the application is already installed
    private void changeDirectoriesTextIfInstallUpdate() {
    	ApplicationRegistry.ApplicationInfo[] info = ApplicationRegistry.getApplicationInfoById(getInstallerContext().getApplicationId());
    	// Only the first registry entry for this application id is used; with no entries the
    	// defaults stay.
    	if(info.length != 0){
    		
    		applicationLocation = info[0].getInstallationDirectory().getAbsolutePath();
    		installationLocation.setText(applicationLocation);
    		// change the data directory based on properties file if updating or reinstalling
    		changeDataDirectory(installationLocation.getText());
        }
    }
	
	/**
	 * Reads the context's installation directory, which next and the application browse button
	 * keep up to date.
	 */
	public void activated() {
		// Changes the data directory on first and repeated selection of installation directory
		changeDataDirectory(getInstallerContext().getInstallationDirectory().getAbsolutePath());
	}
}
