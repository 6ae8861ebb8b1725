package com.api.filephile;

import com.api.filephile.event.FilePhileEventQueue;
import com.api.filephile.event.WarningUnexpectedExceptionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.jar.JarFile;
import java.util.prefs.BackingStoreException;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

/**
 * API for embedding FilePhile functionality into other Java programs.
 * 
 * <p>In simple situations, an application can instantiate a FilePhile object
 * and access its public methods directly.  More advanced applications
 * might build against the FilePhile event queue.  The com.api.filephile.event
 * subpackage has classes for events passed to the application via FilePhile's
 * internal event queue.</p>
 */
public final class FilePhile {
  
  /**
   * The major version of the FilePhile Java API in use.
   */
  public static final int      VERSION_MAJOR              =       1;
  
  /**
   * The minor version of the FilePhile Java API in use.
   */
  public static final int      VERSION_MINOR              =       2;
  
  /**
   * The lowest UDP port number a FilePhile will bind to.
   */
  public static final int      DEFAULT_PORT_RANGE_START   =       0;
  
  /**
   * The highest UDP port number a FilePhile will bind to.
   */
  public static final int      DEFAULT_PORT_RANGE_END     =       0;
 
  /**
   * How frequently the core FilePhile engine saves settings to disk,
   * in milliseconds.
   */
  public static final long FLUSH_CONFIG_FREQUENCY = 10000;
  
  public static volatile boolean  filesystemCaseInsensitive = true;
  
  /**
   * Set of valid core settings (supplied to Preferences.put(String, String)). 
   */
  public static final Set<String> VALID_CORE_SETTINGS;
  
  
  /* static initialization */
  static {
    TreeSet<String>  tempCoreSettings;
    
    tempCoreSettings = new TreeSet<String>();
    tempCoreSettings.add("name");
    tempCoreSettings.add("password");
    tempCoreSettings.add("defaultSavePath");
    tempCoreSettings.add("portRangeStart");
    tempCoreSettings.add("portRangeEnd");
    tempCoreSettings.add("yield");
    tempCoreSettings.add("speedLimitEngaged");
    tempCoreSettings.add("uploadSpeedLimit");
    tempCoreSettings.add("downloadSpeedLimit");
    tempCoreSettings.add("localeLanguageCode");
    tempCoreSettings.add("localeCountryCode");
    VALID_CORE_SETTINGS = Collections.unmodifiableSet(tempCoreSettings);
  }

  
  /**
   * Root user preferences.
   */
  private final Preferences                                rootPreferences;
  
  /**
   * User preferences for the GUI application only. 
   */
  private final Preferences                                guiPreferences;
  
  /**
   * User preferences for the core engine.
   */
  private final Preferences                                corePreferences;
  
  /**
   * System preferences.
   * Used to persist the computer identifier and the EULA flag.
   */
  private final Preferences                                sysPreferences;
  
  /**
   * Home directory of the logged-in user.
   */
  private File                                             userHomeDirectory;
  
  /**
   * Shutdown hook to save preferences to disk when application quits.
   */
  private ShutdownPreferencesCommitter                     shutdownHook;
  
  /**
   * Filesystem database to save/restore transfers.
   */
  private TransferStateDatabase                            transferStateDatabase;
  
  /**
   * FilePhile event queue for core engine.
   */
  private final FilePhileEventQueue                        eventQueue;
  
  /**
   * Master FilePhile session connection & bookkeeping.
   */
  private NetworkSession                                   masterSession;
  
  /**
   * Current locale in effect.
   */
  private Locale                                           currentLocale;
  
  /**
   * Actual text resources for the user interface.
   */
  private ResourceBundle                                   coreText;
  private ResourceBundle                                   guiText;
  
  /**
   * Pointer to FilePhile's own .jar file.
   */
  private File                                             myJar;
  
  /**
   * Filesystem lock to prevent multiple instances from being launched.
   */
  private File                                             instanceLockFile;
  private FileChannel                                      instanceLockFileChannel;
  private FileLock                                         instanceLock;
  
