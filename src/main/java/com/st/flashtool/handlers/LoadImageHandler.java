/*
 * Lets the user pick a hex or S19 file and loads it into the active DeviceView one flash block at
 * a time. For each block the native parser is asked only for data inside that block's range. The
 * returned words are copied into the view, the native buffer is freed, and the block is selected
 * or deselected according to whether data was found. Cancelling the dialog prints the abort
 * message and returns true; otherwise the method returns null.
 */
package com.st.flashtool.handlers;

import com.st.flashtool.drivers.ErrorsDescription;
import com.st.flashtool.drivers.SPCFlasherConnectDll;
import com.st.flashtool.ui.views.DeviceView;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class LoadImageHandler extends AbstractHandler {

	private static DeviceView dv;
	int nRC;
	ErrorsDescription ed;
	int nImageStartAddress;
	int nImageEndAddress;
	int nImageSize;
	int[] nImage;
	int[] nReadImage;
	File selFile;
	IProgressMonitor localMonitor;
	String stringMessage;

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {

		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);

		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// The active part must be a DeviceView, otherwise this cast throws ClassCastException; dv
		// is static, so it is shared across handler instances.
		dv = (DeviceView) page.getActivePart();

		stringMessage = String.format(Messages.LoadImageHandler_StartLoading);
		dv.PrintSPC5FlasherConsole(stringMessage);

		ed = new ErrorsDescription();

		// Default file name proposed by the dialog, prefixed with the platform separator.
		String filename = File.separator + Messages.Handlers_tmp;

		FileDialog openFileDialog = new FileDialog(window.getShell(), SWT.OPEN);

		openFileDialog.setFilterNames(new String[] { Messages.Handlers_HexFiles, Messages.Handlers_S19Files,
				Messages.Handlers_AllFiles });

		openFileDialog.setFilterExtensions(new String[] { Messages.Handlers_Hex, Messages.Handlers_S19, Messages.Handlers_All });
		openFileDialog.setFilterPath(Messages.Handlers_CDisk);
		openFileDialog.setFileName(filename);
		String fn = openFileDialog.open();

		if (fn != null) {
			String pathName = openFileDialog.getFilterPath();
			// Ensures a separator between the chosen directory and the file name.
			if (pathName.charAt(pathName.length() - 1) != File.separatorChar) {
				pathName += File.separatorChar;
			}
			String selFileName = pathName + openFileDialog.getFileName();

			window.getShell().setCursor(window.getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));

			stringMessage = String.format(Messages.LoadImageHandler_ImageName, selFileName);

			dv.PrintSPC5FlasherConsole(stringMessage);

			// Out parameters filled by the parser: the first and last address found, and a native
			// buffer holding the data.
			IntByReference StartAddress = new IntByReference(0);
			IntByReference EndAddress = new IntByReference(0);
			PointerByReference Image = new PointerByReference();
			int FlashBlockStartAddress;
			int FlashBlockEndAddress;
			int FlashBlockSize;

			int FlashBlockNum = dv.getFlashBlockNumber();

			dv.InitFlashBlockMapArray();

			int nBlockCount = 0;
			while (nBlockCount < FlashBlockNum) {
				FlashBlockStartAddress = dv.getFlashBlockStartAddress(nBlockCount);
				FlashBlockEndAddress = dv.getFlashBlockEndAddress(nBlockCount);
				FlashBlockSize = FlashBlockEndAddress - FlashBlockStartAddress + 1;

				stringMessage = String.format(Messages.LoadImageHandler_BlockRange,
						nBlockCount, FlashBlockStartAddress, FlashBlockEndAddress);
				dv.PrintSPC5FlasherConsole(stringMessage);

				final SPCFlasherConnectDll fdll = SPCFlasherConnectDll.INSTANCE;
				// The file is parsed again for every block, limited to that block's start and
				// size; a return of 0 means success.
				nRC = fdll.ParseHexFile_FlashBlock(FlashBlockStartAddress, FlashBlockSize, selFileName, StartAddress,
						EndAddress, Image);

				if (nRC == 0) {
					nImageStartAddress = StartAddress.getValue();
					nImageEndAddress = EndAddress.getValue();
					// Inclusive range, e.g. 0x1000..0x100F gives 16 entries.
					nImageSize = nImageEndAddress - nImageStartAddress + 1;

					dv.SetImageStartAddress(nBlockCount, nImageStartAddress);
					dv.SetImageEndAddress(nBlockCount, nImageEndAddress);

					// Equal start and end counts as no data, so the block is deselected and
					// nothing is copied.
					if (nImageStartAddress == nImageEndAddress) {
						dv.SelectFlashBlock(nBlockCount, false);
						stringMessage = String.format(Messages.LoadImageHandler_NoData);
						dv.PrintSPC5FlasherConsole(stringMessage);
					} else {
						dv.SelectFlashBlock(nBlockCount, true);

						Pointer ImagepVals = Image.getValue();

						nImage = new int[nImageSize];

						for (int i = 0; i < nImageSize; i++) {
							// One native int per entry, read at byte offset i times the native int
							// size, e.g. entry 3 at offset 12 where int is 4 bytes.
							nImage[i] = ImagepVals.getInt(i * Native.getNativeSize(int.class));
							dv.LoadFlashBlockData(nBlockCount, i, nImage[i]);
						}

						// Frees the parser's buffer; it is read only before this call.
						fdll.CleanImage(ImagepVals);

						stringMessage = String.format(Messages.LoadImageHandler_LoadedRange,
								nImageStartAddress, nImageEndAddress, nImageSize);
						dv.PrintSPC5FlasherConsole(stringMessage);

						dv.SetImageFileName(selFileName);
						// Flags are updated per block, so after the loop they reflect the last
						// block that either held data or failed to parse; blocks with no data
						// leave them unchanged.
						dv.SetImageLoadedFlag(true);
						dv.EnableProgramCommand(true);
					}
				} else {
					stringMessage = Messages.LoadImageHandler_FileFormatError;
					dv.PrintSPC5FlasherConsole(stringMessage);
					dv.SetImageLoadedFlag(false);
					dv.EnableProgramCommand(false);
				}

				nBlockCount++;
			}

			window.getShell().setCursor(null);

			dv.PrintSPC5FlasherConsole(Messages.LoadImageHandler_LoadingEnd);

			return null;

		} else {
			stringMessage = Messages.LoadImageHandler_aborted;
			dv.PrintSPC5FlasherConsole(stringMessage);
			return true;
		}

	}
}
