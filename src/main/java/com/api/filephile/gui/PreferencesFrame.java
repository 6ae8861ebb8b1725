package com.api.filephile.gui;

import com.api.filephile.FilePhile;

import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/** Frame that displays user configurable preferences for the FilePhile
    application.
*/
public class PreferencesFrame extends JFrame {

  /**
   * Reference to the <code>FilePhile</code> instance being used.
   */
  private final FilePhile instance;

  /**
   * Reference to the <code>MainFrame</code> instance that is using the preferences.
   */
  private final MainFrame mainFrame;

  /**
   * Font used when painting description text.
   */
  private Font descFont;

  /**
   * Location of the Windows auto-start shortcut, or <code>null</code> if
   * auto-start cannot be configured.
   */
  private File windowsAutoStartLink;

  /**
   * Byte array containing windows shortcut used to automatically start
   * the FilePhile program on startup.
   */
  private byte[] windowsLinkData;

  /**
   * Textfield used to specify the user's e-mail address.
   */
  private JTextField nameField;

  /**
   * Password field used to specify the user's account password.
   */
  private JPasswordField passwordField;

  /**
   * Default path where incoming files should be stored.
   */
  private JTextField defaultSavePathField;

  /**
   * Start of range of local ports that should be used.
   */
  private JTextField portRangeStartField;

  /**
   * End of range of local ports that should be used.
   */
  private JTextField portRangeEndField;

  /**
   * Outgoing speed limit, when engaged.
   */
  private JTextField uploadSpeedLimitField;

  /**
   * Incoming speed limit, when engaged.
   */
  private JTextField downloadSpeedLimitField;

  /**
   * Flag indicating if limits on the upload and download speeds should be engaged.
   */
  private JCheckBox speedLimitsEngagedCheckBox;

  /**
   * Flag indicating if outgoing communication program should try to yield to other
   * programs or interfaces communicating on this machine.
   */
  private JCheckBox yieldCheckBox;

  /**
   * Flag indicating if GUI interruptions such as chats and incoming transfers should
   * pop-up UI's to grab the user's attention when the program is "hidden".
   */
  private JCheckBox interruptAlwaysCheckBox;