  /**
   * Used to enforce bandwidth quotas at the transmission level.
   */
  private RateLimiter                                      incomingRateLimiter;
  private RateLimiter                                      outgoingRateLimiter;
  
  /**
   * Identifies this computer if multiple computers are using the same name/password.
   */
  private int                                              computerId;
  
  /**
   * When set, no FilePhile instance may be launched
   * until this one is closed.
   */
  private static volatile boolean                          instanceRunning    =     false;

  
  
  /**
   * Creates a FilePhile.  If there is a previous configuration, automatically joins
   * the main FilePhile network using the previous values.
   * 
   * @throws ApplicationAlreadyRunningException  When an instance of FilePhile is already running.
   * @throws IOException when a catastrophic error occurs finding the OS's user home directory.  
   */
  public FilePhile() throws ApplicationAlreadyRunningException, IOException {
    File                                                   downloadDirectory;
    File                                                   desktopDirectory;
    File                                                   appDataDirectory;
    
    /* only a single instance may be running */
    if (instanceRunning) {
      /* FilePhile is already running somewhere */
      throw new ApplicationAlreadyRunningException();
    }
    
    /* start up */
    rootPreferences = Preferences.userNodeForPackage(getClass());
    guiPreferences = rootPreferences.node("gui");
    corePreferences = rootPreferences.node("core");
    sysPreferences = rootPreferences.node("sys");
    shutdownHook = new ShutdownPreferencesCommitter(this);
    eventQueue = new FilePhileEventQueue();
    
    /* get computer identifier */
    computerId = sysPreferences.getInt("computerId", 0);
    if (computerId == 0) {
      Random tempRandom;
      
      /* no ID persisted, need to generate one */
      tempRandom = new Random(System.currentTimeMillis() ^ System.identityHashCode(this));
      tempRandom.nextInt();
      computerId = tempRandom.nextInt();
      if (computerId == 0) {
        computerId = 1;
      }
      sysPreferences.putInt("computerId", computerId);
    }
    
    /* find home directory */
    userHomeDirectory = null;
    /* check 1: FILEPHILE_USER_HOME */
    if (userHomeDirectory == null) {
      String envValue;
      
      envValue = System.getenv("FILEPHILE_USER_HOME");
      if (envValue != null) {
        userHomeDirectory = new File(envValue);
        if ((!userHomeDirectory.isDirectory()) || (!userHomeDirectory.canRead()) || (!userHomeDirectory.canWrite())) {
          userHomeDirectory = null;
        }
      }
    }
    /* check 2: HOMEDRIVE & HOMEPATH */
    if (userHomeDirectory == null) {
      String homeDrive, homePath;
      
      homeDrive = System.getenv("HOMEDRIVE");
      if (homeDrive != null) {
        homePath = System.getenv("HOMEPATH");
        if (homePath != null) {
          String fullValue;
          
          fullValue = homeDrive + homePath;
          userHomeDirectory = new File(fullValue);
          if ((!userHomeDirectory.isDirectory()) || (!userHomeDirectory.canRead()) || (!userHomeDirectory.canWrite())) {
            userHomeDirectory = null;
          }
        }
      }
    }
    /* check 3: USERPROFILE */
    if (userHomeDirectory == null) {
      String envValue;
      
      envValue = System.getenv("USERPROFILE");
      if (envValue != null) {
        userHomeDirectory = new File(envValue);
        if ((!userHomeDirectory.isDirectory()) || (!userHomeDirectory.canRead()) || (!userHomeDirectory.canWrite())) {
          userHomeDirectory = null;
        }
      }
    }
    /* check 4: HOME */
    if (userHomeDirectory == null) {
      String envValue;
      
      envValue = System.getenv("HOME");
      if (envValue != null) {
        userHomeDirectory = new File(envValue);
        if ((!userHomeDirectory.isDirectory()) || (!userHomeDirectory.canRead()) || (!userHomeDirectory.canWrite())) {
          userHomeDirectory = null;
        }
      }
    }
    /* check 5: user.home */
    if (userHomeDirectory == null) {
      String propertyValue;
      
      propertyValue = System.getProperty("user.home");
      if (propertyValue != null) {
        userHomeDirectory = new File(propertyValue);
        if ((!userHomeDirectory.isDirectory()) || (!userHomeDirectory.canRead()) || (!userHomeDirectory.canWrite())) {
          userHomeDirectory = null;
        }
      }
    }
    if (userHomeDirectory == null) {
      /* unable to find user directory, we can't do much of anything */
      throw new IOException("Unable to find user home directory (checked FILEPHILE_USER_HOME, HOMEDRIVE/HOMEPATH, USERPROFILE, HOME, and user.home)");
    }
    
    /* check if files are case sensitive
     * applies, of course, only for the user's home directory!
     */
    filesystemCaseInsensitive = (
         ( new File(userHomeDirectory.getAbsolutePath().toUpperCase()) ).exists()
       &&( new File(userHomeDirectory.getAbsolutePath().toLowerCase()) ).exists()
    );
    
    /* find Downloads directory */
    downloadDirectory = new File(userHomeDirectory, "Downloads");
    if ((!downloadDirectory.isDirectory()) || (!downloadDirectory.canRead()) || (!downloadDirectory.canWrite())) {
      /* try Desktop directory */
      desktopDirectory = new File(userHomeDirectory, "Desktop");
      if ((desktopDirectory.exists()) && (desktopDirectory.canRead()) && (desktopDirectory.canWrite())) {
        downloadDirectory = new File(desktopDirectory, "FilePhile Downloads");
      } else {
        /* put directly in home directory */
        downloadDirectory = new File(userHomeDirectory, "FilePhile Downloads");
      }
    }
    
    /* find application data directory */
    /* 1) try windows default: <home>\Local Settings\Application Data    ---> append FilePhile */
    appDataDirectory = new File(new File(userHomeDirectory, "Local Settings"), "Application Data");
    if ((appDataDirectory.exists()) && (appDataDirectory.canWrite()) && (appDataDirectory.isDirectory())) {
      appDataDirectory = new File(appDataDirectory, "FilePhile");
    } else {
      /* 2) try MacOS X default: <home>/Library/Application Support    ---> append FilePhile */
      appDataDirectory = new File(new File(userHomeDirectory, "Library"), "Application Support");
      if ((appDataDirectory.exists()) && (appDataDirectory.canWrite()) && (appDataDirectory.isDirectory())) {
        appDataDirectory = new File(appDataDirectory, "FilePhile");
      } else {
        /* 3) nothing works, just use the user's home directory, put hidden FilePhile folder */
        appDataDirectory = null;
      }
    }
    if (appDataDirectory == null) {
      appDataDirectory = new File(userHomeDirectory, ".FilePhile");
    }
    /* make FilePhile application data directory if necessary */
    if (!appDataDirectory.isDirectory()) {
      if (appDataDirectory.isFile()) {
        /* actually a file, delete it */
        appDataDirectory.delete();
      }
      /* should be a directory now, ensure it exists */
      appDataDirectory.mkdirs();
    }
    
    /* initialize transfer state database */
    transferStateDatabase = new TransferStateDatabase(appDataDirectory);
    
    /* initialize default preferences if no preferences exist */
    corePreferences.put("name", corePreferences.get("name", ""));
    corePreferences.put("password", corePreferences.get("password", ""));
    corePreferences.put("defaultSavePath", corePreferences.get("defaultSavePath", (downloadDirectory==null)?".":downloadDirectory.getAbsolutePath()));
    corePreferences.putInt("portRangeStart", corePreferences.getInt("portRangeStart", DEFAULT_PORT_RANGE_START));
    corePreferences.putInt("portRangeEnd", corePreferences.getInt("portRangeEnd", DEFAULT_PORT_RANGE_END));
    corePreferences.putBoolean("yield", corePreferences.getBoolean("yield", false));
    corePreferences.putBoolean("speedLimitEngaged", corePreferences.getBoolean("speedLimitEngaged", false));
    corePreferences.putDouble("uploadSpeedLimit", corePreferences.getDouble("uploadSpeedLimit", 32.0));
    corePreferences.putDouble("downloadSpeedLimit", corePreferences.getDouble("downloadSpeedLimit", 128.0));
    corePreferences.put("localeLanguageCode", corePreferences.get("localeLanguageCode", "en"));
    corePreferences.put("localeCountryCode", corePreferences.get("localeCountryCode", "US"));
    guiPreferences.putBoolean("interruptAlways", guiPreferences.getBoolean("interruptAlways", true));
    
    /* force persist all settings */
    flushConfig();
    
    /* listen for preference change events in core preferences */
    corePreferences.addPreferenceChangeListener(new CorePreferenceChangeListener());
    
    /* get my jar file location */
    myJar = getMyJarFile();
    
    /* get an exclusive lock on a lock file */
    instanceLockFile = new File(appDataDirectory, "FilePhile-instance.lock");
    try {
      instanceLockFileChannel = new RandomAccessFile(instanceLockFile, "rw").getChannel();
      try {
        instanceLock = instanceLockFileChannel.tryLock();
      } catch (OverlappingFileLockException exc) {
        /* another instance of the program has a lock on the file */
        instanceLockFileChannel.close();
        throw new ApplicationAlreadyRunningException();
      }
      if (instanceLock == null) {
        /* lock is held elsewhere */
        instanceLockFileChannel.close();
        throw new ApplicationAlreadyRunningException();
      }
    } catch (IOException e) {
      /* the lock file can't be created or opened: not another instance */
      throw e;
    } catch (Throwable t) {
      /* if we get to this point, we are out of luck.  give up */
      throw new ApplicationAlreadyRunningException();
    }
    
    /* set up core rate limiters */
    incomingRateLimiter = new RateLimiter();
    outgoingRateLimiter = new RateLimiter();
    outgoingRateLimiter.setRateLimit(corePreferences.getBoolean("speedLimitEngaged", false)?
        corePreferences.getDouble("uploadSpeedLimit", 0.0) * 1024.0 : 0.0);
    incomingRateLimiter.setRateLimit(corePreferences.getBoolean("speedLimitEngaged", false)?
        corePreferences.getDouble("downloadSpeedLimit", 0.0) * 1024.0 : 0.0);
    outgoingRateLimiter.setYieldMode(corePreferences.getBoolean("yield", false));
    incomingRateLimiter.setYieldMode(corePreferences.getBoolean("yield", false));
    
    /* join FilePhile master session */
    try {
      masterSession = new NetworkSession(this, transferStateDatabase, corePreferences.getInt("portRangeStart", DEFAULT_PORT_RANGE_START),
                                         corePreferences.getInt("portRangeEnd", DEFAULT_PORT_RANGE_END));
      String userName = name();
      String userPassword = password();
      if ((userName.length() > 0) && (userPassword.length() > 0)) {
        masterSession.setCredentials(userName, userPassword);
      } else {
        masterSession.setCredentials(null, null);
      }
    } catch (Throwable t) {
      /* catastrophic failure */
      System.out.println("*** FilePhile fatal error: could not create datagram socket");
      System.out.println("*** " + t.getClass().getName() + ": " + t.getMessage());
      System.exit(-1);
    }
    
    /* get resource bundles (i18n string resources) */
    currentLocale = new Locale(corePreferences.get("localeLanguageCode", "en"), corePreferences.get("localeCountryCode", "US"));
    coreText = ResourceBundle.getBundle("com.api.filephile.resources.i18n.CoreText", currentLocale);
    guiText = ResourceBundle.getBundle("com.api.filephile.resources.i18n.GUIText", currentLocale);
    
    Runtime.getRuntime().addShutdownHook(shutdownHook);
    
    instanceRunning = true;
  }
  
  
  @Override
  protected void finalize() throws Throwable {
    if (masterSession == null) {
      /* the constructor failed before the session: the lock and the running flag are another instance's */
      return;
    }
    shutdownHook = null;
    flushConfig();
    unlockApplicationLock();
    instanceRunning = false;
    masterSession.close();
  }
  
