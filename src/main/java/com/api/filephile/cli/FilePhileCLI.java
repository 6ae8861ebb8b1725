/*
 * Drives a file-transfer client from the command line: it builds one FilePhile instance, walks the
 * arguments in order, and either runs a one-shot command that returns at once or collects settings
 * changes and send requests. If nothing asked for help and something asked to stay resident, it
 * enters a blocking loop that takes events from the FilePhile queue and prints them. Queued sends
 * wait in a map until the association list has arrived. Incoming transfers are approved into a
 * per-sender folder, and the transfer table is reprinted on each timer tick.
 */
package com.api.filephile.cli;

import com.api.filephile.Association;
import com.api.filephile.FilePhile;
import com.api.filephile.IllegalFileCharacterException;
import com.api.filephile.InsufficientFilePermissionsException;
import com.api.filephile.MasterErrors;
import com.api.filephile.NoMoreTransferSlotsAvailableException;
import com.api.filephile.OutgoingTransfer;
import com.api.filephile.RedundantTransferException;
import com.api.filephile.ScatterableFile;
import com.api.filephile.Transfer;
import com.api.filephile.UserStatusFlags;
import com.api.filephile.event.AssociationEvent;
import com.api.filephile.event.AssociationFailedEvent;
import com.api.filephile.event.EstablishingPeerToPeerConnectionEvent;
import com.api.filephile.event.FatalUnexpectedExceptionEvent;
import com.api.filephile.event.FilePhileEvent;
import com.api.filephile.event.IncomingTransferCompleteEvent;
import com.api.filephile.event.IncomingTransferEvent;
import com.api.filephile.event.MasterConnectionClosedEvent;
import com.api.filephile.event.OutgoingTransferCompleteEvent;
import com.api.filephile.event.UserStatusChangeEvent;
import com.api.filephile.event.WarningUnexpectedExceptionEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

/**
 * Main class for the FilePhile command line interface
 * 
 * Usage: Run this from the command line.
 */