  /**
   * Constructs a frame that allows the user to modify preferences for an instance
   * of FilePhile.
   *
   * @param instance  reference to the <code>FilePhile</code> instance.
   * @param mainFrame  reference to the <code>MainFrame</code> instance.
   *
   * @exception  HeadlessException  if GraphicsEnvironment.isHeadless returns
   * true.
   */
  public PreferencesFrame(FilePhile instance, MainFrame mainFrame) throws HeadlessException {
    super("Preferences");

    this.instance = instance;
    this.mainFrame = mainFrame;

    setIconImage(MainFrame.LOGO_ICON.getImage());
    setLayout(new BorderLayout());

    // Determine where the auto-start link is located.
    File home = instance.userHomeDirectory();
    // Null means auto-start cannot be configured and the checkbox is not shown.
    windowsAutoStartLink = null;
    if (home != null) {
      File programs = new File(new File(home, "Start Menu"), "Programs");

      // Read data to be used for creating the link on windows
      windowsLinkData = null;
      File link = new File(programs, "FilePhile.lnk");
      // Falls back to the shared All Users shortcut, found beside the user's home directory under
      // its parent.
      if (!link.exists() || !link.canRead()) {
        link = new File(new File(new File(new File(home.getParent(),
                "All Users"), "Start Menu"), "Programs"), "FilePhile.lnk");
      }
      if (link.exists() && link.canRead()) {
        // The whole shortcut is buffered in memory because it is written out again as is when
        // auto-start is enabled.
        windowsLinkData = new byte[(int)link.length()];
        try {
          FileInputStream in = new FileInputStream(link);
          // A single read may return fewer bytes than the file holds. A short read is treated like
          // a failure, so a partly read shortcut is never copied into the Startup folder.
          if (in.read(windowsLinkData) != windowsLinkData.length) {
            windowsLinkData = null;
          }
          in.close();
        }
        catch (Throwable t) {
          windowsLinkData = null;
        }
      }

      // Only do the rest if we've got the shortcut data to copy.
      if (windowsLinkData != null) {
        File startup = new File(programs, "Startup");
        if (startup.exists() && startup.isDirectory() && startup.canWrite()) {
          windowsAutoStartLink = new File(startup, "FilePhile.lnk");
        }
      }
    }

    // Get the node we will use to store our preferences
    Preferences preferences = instance.corePreferences();

    GridBagConstraints gbc = new GridBagConstraints();
    // lpad adds no space. lrpad gives the label column 10 pixels on the left and 5 on the right.
    // rpad gives the description column 5 on the left and 10 on the right.
    Insets lpad = new Insets(0, 0, 0, 0);
    Insets lrpad = new Insets(0, 10, 0, 5);
    Insets rpad = new Insets(0, 5, 0, 10);

    // Create the tabs
    JTabbedPane tabs = new JTabbedPane();

    // Create the tab for general preferences settings.
    JPanel generalSettings = new JPanel();
    generalSettings.setLayout(new GridBagLayout());

    // One constraints object is reused for every cell. GridBagLayout copies it when each component
    // is added, so each cell must set every field it depends on.
    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.EAST;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 0;
    gbc.insets = lrpad;
    generalSettings.add(new JLabel("E-Mail Address:"), gbc);

    gbc.fill = gbc.HORIZONTAL;
    gbc.anchor = gbc.WEST;
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.weightx = 1;
    gbc.insets = lpad;
    generalSettings.add(nameField = new JTextField(preferences.get("name", "")), gbc);

    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.CENTER;
    gbc.gridx = 2;
    gbc.gridy = 0;
    gbc.weightx = 0;
    gbc.insets = rpad;
    generalSettings.add(createDesc("The e-mail you registered with."), gbc);

    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.EAST;
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.weightx = 0;
    gbc.insets = lrpad;
    generalSettings.add(new JLabel("Password:"), gbc);

    gbc.fill = gbc.HORIZONTAL;
    gbc.anchor = gbc.WEST;
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.weightx = 1;
    gbc.insets = lpad;
    // The password comes from the FilePhile instance rather than the preferences node, and it is
    // saved back through setPassword.
    generalSettings.add(passwordField = new JPasswordField(instance.password()), gbc);

    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.CENTER;
    gbc.gridx = 2;
    gbc.gridy = 1;
    gbc.weightx = 0;
    gbc.insets = rpad;
    generalSettings.add(createDesc("The password you registered with."), gbc);

    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.EAST;
    gbc.gridx = 0;
    gbc.gridy = 2;
    gbc.weightx = 0;
    gbc.insets = lrpad;
    generalSettings.add(new JLabel("Default Save Path:"), gbc);

    gbc.fill = gbc.HORIZONTAL;
    gbc.anchor = gbc.WEST;
    gbc.gridx = 1;
    gbc.gridy = 2;
    gbc.weightx = 1;
    gbc.insets = lpad;
    generalSettings.add(defaultSavePathField = new JTextField(preferences.get("defaultSavePath",
                                          "")), gbc);

    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.CENTER;
    gbc.gridx = 2;
    gbc.gridy = 2;
    gbc.weightx = 0;
    gbc.insets = rpad;
    generalSettings.add(createDesc("Where incoming files are saved by default."), gbc);

    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.WEST;
    gbc.gridx = 1;
    gbc.gridy = 3;
    gbc.weightx = 0;
    gbc.insets = lpad;
    JButton button = new JButton("  Browse ...  ");
    button.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent event) {
        browseDefaultSavePaths();
      }
    });
    generalSettings.add(button, gbc);

    // Rows 0 to 3 are fixed. The auto-start row is optional, so the rows after it take their index
    // from y.
    int y = 4;
    if (windowsAutoStartLink != null) {
      gbc.fill = gbc.NONE;
      gbc.anchor = gbc.CENTER;
      gbc.gridx = 0;
      gbc.gridy = y++;
      gbc.gridwidth = 3;
      gbc.weightx = 1;
      gbc.insets = new Insets(5, 0, 0, 0);
      final JCheckBox checkBox;
      generalSettings.add(checkBox = new JCheckBox("Start FilePhile When Windows Starts?"),
                          gbc);
      checkBox.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent event) {
          // Checking copies the shortcut bytes into Startup and unchecking deletes that copy.
          // Write errors are ignored, so the box can stay checked even when no link was written.
          if (((JCheckBox)event.getSource()).isSelected() && windowsLinkData != null) {
            try {
              FileOutputStream out = new FileOutputStream(windowsAutoStartLink);
              out.write(windowsLinkData);
              out.close();
            }
            catch (Throwable t) {}
          }
          else {
            // This is reached only when the box is unchecked, because windowsLinkData is never
            // null once the checkbox exists.
            windowsAutoStartLink.delete();
          }
        }
      });
      // This runs after the listener is attached. setSelected does not fire ActionEvents, so
      // showing whether the link exists never rewrites or deletes it.
      checkBox.setSelected(windowsAutoStartLink.exists());
    }

    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.CENTER;
    gbc.gridx = 0;
    gbc.gridy = y++;
    gbc.gridwidth = 3;
    gbc.weightx = 1;
    gbc.insets = new Insets(5, 0, 0, 0);
    generalSettings.add(interruptAlwaysCheckBox
                            = new JCheckBox("Always Notify of Incoming Transfers?"), gbc);
    // This setting is kept in the GUI preferences node, not the core node used for everything
    // else. It defaults to true.
    interruptAlwaysCheckBox.setSelected(instance.guiPreferences().getBoolean("interruptAlways",
                                             true));

    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.CENTER;
    gbc.gridx = 0;
    gbc.gridy = y++;
    gbc.gridwidth = 3;
    gbc.weightx = 1;
    gbc.insets = lpad;
    JLabel hidden;
    (hidden = new JLabel("(Unchecking this will suppress chat and new transfer windows while FilePhile is hidden.)")
     ).setFont(hidden.getFont().deriveFont(10f));
    generalSettings.add(hidden, gbc);

    generalSettings.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

    // Add this to the tabs.
    tabs.addTab("General Settings", generalSettings);

    // Create the tab for network preferences settings.
    gbc.weighty = 0;
    JPanel networkSettings = new JPanel();
    networkSettings.setLayout(new GridBagLayout());

    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.EAST;
    gbc.gridx = 0;
    gbc.gridy = 0;
    // The General tab left gridwidth at 3, so every cell here sets it back explicitly.
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.insets = lrpad;
    networkSettings.add(new JLabel("Local Port Range Start:"), gbc);

    gbc.fill = gbc.HORIZONTAL;
    gbc.anchor = gbc.WEST;
    gbc.gridx = 1;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.weightx = 1;
    gbc.insets = lpad;
    // A start port of 0 means any local port, as the description beside the field says.
    networkSettings.add(portRangeStartField = new JTextField(preferences.get("portRangeStart",
                                         "0")), gbc);

    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.CENTER;
    gbc.gridx = 2;
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.insets = rpad;
    networkSettings.add(createDesc("Start of range of local ports to use, 0 for any."),
                        gbc);

    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.EAST;
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.insets = lrpad;
    networkSettings.add(new JLabel("Local Port Range End:"), gbc);

    gbc.fill = gbc.HORIZONTAL;
    gbc.anchor = gbc.WEST;
    gbc.gridx = 1;
    gbc.gridy = 1;
    gbc.gridwidth = 1;
    gbc.weightx = 1;
    gbc.insets = lpad;
    // The end port defaults to empty text, which the Ok button cannot parse until a number is
    // entered.
    networkSettings.add(portRangeEndField = new JTextField(preferences.get("portRangeEnd", "")),
                        gbc);

    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.CENTER;
    gbc.gridx = 2;
    gbc.gridy = 1;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.insets = rpad;
    networkSettings.add(createDesc("End of range of local ports to use."), gbc);

    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.EAST;
    gbc.gridx = 0;
    gbc.gridy = 2;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.insets = lrpad;
    networkSettings.add(new JLabel("Upload Speed Limit (kb/sec):"), gbc);

    gbc.fill = gbc.HORIZONTAL;
    gbc.anchor = gbc.WEST;
    gbc.gridx = 1;
    gbc.gridy = 2;
    gbc.gridwidth = 1;
    gbc.weightx = 1;
    gbc.insets = lpad;
    // Speed limits are shown as doubles, so a stored 0 appears as "0.0".
    networkSettings.add(uploadSpeedLimitField
                            = new JTextField(Double.toString(preferences.getDouble("uploadSpeedLimit",
                                            0))), gbc);

    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.CENTER;
    gbc.gridx = 2;
    gbc.gridy = 2;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.insets = rpad;
    networkSettings.add(createDesc("Outgoing speed limit, when engaged."), gbc);

    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.EAST;
    gbc.gridx = 0;
    gbc.gridy = 3;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.insets = lrpad;
    networkSettings.add(new JLabel("Download Speed Limit (kb/sec):"), gbc);

    gbc.fill = gbc.HORIZONTAL;
    gbc.anchor = gbc.WEST;
    gbc.gridx = 1;
    gbc.gridy = 3;
    gbc.gridwidth = 1;
    gbc.weightx = 1;
    gbc.insets = lpad;
    networkSettings.add(downloadSpeedLimitField
                            = new JTextField(Double.toString(preferences.getDouble("downloadSpeedLimit",
                                            0))), gbc);

    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.CENTER;
    gbc.gridx = 2;
    gbc.gridy = 3;
    gbc.gridwidth = 1;
    gbc.weightx = 0;
    gbc.insets = rpad;
    networkSettings.add(createDesc("Incoming speed limit, when engaged."), gbc);

    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.CENTER;
    gbc.gridx = 0;
    gbc.gridy = 4;
    gbc.gridwidth = 3;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.insets = lpad;
    JPanel flow;
    flow = new JPanel();
    flow.setLayout(new FlowLayout(FlowLayout.CENTER));
    flow.add(speedLimitsEngagedCheckBox
                 = new JCheckBox("Speed Limits Engaged",
                                 preferences.getBoolean("speedLimitEngaged", false)));
    flow.add(yieldCheckBox
                 = new JCheckBox("Yield to Other Traffic",
                                 preferences.getBoolean("yield", false)));
    networkSettings.add(flow, gbc);
    // Speed limits and yield are kept mutually exclusive, but only when the user checks one of
    // them. Both may be unchecked, and values loaded from preferences are not reconciled.
    speedLimitsEngagedCheckBox.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent event) {
        if (speedLimitsEngagedCheckBox.isSelected()) {
          yieldCheckBox.setSelected(false);
        }
      }
    });
    yieldCheckBox.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent event) {
        if (yieldCheckBox.isSelected()) {
          speedLimitsEngagedCheckBox.setSelected(false);
        }
      }
    });

    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.CENTER;
    gbc.gridx = 0;
    gbc.gridy = 5;
    gbc.gridwidth = 3;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.insets = lpad;
    networkSettings.add(createDesc("(The 'Slow' and 'Yield' buttons on the main window also control speed limits and yield.)"),
                        gbc);

    gbc.fill = gbc.NONE;
    gbc.anchor = gbc.CENTER;
    gbc.gridx = 0;
    gbc.gridy = 6;
    gbc.gridwidth = 3;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.insets = new Insets(2, 0, 0, 0);
    networkSettings.add(new JLabel("Changes to the port settings take effect when FilePhile is restarted."),
                        gbc);

    networkSettings.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

    // Add this to the tabs.
    tabs.addTab("Network Settings", networkSettings);

    // Add the tabs to this frame
    add(tabs, BorderLayout.CENTER);

    // Create bottom panel.
    JPanel panel = new JPanel();
    panel.setLayout(new FlowLayout(FlowLayout.CENTER));
    (button = new JButton("  Cancel  ")).addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        // Cancel discards any edits. Nothing is written unless Ok is pressed.
        dispose();
      }
    });
    panel.add(button);
    (button = new JButton("  Ok  ")).addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent event) {
        // The frame closes only after saveChanges returns normally.
        if (saveChanges()) {
          dispose();
        }
      }
    });
    panel.add(button);
    add(panel, BorderLayout.SOUTH);

    // Pack this up.
    pack();
  }

  /**
   * Creates, and formats, a description component to be used in the GUI.
   *
   * @param desc  the description text to be displayed.
   *
   * @return  a <code>JComponent</code> well suited for use with the GUI.
   */
  private final JComponent createDesc(String desc) {
    final JLabel label = new JLabel(desc);
    // The 10 point font is derived once from the first label and then shared by every description
    // label.
    if (descFont == null) {
      descFont = label.getFont().deriveFont(10f);
    }
    label.setFont(descFont);
    return label;
  }

  /**
   * Brings up a browse window that allows the user to choose a default
   * file save path.
   */
  private final void browseDefaultSavePaths() {
    if (MainFrame.isMac) {
      // On a Mac this property makes the native FileDialog choose folders instead of files.
      System.setProperty("apple.awt.fileDialogForDirectories", "true");
      FileDialog fd = new FileDialog(this, "Choose A Default Save Path", FileDialog.LOAD);
      fd.setModal(true);
      fd.setVisible(true);
      if (fd.getFile() != null) {
        File file = new File(fd.getDirectory(), fd.getFile());
        // If a plain file was picked, its containing directory becomes the save path.
        if (file.isFile()) {
          file = file.getParentFile();
        }
        defaultSavePathField.setText(file.getAbsolutePath());
      }
    }
    else {
      JFileChooser fc = new JFileChooser();
      // The chooser opens at the parent of the current path. When the text has no parent,
      // getParentFile is null and the chooser opens its default directory.
      fc.setCurrentDirectory(new File(defaultSavePathField.getText()).getParentFile());
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      fc.setMultiSelectionEnabled(false);
      if (fc.showDialog(this, "Choose A Default Save Path") == JFileChooser.APPROVE_OPTION) {
        defaultSavePathField.setText(fc.getSelectedFile().getAbsolutePath());
      }
    }
  }

  /**
   * Updates the preferences based on the current values for the form.
   *
   * @return  <code>true</code> if the frame may be closed.
   */
  private final boolean saveChanges() {
    Preferences preferences = instance.corePreferences();

    preferences.put("name", nameField.getText());
    instance.setPassword(new String(passwordField.getPassword()));
    preferences.put("defaultSavePath", defaultSavePathField.getText());
    // The port and speed fields must hold numbers. A blank or non-numeric value throws
    // NumberFormatException out of this method. The puts above are already applied, flushConfig is
    // not reached and the frame stays open.
    preferences.putInt("portRangeStart",
                       Integer.parseInt(portRangeStartField.getText().trim()));
    preferences.putInt("portRangeEnd",
                       Integer.parseInt(portRangeEndField.getText().trim()));
    preferences.putDouble("uploadSpeedLimit",
                          Double.parseDouble(uploadSpeedLimitField.getText().trim()));
    preferences.putDouble("downloadSpeedLimit",
                          Double.parseDouble(downloadSpeedLimitField.getText().trim()));
    preferences.putBoolean("speedLimitEngaged", speedLimitsEngagedCheckBox.isSelected());
    preferences.putBoolean("yield", yieldCheckBox.isSelected());

    // Both preference nodes are updated before flushConfig so that one flush can persist them
    // together.
    instance.guiPreferences().putBoolean("interruptAlways",
                                         interruptAlwaysCheckBox.isSelected());

    // Mirrors the new yield and speed limit choices onto the main window's Yield and Slow boxes,
    // so both views agree.
    mainFrame.yieldCheckBox.setSelected(yieldCheckBox.isSelected());
    mainFrame.slowCheckBox.setSelected(speedLimitsEngagedCheckBox.isSelected());

    // Save preferences, if possible.
    instance.flushConfig();

    // Always true once every parse has succeeded.
    return true;
  }

}