  /****************************************************************************************************
   * OBJECT METHODS BELOW
   ****************************************************************************************************/
  
  /**
   * Attempts to release an acquired lock on the FilePhile-instance.lock file.
   * If no lock has been acquired, nothing occurs.
   */
  private final synchronized void unlockApplicationLock() {
    if (instanceLock != null) {
      try {
        instanceLock.release();
      } catch (Throwable t) {
      }
      instanceLock = null;
    }
    if (instanceLockFileChannel != null) {
      try {
        instanceLockFileChannel.close();
      } catch (Throwable t) {
      }
      instanceLockFileChannel = null;
    }
    if (instanceLockFile != null) {
      instanceLockFile.delete();
      instanceLockFile = null;
    }
    return;
  }
  
  public final int computerId() {
    return computerId;
  }
  
  /**
   * Returns whether the user needs to go through
   * the (GUI) initial setup wizard.
   * This is identified as whether the user is missing
   * a name or password.
   * 
   * @return  Whether the user must be prompted for name & password.
   */
  public final boolean needsInitialSetup() {
    return ((name().length() <= 0) || (password().length() <= 0));
  }
  
  public final boolean hasReadEula() {
    return sysPreferences.getBoolean("readEula", false);
  }
  
  public final void setReadEula(boolean want) {
    sysPreferences.putBoolean("readEula", want);
    return;
  }
  