public final class FilePhileCLI
{
	/**
	 * Options are handled left to right, and several of them end the program before later options
	 * are read. -settings, -addbuddy, -test, an invalid -set name and a missing -send path all
	 * return straight from the loop. Arguments not starting with a dash and not consumed by an
	 * option are skipped without comment.
	 */
	public static void main(String[] args)
	{		
		FilePhile phile;
		try {
			// Any Throwable from construction, including Errors, is printed and ends the run,
			// because every later step needs the instance.
			phile = new FilePhile();
		} catch (Throwable e) {
			e.printStackTrace();
			return;
		}
		
		// Only used to turn a master error code into text, by looking up the key "masterErrors."
		// followed by the code.
		ResourceBundle coreText = phile.coreText();
		
		SecureRandom random = new SecureRandom();
		// On SecureRandom, setSeed adds to the existing seed rather than replacing it. The
		// generator is later passed to Association.sendFile for each queued send.
		random.setSeed(System.currentTimeMillis());

		System.out.println("FilePhile Person-to-Person File Transfer Tool v1.2");
		System.out.println("(c)2008 Example Author, all rights reserved");
		System.out.println("By using FilePhile, you agree to the EULA");
		System.out.println("See: http://www.product.example/eula.html");
		System.out.println();

		// Command line parsing and forms of execution
		boolean justDisplayHelp = false; // should we just display help?
		boolean stayResident = false;
		HashMap groupsToSend = new HashMap(); // key: buddy's name (String), value: files to start sending (LinkedList of File)
		// With no arguments at all, only the usage text is printed.
		if (args.length == 0) {
			justDisplayHelp = true;
		} else {
			for(int i=0;i<args.length;++i) {
				String arg = args[i].trim();
				if (arg.startsWith("-")) {
					if ("-help".equals(arg)) {
						justDisplayHelp = true;
						// Breaking here keeps later options such as -set from clearing the help
						// flag again.
						break;
					} else if ("-settings".equals(arg)) {
						Preferences prefs = phile.corePreferences();
						// Iterates the library's own set of setting names, so the listing follows
						// that set's order.
						Object[] settings = FilePhile.VALID_CORE_SETTINGS.toArray();
						for(int j=0;j<settings.length;++j) {
							System.out.print(settings[j].toString() + ": ");
							// The password value is never echoed; an empty stored string counts as
							// not configured, just like a missing key.
							if (settings[j].toString().equals("password")) {
								if (prefs.get(settings[j].toString(),"").length() == 0)
									System.out.println("(not configured)");
								else System.out.println("******** (not shown)");
							} else System.out.println(prefs.get(settings[j].toString(),"(not configured)"));
						}
						return;
					} else if ("-set".equals(arg)) {
						// Needs two more arguments after -set. For example, with
						// {"-set","name","bob"} the length is 3 and i is 0, so 3 - 0 = 3 > 2 and
						// both values are read.
						if ((args.length - i) > 2) {
							String param = args[i + 1];
							String value = args[i + 2];
							// Skips the two consumed values so the outer loop does not treat them
							// as options.
							i += 2;
							if ((param != null)&&(value != null)) {
								param = param.trim();
								value = value.trim();
								// The password is routed through setPassword instead of the
								// preferences node, which is why it is checked before the
								// valid-name test.
								if (param.equals("password")) {
									phile.setPassword(value);
									justDisplayHelp = false;
									System.out.println(param + " = ******** (not shown)");
								} else if (!FilePhile.VALID_CORE_SETTINGS.contains(param)) {
									System.out.println("Error: '" + param + "' is not a valid setting.");
									return;
								} else {
									// The other settings are written straight to the core
									// preferences. If -set is the only option, the run ends after
									// this because neither help nor resident mode is selected.
									phile.corePreferences().put(param,value);
									justDisplayHelp = false;
									System.out.println(param + " = " + value);
								}
							}
						} else {
							justDisplayHelp = true;
							break;
						}
					} else if ("-receive".equals(arg)||"-passive".equals(arg)) {
						stayResident = true;
					} else if ("-send".equals(arg)) {
						// Same two-argument rule as -set: a buddy name and then a path.
						if ((args.length - i) > 2) {
							String key = args[i + 1];
							File val = new File(args[i + 2]);
							i += 2;
							// The path must exist now; a missing one aborts the whole run instead
							// of skipping that file.
							if (val.exists()) {
								// Paths for the same buddy collect in one list, in argument order,
								// so "-send a x -send a y" queues x then y for a.
								LinkedList<File> l = (LinkedList<File>)groupsToSend.get(key);
								if (l == null) {
									l = new LinkedList<File>();
									groupsToSend.put(key,l);
								}
								l.add(val);
								// Any successful -send forces the event loop, since sending can
								// only begin after login.
								stayResident = true;
								System.out.println("File/directory '" + val.getAbsolutePath() + "' queued to send after login.");
							} else {
								System.out.println("File/directory '" + val.getAbsolutePath() + "' does not exist.");
								return;
							}
						} else {
							justDisplayHelp = true;
							break;
						}
					}  else if ("-addbuddy".equals(arg)) {
						if ((args.length - i) > 1) {
							String buddy = args[i + 1];
							i += 1;
							// Starts an association request and then blocks on the event queue
							// until the master connection closes or the association succeeds or
							// fails. Other event types are read and dropped.
							phile.associate(buddy,0);
							FilePhileEvent e;
							while (true) {
								e = phile.eventQueue().block();
								switch(e.type()) {
									case FilePhileEvent.MASTER_CONNECTION_ESTABLISHED:
										System.out.println("Connection to master server established.");
										// This break leaves only the switch, so the loop keeps
										// waiting for the association result.
										break;
									case FilePhileEvent.MASTER_CONNECTION_CLOSED:
										System.out.println("Connection to master server closed: " + coreText.getString("masterErrors." + ((MasterConnectionClosedEvent)e).masterError));
										return;
									case FilePhileEvent.ASSOCIATION:
										System.out.println("Associated with '" + ((AssociationEvent)e).with + "'");
										return;
									case FilePhileEvent.ASSOCIATION_FAILED:
										System.out.println("Attempt to associate with '" + ((AssociationFailedEvent)e).with + "' failed");
										return;
								}
							}
						} else {
							justDisplayHelp = true;
							break;
						}
					}  else if ("-test".equals(arg)) {
						System.out.println("Testing connection and login to master server...");
						System.out.println();
						// Without a stored name and password there is no login to wait for, so the
						// wait below is skipped.
						if (phile.needsInitialSetup()) {
							System.out.println("You must set your name and password first.");
							return;
						} else {
							FilePhileEvent e;
							while (true) {
								e = phile.eventQueue().block();
								// Null events are skipped. Only the first connection established
								// or closed event ends the test, and any other event is ignored.
								if (e != null) {
									if (e.type() == FilePhileEvent.MASTER_CONNECTION_ESTABLISHED) {
										System.out.println("Connection to master server established and authenticated!");
										return;
									} else if (e.type() == FilePhileEvent.MASTER_CONNECTION_CLOSED) {
										System.out.println("Connection to master server failed: " + coreText.getString("masterErrors." + ((MasterConnectionClosedEvent)e).masterError));
										return;
									}
								}
							}
						}
					} else {
						// Any unrecognised dash option shows the help and stops parsing.
						justDisplayHelp = true;
						break;
					}
				}
			}
		}

		if (justDisplayHelp) {
			System.out.println("Usage: filephile -opt [<args>] ...");
			System.out.println();
			System.out.println("Command line options:");
			System.out.println("  -help                         Display this help");
			System.out.println("  -settings                     Show current FilePhile settings");
			System.out.println("  -set <setting> <value>        Change a setting");
			System.out.println("  -receive                      Listen for incoming transfers");
			System.out.println("  -passive                      Synonym for -receive");
			System.out.println("  -send <name> < file or path>   Send a file to another user");
			System.out.println("  -addbuddy <name>              Attempt to associate with a user");
			System.out.println("  -test                         Test connection to master server");
		} else if (stayResident) {
			// Network Event Loop
			System.out.println("Listening and transferring... press CTRL+C to end.");
			System.out.println();

			FilePhileEvent e;
			// This stays false until the first ASSOCIATIONS_UPDATED event, which keeps queued sends from starting
			// before associations exist.
			boolean listTransfersMode = false; // set once the server has sent the association list
			while (true) {
				e = phile.eventQueue().block();
				if (e != null) {
					switch(e.type()) {
						case FilePhileEvent.MASTER_CONNECTION_ESTABLISHED:
							System.out.println("Connection to master server established.");
							break;
						case FilePhileEvent.MASTER_CONNECTION_CLOSED:
							System.out.println("Connection to master server closed: " + coreText.getString("masterErrors." + ((MasterConnectionClosedEvent)e).masterError));
							// A non-fatal close is reported and the loop keeps waiting for further
							// events.
							if (MasterErrors.isFatal(((MasterConnectionClosedEvent)e).masterError)) {
								System.out.println("FilePhile terminated by a fatal error.");
								return;
							}
							break;
						case FilePhileEvent.ONE_SECOND_TIMER:
							// Start the queued sends once the association list is known, then show the transfer list
							if (listTransfersMode) {
								// The queued sends run on the first tick after the association
								// list arrives. The map is cleared afterwards whatever the
								// outcome, so a failed send is reported once and never retried.
								if (groupsToSend.size() > 0) {
									Iterator<Map.Entry> groups = groupsToSend.entrySet().iterator();
									Map.Entry g;
									while (groups.hasNext()) {
										g = groups.next();
										String user = (String)g.getKey();
										Iterator<File> filesIter = ((LinkedList<File>)g.getValue()).iterator();
										File file;
										while (filesIter.hasNext()) {
											file = filesIter.next();
											// The association is looked up again for each file, so
											// a buddy missing from the list gets one message per
											// queued file.
											Association a = phile.getAssociation(user);
											if (a == null) {
												System.out.println("The user '" + user + "' is not in your buddy list.");
											} else {
												try {
													// Each failure type is caught per file, so one bad
													// path does not stop the other queued files or
													// users.
													OutgoingTransfer task = a.sendFile(random,file,"");
													System.out.println("New outgoing transfer to '" + user + "' created:");
													ScatterableFile[] sf = task.files();
													for(int i=0;i<sf.length;++i) {
														System.out.print("  ");
														System.out.println(sf[i].path().getAbsolutePath());
													}
													System.out.println("Total size: " + task.totalBytes() + " bytes.");
												} catch (IllegalFileCharacterException ex) {
													System.out.println("File '" + ex.getMessage() + "' contains an illegal character in its name (/ or \\).");
												} catch (InsufficientFilePermissionsException ex) {
													System.out.println("File '" + ex.getMessage() + "' is not readable.");
												} catch (FileNotFoundException ex) {
													System.out.println("No files found at '" + file.getAbsolutePath() + "'.");
												} catch (IOException ex) {
													System.out.println("I/O error scanning files: " + ex.getMessage());
												} catch (NoMoreTransferSlotsAvailableException ex) {
													System.out.println("No more transfer slots are available.");
												} catch (RedundantTransferException ex) {
													System.out.println("The file '" + file.getAbsolutePath() + "' is already being (or has been) transferred.");
												}
											}
										}
									}
								}
								groupsToSend.clear();
							}
							// Runs on every tick, even before the association list arrives, and
							// prints nothing while no association has transfers.
							listTransfers(phile.associations());
							break;
						case FilePhileEvent.ASSOCIATIONS_UPDATED:
							ArrayList associations = phile.associations();
							boolean first = true;
							// The header is printed only when the list is non-empty, but the flag
							// at the end is set either way, so queued sends still run and report
							// unknown buddies.
							for(Iterator i=associations.iterator();i.hasNext();) {
								if (first) {
									first = false;
									System.out.println("Server updated association list:");
								}
								Association a = (Association)i.next();
								System.out.print("  ");
								System.out.print(a.withName());
								System.out.print(" (");
								if ((a.status() & UserStatusFlags.ONLINE) != 0) System.out.print("ONLINE");
								else System.out.print("OFFLINE");
								System.out.print(", user ID: ");
								System.out.print(a.withUserId());
								System.out.println(")");
								// Called for each listed association right after its status line
								// is printed.
								a.clearCancelledOrCompleted();
							}
							listTransfersMode = true;
							break;
						case FilePhileEvent.USER_STATUS_CHANGE:
							UserStatusChangeEvent statusChangeEvent = (UserStatusChangeEvent)e;
							System.out.println("User '" + statusChangeEvent.association.withName() + "' is now " + (((statusChangeEvent.newStatus & UserStatusFlags.ONLINE) != 0) ? "online." : "offline."));
							break;
						case FilePhileEvent.INCOMING_TRANSFER:
							{
								IncomingTransferEvent incomingEvent = (IncomingTransferEvent)e;
								// Falls back to the working directory when no default save path is
								// set. mkdirs creates any missing parent folders, and the exists
								// check covers the case where creation failed.
								File downloadDir = new File(phile.corePreferences().get("defaultSavePath","."));
								downloadDir.mkdirs();
								if (downloadDir.exists()) {
									// Incoming transfers are just automatically accepted on the CLI
									File downloadTo = new File(downloadDir,incomingEvent.association.withName());
									// Canonical paths are compared, so a sender name such as
									// "../x" that resolves outside the save folder is refused.
									// This break leaves the switch, so the transfer is neither
									// approved nor refused here.
									if (!isWithinDirectory(downloadDir,downloadTo)) {
										System.out.println("Incoming transfer from user '" + incomingEvent.association.withName() + "' not accepted: destination would be outside of '" + downloadDir.getAbsolutePath() + "'.");
										break;
									}
									downloadTo.mkdirs();
									System.out.println("Incoming transfer (approved automatically in command line mode):");
									System.out.println("  From user: " + incomingEvent.association.withName());
									System.out.println("  Base name: " + incomingEvent.baseName);
									System.out.println("  Total files: " + incomingEvent.totalTransferFiles);
									System.out.println("  Total bytes: " + incomingEvent.totalTransferBytes);
									System.out.println("  Destination path: " + downloadTo.getAbsolutePath());
									// Approval passes the sender subfolder as the transfer's
									// destination.
									incomingEvent.transfer.approve(downloadTo);
								}
							}
							break;
						case FilePhileEvent.INCOMING_TRANSFER_COMPLETE:
							{
								IncomingTransferCompleteEvent done = (IncomingTransferCompleteEvent)e;
								System.out.println("Transfer of '" + done.transfer.baseName() + "' from '" + done.association.withName() + "' complete.");
							}
							break;
						case FilePhileEvent.OUTGOING_TRANSFER_COMPLETE:
							{
								OutgoingTransferCompleteEvent done = (OutgoingTransferCompleteEvent)e;
								System.out.println("Transfer of '" + done.transfer.baseName() + "' to '" + done.association.withName() + "' complete.");
							}
							break;
						case FilePhileEvent.ESTABLISHING_P2P_CONNECTION:
							System.out.println("Establishing direct link with user '" + ((EstablishingPeerToPeerConnectionEvent)e).userName + "'");
							break;
							
						case FilePhileEvent.FATAL_UNEXPECTED_EXCEPTION:
							System.out.println("A fatal unexpected exception occurred:");
							((FatalUnexpectedExceptionEvent)e).exception.printStackTrace();
							return;
						case FilePhileEvent.WARNING_UNEXPECTED_EXCEPTION:
							System.out.println("Warning: a non-fatal unexpected exception occurred:");
							((WarningUnexpectedExceptionEvent)e).exception.printStackTrace();
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Prints one row per transfer across all associations. The header appears only when at least
	 * one transfer exists.
	 */
	private final static void listTransfers(Collection<Association> associations)
	{
		boolean first = true;
		for(Iterator<Association> ai=associations.iterator();ai.hasNext();) {
			Association a = ai.next();
			for(Iterator<Transfer> ti=a.transfers().iterator();ti.hasNext();) {
				Transfer t = ti.next();
				if (first) {
					first = false;
					System.out.println("------------------------------------------------------------------------------");
					System.out.println("In/Out Status    Transferred  Rate         To/From           Base Name");
					System.out.println("------------------------------------------------------------------------------");
				}
				if (t.isOutgoing()) System.out.print("OUT    ");
				else System.out.print("IN     ");
				if (t.isComplete()) System.out.print("COMPLETE  ");
				else if (t.isCancelled()) System.out.print("CANCELLED ");
				else System.out.print("OK        ");
				// Converts bytes to kilobytes with one decimal place. For example, 1536 bytes
				// gives 1536 / 102.4 = 15.0, which rounds to 15, and 15 / 10.0 prints as "1.5kb".
				printPadded(13,(Double.toString(Math.round(t.bytesComplete() / 102.4) / 10.0) + "kb"));
				// The rate uses the same rounding, so 5120 per second gives 50 / 10.0, printed as
				// "5.0kb/s".
				printPadded(13,(Double.toString(Math.round(t.rate() / 102.4) / 10.0) + "kb/s"));
				printPadded(18,a.withName());
				System.out.println(t.baseName());
			}
		}
	}

	/**
	 * Returns true when target is base itself or lies below it after both are resolved to
	 * canonical form, which removes "." and ".." parts and follows symbolic links. If either path
	 * cannot be resolved, the result is false, so the incoming transfer is refused.
	 */
	private final static boolean isWithinDirectory(File base,File target)
	{
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			if (targetPath.equals(basePath))
				return true;
			// The trailing separator stops a sibling such as "/dl2" from matching base "/dl". A
			// root path already ends with one, so no second separator is added.
			String prefix = basePath.endsWith(File.separator) ? basePath : (basePath + File.separator);
			return targetPath.startsWith(prefix);
		} catch (IOException ex) {
			return false;
		}
	}

	/**
	 * Prints val and then spaces up to the given width. A longer value is printed in full without
	 * cutting, which pushes the following columns right. For example, "1.5kb" at width 13 gets 8
	 * spaces.
	 */
	private final static void printPadded(int padding,String val)
	{
		int l = val.length();
		System.out.print(val);
		while (l < padding) {
			++l;
			System.out.print(' ');
		}
	}
}
