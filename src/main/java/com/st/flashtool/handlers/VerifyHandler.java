/*
 * Compares flash memory read back from a target device with a reference image, in one of two modes
 * chosen in an options dialog. execute fills a ConnectionInfo record from the active DeviceView
 * and binds a progress callback. It then either parses a hex or S19 file the user picks and reads
 * the same address range, or walks the flash blocks selected in the view and checks each against
 * the image the view already holds. Each read runs in a ProgressMonitorDialog on a worker thread.
 * The runnables share the return code, verify flag, monitor and image arrays with execute through
 * instance fields. Results, mismatch addresses and errors go to the view's console.
 */
package com.st.flashtool.handlers;

import com.st.flashtool.drivers.ConnectionInfo;
import com.st.flashtool.drivers.ErrorsDescription;
import com.st.flashtool.drivers.SPCFlasherConnectDll;
import com.st.flashtool.ui.views.DeviceView;
import com.st.flashtool.ui.views.VerifyOptionsDialog;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class VerifyHandler extends AbstractHandler implements IHandler {

	Shell activeShell = null;
	/**
	 * Kept in static fields so the JNA callback objects stay reachable while the native library
	 * may still call them.
	 */
	private static ConnectionInfo ci;
	private static SPCFlasherConnectDll.ProgressCallback progressCallback;
	private static SPCFlasherConnectDll.EventCallback eventCallback;
	private static DeviceView dv;
	private static VerifyOptionsDialog od;
	ErrorsDescription ed;
	int nRC;

	int nImageStartAddress;
	int nImageStartAddressHexFile;
	int nImageEndAddress;
	int nImageSize;
	int[] nImageLoaded;
	int[] nImageRead;
	int[] nImage;
	int[] nReadImage;
	File selFile;

	IProgressMonitor localMonitor;

	/**
	 * Highest percentage already reported to the progress monitor; progressCallback compares
	 * against it and resets it to 0 at completion.
	 */
	int step = 0;

	String stringMessage;

	/**
	 * Stays 0 while bytes match and becomes 1 at the first mismatch, which also stops the compare
	 * loop; FirstVerifyAddress then holds that byte's address.
	 */
	int VerifyFlag = 0;
	int FirstVerifyAddress = 0x0;

	// FlashBlock
	int FlashBlockNum = 0;
	int FlashBlockStartAddress;
	int FlashBlockEndAddress;
	int FlashBlockSize;
	int FlashBlockMirroredMask;
	boolean FlashSelected;
	int nBlockCount = 0x0;
	int nBlockReadCount = 0x0;

	public Object execute(ExecutionEvent event) throws ExecutionException {

		ci = new ConnectionInfo();
		ed = new ErrorsDescription();
		step = 0;
		VerifyFlag = 0;
		// The cast requires the active workbench part to be a DeviceView.
		dv = (DeviceView) PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().getActivePart();

		// retrieve active shell
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				// The shell is read on the UI thread through syncExec, and it parents the dialogs
				// and carries the wait cursor for the rest of the command.
				activeShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
						.getShell();
			}
		});

		dv.PrintSPC5FlasherConsole(Messages.VerifyHandler_Start);

		progressCallback = new SPCFlasherConnectDll.ProgressCallback() {
			public void invoke(int pTotal, int pWorked) {
				// Moves the monitor by at most one unit per call, whenever the integer percentage
				// passes step; for example, pTotal 1000 and pWorked 250 give 25, so if step is 10
				// one unit is added and step becomes 11. When pWorked equals pTotal it adds 100
				// units and resets step. That case also covers pTotal 0 with pWorked 0, so no
				// division by zero happens there.
				if (pTotal == pWorked) {
					localMonitor.worked(100);
					step = 0;
				} else {
					if ((100 * pWorked / pTotal) > step) {
						localMonitor.worked(1);
						step++;
					}
				}
			}
		};

		eventCallback = new SPCFlasherConnectDll.EventCallback() {
			public void invoke(int pEventCode, int pParam) {
			}
		};

		// Open Verify dialog box
		od = new VerifyOptionsDialog(activeShell);
		od.create();
		// Cancelling the options dialog ends the command before any connection data is set up.
		if (od.open() == Window.CANCEL) {
			dv.PrintSPC5FlasherConsole(Messages.Handlers_Aborted);
			dv.PrintSPC5FlasherConsole(Messages.VerifyHandler_End);
			return null;
		}

		// setup the connection information
		ci.cbSize = ci.size();
		// Every connection parameter comes from the view's current settings.
		ci.uiChannel = dv.getInterfaceChannel();
		ci.strInterface = dv.getInterface();
		ci.strDevice = dv.getTargetDevice();
		ci.FlashStartAddress = dv.getFlashStartAddress();
		ci.FlashEndAddress = dv.getFlashEndAddress();
		ci.strPWD = dv.getPassword();
		ci.strExtFreq = dv.getExternalQuartz();

		// get the baudrate/Speed
		if (ci.strInterface.indexOf(Messages.Handlers_CAN) > 0) {
			ci.strSpeed = dv.getCanBaudrate(ci.strExtFreq);
		} else if (ci.strInterface.indexOf(Messages.Handlers_UART) > 0) {
			if (ci.strDevice.contains(Messages.Handlers_SPC56)) {
				ci.strSpeed = dv.getUartSPC56Baudrate(ci.strExtFreq);
			} else if (ci.strDevice.contains(Messages.Handlers_SPC57)
					|| ci.strDevice.contains(Messages.Handlers_SPC58)) {
				ci.strSpeed = dv.getUartSPC57Baudrate(ci.strExtFreq);
			}
		} else {
			// An interface string matching neither CAN nor UART shows a warning, but the command
			// still goes on with speed "0". A UART device that is neither SPC56 nor SPC57/58
			// leaves strSpeed as it was.
			MessageDialog.open(MessageDialog.WARNING, activeShell,
					Messages.VerifyHandler_FlashTool, Messages.Handlers_WrongIF,
					SWT.SHEET);
			ci.strSpeed = "0"; //$NON-NLS-1$
		}

		// set run flag to 1 , we can run
		ci.bConnected = 1;
		ci.hProgramThread = null; // null for Java as no thread handle is required
		ci.hProgramThreadRunning = null; // null for Java as no thread handle is required

		// bind the callbacks
		ci.progressCallback = progressCallback;
		ci.eventCallback = eventCallback;

		// change to blocking cursor
		activeShell.setCursor(activeShell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));

		// Verify Option
		if (!od.verifyByBlock) {
			// With neither verify mode selected, the command only logs a message and restores the
			// cursor.
			if (!od.verifyByAddress) { // not verifyByAddress && not verifyByBlock
										// --> Nothing Selected!
				dv.PrintSPC5FlasherConsole(Messages.VerifyHandler_NoSelection);
				dv.PrintSPC5FlasherConsole(Messages.VerifyHandler_End);
				activeShell.setCursor(null);
				return null;
			} else { // not verifyByBlock but verifyByAddress

				// get the dll instance
				SPCFlasherConnectDll fdll = SPCFlasherConnectDll.INSTANCE;

				// Select file for Verify
				String filename = File.separator + Messages.Handlers_tmp;
				FileDialog openFileDialog = new FileDialog(activeShell, SWT.OPEN);

				openFileDialog.setFilterNames(new String[] {
						Messages.Handlers_HexFiles, Messages.Handlers_S19Files,
						Messages.Handlers_AllFiles });
				openFileDialog.setFilterExtensions(new String[] {
						Messages.Handlers_Hex, Messages.Handlers_S19,
						Messages.Handlers_All }); // Windows
				openFileDialog.setFilterPath(Messages.Handlers_CDisk); // Windows
				openFileDialog.setFileName(filename);
				// Open file dialog, show the dlog
				String fn = openFileDialog.open(); // wait

				// A null result means the file dialog was cancelled, so the command ends with the
				// cursor restored.
				if (fn == null) { // No Selection, pressed Cancel button
					dv.PrintSPC5FlasherConsole(Messages.Handlers_Aborted);
					dv.PrintSPC5FlasherConsole(Messages.VerifyHandler_End);
					activeShell.setCursor(null);
					return true;
				}

				String pathName = openFileDialog.getFilterPath();

				// Adds a trailing separator when the filter path lacks one, so that appending the
				// file name forms a valid path.
				if ((pathName.charAt(pathName.length() - 1)) != File.separatorChar) { // make sure is a separator in the end
					pathName += File.separatorChar;
				}
				String selFileName = pathName + openFileDialog.getFileName();
				ci.strHexFileName = selFileName;

				// Print File name
				String stringMessage = String.format("Image file name: %s", //$NON-NLS-1$
						selFileName);
				dv.PrintSPC5FlasherConsole(stringMessage);

				dv.PrintSPC5FlasherConsole(Messages.VerifyHandler_StartAddr);

				// parse the HEX fileName
				IntByReference StartAddress = new IntByReference(0x0);
				IntByReference StartAddressHexFile = new IntByReference(0x0);
				IntByReference EndAddress = new IntByReference(0x0);

				int flashStartAddress = dv.getFlashStartAddress();
				int flashEndAddress = dv.getFlashEndAddress();
				// The bounds are inclusive: start 0x00000000 and end 0x0007FFFF give 0x00080000
				// bytes.
				int flashSize = flashEndAddress - flashStartAddress + 1;
				PointerByReference Image = new PointerByReference(); // pointer holder

				int flashMirrorMask = 0x0FFFFFFF;
				// derive the mirror mask from the mirrored flash start address, if any
				int flashMirroredStartAddress = dv.getFlashMirroredStartAddress();
				if ( flashMirroredStartAddress != 0 ) {
					// For example, flash start 0x00000000 and mirrored start 0x08000000 give mask
					// 0x07FFFFFF. With no mirrored start, the 0x0FFFFFFF default is passed.
					flashMirrorMask = flashMirroredStartAddress - flashStartAddress - 1;
				}
				// The native parser returns the image bounds, the start address as written in the
				// file, and a pointer to a native image buffer. Any nonzero return code is
				// reported as a file format error.
				nRC = fdll.ParseHexFile(flashStartAddress,
						flashSize,
						flashMirrorMask,
						selFileName,
						StartAddress,
						EndAddress,
						StartAddressHexFile,
						Image);

				if (nRC != 0x0) {
					dv.PrintSPC5FlasherConsole(Messages.VerifyHandler_FileFormatError);
					dv.PrintSPC5FlasherConsole(Messages.VerifyHandler_End);
					activeShell.setCursor(null);
					return null;
				}

				// fill JNA structure
				nImageStartAddress = StartAddress.getValue();
				nImageEndAddress = EndAddress.getValue();
				// Inclusive range, so equal start and end give a size of 1.
				nImageSize = nImageEndAddress - nImageStartAddress + 1;
				nImageStartAddressHexFile = StartAddressHexFile.getValue();
				Pointer ImagepVals = Image.getValue();

				// retrieve the memory region
				nImage = new int[nImageSize];
				for (int i = 0; i < nImageSize; i++) {
					// Each entry is read as a native int at offset i times the int size; only its
					// low byte is compared later.
					nImage[i] = ImagepVals.getInt(Native.getNativeSize(int.class) * i);
				}

				// Releases the native buffer once it has been copied into nImage, so ImagepVals
				// must not be read after this call.
				fdll.CleanImage(ImagepVals);
				// Print the image information
				stringMessage = String.format("Start Address: 0x%08X End Address: 0x%08X Size: 0x%08X ", nImageStartAddressHexFile, nImageStartAddressHexFile + nImageSize - 1, nImageSize); //$NON-NLS-1$
				dv.PrintSPC5FlasherConsole(stringMessage);

				/* update the ci record for Verify Option ReadAddress */
				ci.StartAddress = nImageStartAddress;
				ci.EndAddress = nImageEndAddress;

				// Start Verify Address
				try {
					ProgressMonitorDialog dialog = new ProgressMonitorDialog(activeShell);

					// The first argument forks the runnable onto a non-UI thread, and the second
					// makes it non-cancelable; execute blocks until it finishes.
					dialog.run(true, false, new IRunnableWithProgress() {
						public void run(IProgressMonitor monitor) {

							// Must be set before ReadMemory starts, because progressCallback calls
							// localMonitor while the read is running.
							localMonitor = monitor;
							PointerByReference Image = new PointerByReference(); // pointer
							monitor.beginTask(
									Messages.VerifyHandler_Ongoing,
									200);
							SPCFlasherConnectDll fdll = SPCFlasherConnectDll.INSTANCE;
							nRC = fdll.ReadMemory(ci, Image);

							if (nRC == 0) {
								Pointer ImagepVals = Image.getValue();
								nReadImage = new int[(ci.EndAddress - ci.StartAddress + 0x01)];
								for (int i = 0; i <= (ci.EndAddress - ci.StartAddress); i++) {
									nReadImage[i] = ImagepVals.getInt(Native.getNativeSize(int.class) * i);
								}
							} else {
								// Only the low 16 bits of the return code select the error
								// description.
								String stringMessage = ed.getErrorDescription(nRC & 0xFFFF); // errors check
								dv.PrintSPC5FlasherConsole(stringMessage);
							}
							monitor.done();
						}
					});
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					// Any exception becomes -1, which masks to 0xFFFF for the description lookup.
					// A nonzero nRC also skips the data compare below.
					nRC = -1;
					dv.PrintSPC5FlasherConsole(ed.getErrorDescription(nRC & 0xFFFF));
				} catch (InterruptedException e) {
					e.printStackTrace();
					nRC = -1;
					dv.PrintSPC5FlasherConsole(ed.getErrorDescription(nRC & 0xFFFF));
				}

				// Compare the DATA, only when the read succeeded
				if (nRC == 0) {
					// Compares low bytes from offset 0 and stops at the first difference. The
					// reported address is offset from the hex-file start address; for example, a
					// file start of 0x00FC0000 and a mismatch at i 0x10 give 0x00FC0010.
					int i = 0;
					while ((i <= (ci.EndAddress - ci.StartAddress))
							&& (VerifyFlag == 0)) {
						if ((nReadImage[i] & 0xFF) != (nImage[i] & 0xFF)) {
							VerifyFlag = 1;
							FirstVerifyAddress = nImageStartAddressHexFile + i;
						} else {
							i++;
						}
					}

					// display the results
					if (VerifyFlag == 0) {
						// Image loaded is identical to the Read Image
						dv.PrintSPC5FlasherConsole(Messages.VerifyHandler_SuccessIdentical);
					} else {
						// The message format takes the first mismatching address as its argument.
						stringMessage = String.format(Messages.VerifyHandler_SuccessNotIdentical, FirstVerifyAddress);
						dv.PrintSPC5FlasherConsole(stringMessage);
					}
				}
			}
		} else { // verifyByBlock selected
			// Block mode compares against the image the view already holds, so without a loaded
			// image the command ends and returns false.
			if (dv.GetImageLoadedFlag() != true) {
				// We don't have the image loaded in memory, return
				dv.PrintSPC5FlasherConsole(Messages.VerifyHandler_PleaseSelect);
				dv.PrintSPC5FlasherConsole(Messages.VerifyHandler_End);
				activeShell.setCursor(null);
				return false;
			} else {
				dv.PrintSPC5FlasherConsole(Messages.VerifyHandler_StartOnSelection);

				// Each block's range, mirror mask and selection flag come from the view;
				// unselected blocks are skipped.
				FlashBlockNum = dv.getFlashBlockNumber();

				for (nBlockCount = 0; nBlockCount < FlashBlockNum; nBlockCount++) {
					FlashBlockStartAddress = dv.getFlashBlockStartAddress(nBlockCount);
					FlashBlockEndAddress = dv.getFlashBlockEndAddress(nBlockCount);
					FlashBlockSize = FlashBlockEndAddress - FlashBlockStartAddress + 1;
					FlashBlockMirroredMask = dv.getFlashBlockMirroredMask(nBlockCount);
					FlashSelected = dv.getFlashBlockSelection(nBlockCount);
					if (FlashSelected == true) { // then read out flash data

						stringMessage = String.format("Flash Block selected -> block number %d Start Address: 0x%08X End Address: 0x%08X ", nBlockCount, FlashBlockStartAddress, FlashBlockEndAddress); //$NON-NLS-1$
						dv.PrintSPC5FlasherConsole(stringMessage);

						// each block gets its own verify result
						VerifyFlag = 0;

						// loading Image and store into Struct Verify By Block
						nImageLoaded = new int[FlashBlockSize];
						// Declared final so the anonymous runnable below can use them. The loaded
						// data covers the image range for this block, copied one entry per byte
						// from the view.
						final int nImageLoadedStartAddress = dv.GetImageStartAddress(nBlockCount);
						final int nImageLoadedEndAddress = dv.GetImageEndAddress(nBlockCount);
						int nImageLoadedSize = nImageLoadedEndAddress	- nImageLoadedStartAddress + 1;

						for (int i = 0; i < nImageLoadedSize; i++) {
							nImageLoaded[i] = dv.GetFlashBlockData(nBlockCount, i);
						}

						/* Start Verifying */
						try {
							ProgressMonitorDialog dialog = new ProgressMonitorDialog(activeShell);

							dialog.run(true, false, new IRunnableWithProgress() {
								public void run(IProgressMonitor monitor) {
									localMonitor = monitor;
									PointerByReference Image = new PointerByReference();
									monitor.beginTask(Messages.Handlers_Verifying, 50);
									// A zero mask uses the image addresses as they are. Otherwise
									// the AND maps a mirrored address into the physical range; for
									// example, 0x08001000 & 0x07FFFFFF gives 0x00001000.
									if (FlashBlockMirroredMask == 0) { //!FlashMirrored
										ci.StartAddress = nImageLoadedStartAddress;
										ci.EndAddress = nImageLoadedEndAddress;
									} else { //FlashMirrored
										ci.StartAddress = nImageLoadedStartAddress & FlashBlockMirroredMask;
										ci.EndAddress = nImageLoadedEndAddress & FlashBlockMirroredMask;
									}

									SPCFlasherConnectDll fdll = SPCFlasherConnectDll.INSTANCE;
									nRC = fdll.ReadMemory(ci, Image);

									if (nRC == 0) {
										Pointer ImagepVals = Image.getValue();
										nImageRead = new int[nImageLoadedSize];
										for (int i = 0; i < nImageLoadedSize; i++) {
											nImageRead[i] = ImagepVals.getInt(Native.getNativeSize(int.class) * i);
										}

										int i = 0;
										// Same first-mismatch scan as in address mode, but the
										// reported address is offset from the unmasked image start
										// of this block.
										while ((i < nImageLoadedSize)	&& (VerifyFlag == 0)) {
											if ((nImageLoaded[i] & 0xFF) != (nImageRead[i] & 0xFF)) {
												VerifyFlag = 1;
												FirstVerifyAddress = nImageLoadedStartAddress + i;
											} else {
												i++;
											}
										}

										if (VerifyFlag == 0) {
											// Image loaded is identical to the Read Image
											dv.PrintSPC5FlasherConsole(Messages.VerifyHandler_SuccessBlockIdentical);
										} else {
											stringMessage = String.format(Messages.VerifyHandler_SuccessBlockNotIdentical,FirstVerifyAddress);
											dv.PrintSPC5FlasherConsole(stringMessage);
										}
									} else {
										// A failed read is reported for this block only, and the
										// loop goes on to the next selected block.
										String stringMessage = ed.getErrorDescription(nRC & 0xFFFF); // errors check
										dv.PrintSPC5FlasherConsole(stringMessage);
									}
									monitor.done();
								}
							}); // end for dialog.run
						} catch (InvocationTargetException e) {
							e.printStackTrace();
							nRC = -1;
							dv.PrintSPC5FlasherConsole(ed.getErrorDescription(nRC & 0xFFFF));
						} catch (InterruptedException e) {
							e.printStackTrace();
							nRC = -1;
							dv.PrintSPC5FlasherConsole(ed.getErrorDescription(nRC & 0xFFFF));
						}
					}
				} // end for loop of FlashBlockNum
			}
		}

		// Restores the normal cursor after either mode finishes, including after read errors.
		activeShell.setCursor(null);
		dv.PrintSPC5FlasherConsole(Messages.VerifyHandler_End);
		return null;
	}
}