  /**
   * Persists the latest user configuration and transfer state to disk.
   * Normal GUI should not call this method (this is performed
   * automatically when the core engine shuts down)
   */
  public final void flushConfig() {
    try {
      rootPreferences.flush();
    } catch (BackingStoreException t) {
      /* catastrophic failure: can't put away config */
      System.out.println("*** FilePhile fatal error: error accessing configuration backing store, cannot save config");
      System.out.println("*** " + t.getClass().getName() + ": " + t.getMessage());
      System.exit(-1);
    }
    if (masterSession != null) {
      ArrayList<Association>  associationList;
      
      associationList = masterSession.associations();
      try {
        transferStateDatabase.saveTransfers(associationList, true);
      } catch (IOException exc) {
        /* enqueue the failure warning */
        System.out.println("*** FilePhile warning: could not save transfer state");
        System.out.println("*** Save path: " + transferStateDatabase.path().getAbsolutePath());
        System.out.println("*** " + exc.getClass().getName() + ": " + exc.getMessage());
        eventQueue.enqueue(new WarningUnexpectedExceptionEvent(exc, "transferStateDatabase.saveTransfers() in flushConfig()"));
      }
    }
    return;
  }
  
  public final Preferences corePreferences() {
    return corePreferences;
  }
  
  public final Preferences guiPreferences() {
    return guiPreferences;
  }
  
  public final boolean loggedInToMaster() {
    return masterSession.loggedIn();
  }
  
  public final double incomingRate() {
    return masterSession.incomingRate();
  }
  
  public final double outgoingRate() {
    return masterSession.outgoingRate();
  }
  
  public final String name() {
    return (corePreferences.get("name", "").trim());
  }
  
  public final String password() {
    return unobscurePassword(corePreferences.get("password", ""));
  }
  
  public final void setPassword(String newPassword) {
    corePreferences.put("password", obscurePassword(newPassword));
    return;
  }
  
  /**
   * Return the event queue for this FilePhile instance.
   * 
   *@return  A FilePhileEventQueue containing FilePhile events.
   *@see  com.api.filephile.event.FilePhileEventQueue
   */
  public final FilePhileEventQueue eventQueue() {
    return eventQueue;
  }
  
  /**
   * Get an array list detailing all known FilePhile computers (connected or entered in) as
   * a list of Association (for transferring files).
   * 
   * @return  An ArrayList of Association objects.
   */
  public final ArrayList<Association> associations() {
    return masterSession.associations();
  }
  
  /**
   * Get a specific association object for the specified FilePhile partner computer.
   * 
   * @param  computerName  The computer name for which an Association object should be found.
   * @return  Association  The Association object corresponding to this computer name.
   */
  public final Association getAssociation(String computerName) {
    return masterSession.getAssociation(computerName);
  }
  
  /**
   * Authorize a specific computer to exchange files with us.
   * 
   * @param  computerName     The name of the computer to authorize for our association.
   * @param  flags  Association flags to grant (auto-accept).
   */
  public final void associate(String computerName, int flags) {
    masterSession.associate(computerName, flags);
    return;
  }
  
  /**
   * Remove a specific previously authorized association.
   * 
   * @param  userId  User ID of the association to remove.
   */
  public final void dissociate(long userId) {
    masterSession.dissociate(userId);
    return;
  }
  
  /**
   * Resource bundle for text loaded from com/api/filephile/resources/i18n/CoreText_*.properties.
   * Reloaded when locale changes.
   * 
   * @return  A ResourceBundle for accessing core text
   */
  public final ResourceBundle coreText() {
    return coreText;
  }
  
  /**
   * Resource bundle for text loaded from com/api/filephile/resources/i18n/GUIText_*.properties.
   * Reloaded when locale changes.
   * 
   * @return  A ResourceBundle for accessing GUI text
   */
  public final ResourceBundle guiText() {
    return guiText;
  }
  
  /**
   * Get the FilePhile .jar file from which this running instance of
   * the FilePhile API was loaded.
   * 
   * @return  A File pointing to the .jar.  If the .jar is no longer
   *          there (because it was auto-updated, deleted, etc.), the
   *          File returned will not point to a valid file.  Null
   *          indicates that the .jar couldn't be found.
   */
  public final File getJar() {
    return myJar;
  }
  
  public final long userId() {
    return masterSession.userId();
  }
  
  public final void tryAgain() {
    masterSession.tryAgain();
    return;
  }
  
  /**
   * Returns true if the master server has sent a fatal login error,
   * e.g. invalid credentials.
   * 
   * @return  Whether there is a fatal error logging in.
   */
  public final boolean fatalErrorFromMaster() {
    return MasterErrors.isFatal(masterSession.error());
  }
  
  /**
   * Invoke a user search with the master server.
   * 
   * @param  searchTerm  Search string, possibly containing * wildcards.
   * @return  The search ID to later fetch results.
   */
  public final int userSearch(String searchTerm) {
    return masterSession.userSearch(searchTerm);
  }
  
  /**
   * Add a user search listener to get key user search events asynchronously.
   * 
   * @param  listener  Listener to add.
   */
  public final void addUserSearchListener(UserSearchListener listener) {
    masterSession.addUserSearchListener(listener);
    return;
  }
  
  /**
   * Send an invitation to join FilePhile to a new user.
   * 
   * @param  emailAddress  An email address.
   */
  public final void inviteNewUser(String emailAddress) {
    masterSession.invite(emailAddress);
    return;
  }
  
  /**
   * Assume a new binary of FilePhile is in the NewVersionFetcher's
   * buffer now.  Attempt to overwrite our own .jar file with this data
   * so that the next time FilePhile is launched, it will be updated.
   * 
   * @param  fetcher  Fetcher that has downloaded the new version of FilePhile.
   */
  public final void installNewVersion(NewVersionFetcher fetcher) throws IOException {
    File               oldJar;
    File               tempNewJar;
    FileOutputStream   fos;
    
    if (myJar == null) {
      throw new IOException("FilePhile was unable to identify its .jar file path.");
    }
    if (!myJar.exists()) {
      throw new IOException("Jar path '" + myJar.getAbsolutePath() + "' not valid.");
    }
    
    tempNewJar = new File(myJar.getParentFile(), "FilePhile-" + fetcher.newVersionMajor() + "." + fetcher.newVersionMinor() + ".jar");
    fos = new FileOutputStream(tempNewJar);
    try {
      fos.write(fetcher.newVersion());
    } finally {
      fos.close();
    }
    
    if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
      /* on windows: write a .vbs launcher that starts java with the new .jar
       * instead of replacing the running one
       */
      fos = new FileOutputStream(new File(myJar.getParentFile(), "FilePhile-Launch.vbs"));
      try {
        fos.write(("WScript.CreateObject(\"WScript.Shell\").Run \"javaw \"\"-Dfilephile.jarpath=\" & WScript.Arguments.Item(0) & \"\\" + tempNewJar.getName() + "\"\" -jar \"\"\""
          + " & WScript.Arguments.Item(0) & \"\\" + tempNewJar.getName() + "\"\"\"\r\n").getBytes());
      } finally {
        fos.close();
      }
    } else {
      try {
        myJar.setWritable(true);
      } catch (Throwable t) {
      }
      /* First, try to rename our jar */
      oldJar = new File(myJar.getParentFile(), "FPjar_" + System.currentTimeMillis() + "_you_can_delete_this.old");
      if (!myJar.renameTo(oldJar)) {
        throw new IOException("'" + myJar.getAbsolutePath() +"' is not writable.");
      }
      
      /* if we get here, we renamed our jar, so we can save the new one */
      if (!tempNewJar.renameTo(myJar)) {
        throw new IOException("'" + myJar.getAbsolutePath() +"' is not writable.");
      }
      
      /* the old jar is removed when the program terminates */
      oldJar.deleteOnExit();
    }
    return;
  }
  
  public final RateLimiter incomingRateLimiter() {
    return incomingRateLimiter;
  }
  public final RateLimiter outgoingRateLimiter() {
    return outgoingRateLimiter;
  }
  
  public final File userHomeDirectory() {
    return userHomeDirectory;
  }
  
  /**
   * "Encrypt" the specified password.  Passwords are scrambled when persisted to user preferences.
   * 
   * @param  p     The password to encrypt.
   * @return  A "scrambled" version of the password.
   */
  private final String obscurePassword(String p) {
    if (p.length() > 0) {
      BigInteger         bi = null;
      try {
        bi = new BigInteger(p.getBytes("UTF8"));
        bi = bi.not();
        return(bi.toString(24));
      } catch (UnsupportedEncodingException e) {
        /* catastrophic failure: can't have passwords without text encoding! */
        System.out.println("*** FilePhile fatal error: standard string encoding 'UTF8' missing from system");
        System.out.println("*** " + e.getClass().getName() + ": " + e.getMessage());
        System.exit(-1);
      }
    }
    return(p);
  }
  
  /**
   * "Decrypt" the specified password.  Passwords are scrambled when persisted to user preferences.
   * 
   * @param  p     The password to decrypt.
   * @return  The plain version of the password.
   */
  private final String unobscurePassword(String p) {
    if (p.length() > 0) {
      BigInteger         bi = null;
      try {
        bi = new BigInteger(p, 24);
        bi = bi.not();
        return(new String(bi.toByteArray(), "UTF8"));
      } catch (UnsupportedEncodingException e) {
        /* catastrophic failure: can't have passwords without text encoding! */
        System.out.println("*** FilePhile fatal error: standard string encoding 'UTF8' missing from system");
        System.out.println("*** " + e.getClass().getName() + ": " + e.getMessage());
        System.exit(-1);
      }
    }
    return(p);
  }
  
  /**
   * Find my own FilePhile jar file.  If something goes wrong (e.g. SecurityManager),
   * this altogether fails. 
   * 
   * @return  File object pointing to FilePhile's own jar, or null if one couldn't be found.
   */
  public final static File getMyJarFile() {
    File               f, classPathEntry;
    StringTokenizer    st;
    byte[]             b = new byte[1024];
    InputStream        classIS;
    CRC32              crc32Calculator;
    JarFile            jf;
    ZipEntry           ze;
    
    /* check special property first -- launch scripts can set this! */
    f = new File(System.getProperty("filephile.jarpath", "____NOT_FOUND____"));
    if (f.exists()) {
      return(f);
    }
    
    /* default */
    f = null;
    
    /* search class path */
    st = new StringTokenizer(System.getProperty("java.class.path", ""), File.pathSeparator);
    while (st.hasMoreTokens()) {
      classPathEntry = new File(st.nextToken());
      if ((classPathEntry.exists())&&(classPathEntry.canRead())&&(classPathEntry.canWrite())
        &&(classPathEntry.getName().toLowerCase().startsWith("filephile"))) {
        /* Yes, a FilePhile jar exists!!  Check the CRC to see if it's the same version. */
        try {
          crc32Calculator = new CRC32();
          classIS = FilePhile.class.getResource("/com/api/filephile/FilePhile.class").openStream();
          try {
            int               bytesRead;
            while ((bytesRead = classIS.read(b)) > 0) {
              crc32Calculator.update(b, 0, bytesRead);
            }
          } finally {
            classIS.close();
          }
          jf = new JarFile(classPathEntry);
          try {
            ze = jf.getEntry("com/api/filephile/FilePhile.class");
            if ((ze != null) && (crc32Calculator.getValue() == ze.getCrc())) {
              /* we have found our jar! */
              f = classPathEntry;
            }
          } finally {
            jf.close();
          }
        } catch (Throwable t) {
        }
      }
    }
    
    return(f);
  }
  
  /**
   * Saves configuration and disconnects from master server when Runtime is shutting down.
   * Not intended for main application code.  Do NOT invoke this directly.
   */
  private static class ShutdownPreferencesCommitter extends Thread {
    private WeakReference<FilePhile>      instance;
    
    public ShutdownPreferencesCommitter(FilePhile instance) {
      super("FilePhile Shutdown Thread");
      super.setDaemon(false);
      
      this.instance = new WeakReference<FilePhile>(instance);
      
      return;
    }
    
    @Override
    public void run() {
      FilePhile      owner = instance.get();
      
      if (owner != null) {
        /* if the object that owned this thread is still around, save their data
         * otherwise, give up
         */
        owner.flushConfig();
        owner.masterSession.close();
        owner.unlockApplicationLock();
      }
      return;
    }
    
    @Override
    protected void finalize() throws Throwable {
      try {
        Runtime.getRuntime().removeShutdownHook(this);
      } catch (Throwable t) {
      }
      return;
    }
  }
  
  /**
   * Listener for preference changes in core preferences.
   */
  private class CorePreferenceChangeListener implements PreferenceChangeListener {
    public void preferenceChange(PreferenceChangeEvent event) {
      if (("name".equals(event.getKey()))||("password".equals(event.getKey()))) {
        String         newUsername, newPassword;
        
        /* update login credentials */
        newUsername = name();
        newPassword= password();
        if ((newUsername.length() > 0)&&(newPassword.length() > 0)) {
          masterSession.setCredentials(newUsername, newPassword);
        } else {
          masterSession.setCredentials(null, null);
        }
      }
      if (("localeLanguageCode".equals(event.getKey()))||("localeCountryCode".equals(event.getKey()))) {
        /* locale change */
        currentLocale = new Locale(corePreferences.get("localeLanguageCode", "en"), corePreferences.get("localeCountryCode", "US"));
        coreText = ResourceBundle.getBundle("com.api.filephile.resources.i18n.CoreText", currentLocale);
        guiText = ResourceBundle.getBundle("com.api.filephile.resources.i18n.GUIText", currentLocale);
      }
      if (("uploadSpeedLimit".equals(event.getKey()))||("speedLimitEngaged".equals(event.getKey()))) {
        /* update upload limit */
        outgoingRateLimiter.setRateLimit(corePreferences.getBoolean("speedLimitEngaged", false)?
            corePreferences.getDouble("uploadSpeedLimit", 0.0) * 1024.0 : 0.0);
      }
      if (("downloadSpeedLimit".equals(event.getKey()))||("speedLimitEngaged".equals(event.getKey()))) {
        /* update download limit */
        incomingRateLimiter.setRateLimit(corePreferences.getBoolean("speedLimitEngaged", false)?
            corePreferences.getDouble("downloadSpeedLimit", 0.0) * 1024.0 : 0.0);
      }
      if (("yield".equals(event.getKey()))) {
        /* update rate limiters */
        outgoingRateLimiter.setYieldMode(corePreferences.getBoolean("yield", false));
        incomingRateLimiter.setYieldMode(corePreferences.getBoolean("yield", false));
      }
      return;
    }
  }
  
  
}
