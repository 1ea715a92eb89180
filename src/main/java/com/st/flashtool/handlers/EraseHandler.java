/*
 * Erases the flash blocks selected in the active DeviceView, one native Erase call per block,
 * behind a modal progress dialog. execute copies the block table from the view into arrays and
 * fills a shared ConnectionInfo, then runs the loop on a forked, non-cancelable worker. The field
 * step carries progress across both the native progress callback and the skipped-block branch. The
 * first native error ends the loop; every run then restores the cursor and prints the end message.
 */
package com.st.flashtool.handlers;

import com.st.flashtool.drivers.ConnectionInfo;
import com.st.flashtool.drivers.ErrorsDescription;
import com.st.flashtool.drivers.SPCFlasherConnectDll;
import com.st.flashtool.ui.views.DeviceView;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class EraseHandler extends AbstractHandler {

	/**
	 * Shared by the erase loop for every block: only StartAddress and EndAddress change between
	 * Erase calls.
	 */
	private static ConnectionInfo ci;
	private static SPCFlasherConnectDll.ProgressCallback progressCallback;
	private static SPCFlasherConnectDll.EventCallback eventCallback;
	DeviceView dv;
	ErrorsDescription ed;

	int nRC;

	IProgressMonitor localMonitor;
	/**
	 * Next progress threshold on a 0..100 scale, advanced 2 points per worked unit to fit the
	 * 50-unit task; reset at the start of execute.
	 */
	int step = 0;
	/**
	 * Current block index; the progress callback scales its threshold by it.
	 */
	int nBlockCount = 0;
	int FlashBlockNum = 0;
	String stringMessage = "";

	int[] bFlashBlockStartAddress;
	int[] bFlashBlockEndAddress;
	int[] bFlashBlockSize;
	int[] bFlashBlockMirroredMask;
	boolean[] bFlashSelected;

	@Override
	public Object execute(final ExecutionEvent event) throws ExecutionException {
		ed = new ErrorsDescription();
		step = 0;

		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);

		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		dv = (DeviceView) page.getActivePart();

		dv.PrintSPC5FlasherConsole(Messages.EraseHandler_EraseStart);

		progressCallback = new SPCFlasherConnectDll.ProgressCallback() {
			@Override
			public void invoke(int total, int current) {
				int n;
				// Emits one worked unit per 2 points up to the current block's share of current.
				// Example with 4 blocks, block 0, current 50: limit (1*50)/4 = 12, so n runs
				// 0,2,...,12, seven units, and step becomes 14.
				for (n = step; n <= ((nBlockCount + 1) * current) / FlashBlockNum; n += 2) {
					localMonitor.worked(1);
				}
				step = n;
			}
		};

		eventCallback = new SPCFlasherConnectDll.EventCallback() {
			@Override
			public void invoke(int event, int value) {
			}
		};

		window.getShell().setCursor(window.getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));

		ci = new ConnectionInfo();
		ci.cbSize = ci.size();
		ci.uiChannel = dv.getInterfaceChannel();
		ci.strInterface = dv.getInterface();
		ci.strDevice = dv.getTargetDevice();
		ci.FlashStartAddress = dv.getFlashStartAddress();
		ci.FlashEndAddress = dv.getFlashEndAddress();
		ci.bConnected = 1;
		ci.hProgramThread = null;
		ci.hProgramThreadRunning = null;
		ci.progressCallback = progressCallback;
		ci.eventCallback = eventCallback;

		FlashBlockNum = dv.getFlashBlockNumber();

		bFlashBlockStartAddress = new int[FlashBlockNum];
		bFlashBlockEndAddress = new int[FlashBlockNum];
		bFlashBlockSize = new int[FlashBlockNum];
		bFlashBlockMirroredMask = new int[FlashBlockNum];
		bFlashSelected = new boolean[FlashBlockNum];

		nBlockCount = 0;
		while (nBlockCount < FlashBlockNum) {
			bFlashBlockStartAddress[nBlockCount] = dv.getFlashBlockStartAddress(nBlockCount);
			bFlashBlockEndAddress[nBlockCount] = dv.getFlashBlockEndAddress(nBlockCount);
			bFlashBlockSize[nBlockCount] = bFlashBlockEndAddress[nBlockCount] - bFlashBlockStartAddress[nBlockCount]
					+ 1;
			bFlashBlockMirroredMask[nBlockCount] = dv.getFlashBlockMirroredMask(nBlockCount);
			bFlashSelected[nBlockCount] = dv.getFlashBlockSelection(nBlockCount);
			nBlockCount++;
		}

		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(window.getShell());

			dialog.run(true, false, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) {
					localMonitor = monitor;
					int n;

					monitor.beginTask(Messages.EraseHandler_Erasing, 50);

					nBlockCount = 0;
					while (nBlockCount < FlashBlockNum) {

						if (bFlashSelected[nBlockCount] == false) {
							stringMessage = String.format(Messages.EraseHandler_BlockRangeNotErased,
									nBlockCount, bFlashBlockStartAddress[nBlockCount], bFlashBlockEndAddress[nBlockCount]);
							dv.PrintSPC5FlasherConsole(stringMessage);

							// A skipped block still advances progress to its full share. Example
							// with 4 blocks from step 0: block 0 has limit 25, so n runs 0..24,
							// thirteen units, leaving step at 26.
							for (n = step; n <= ((nBlockCount + 1) * 100) / FlashBlockNum; n += 2) {
								localMonitor.worked(1);
							}
							step = n;

						} else {
							// A mask of 0 means the addresses are used as read; otherwise both
							// ends are ANDed with the mask, e.g. 0x10000 & 0xFFFF gives 0.
							if (bFlashBlockMirroredMask[nBlockCount] == 0) {
								ci.StartAddress = bFlashBlockStartAddress[nBlockCount];
								ci.EndAddress = bFlashBlockEndAddress[nBlockCount];
							} else {
								ci.StartAddress = bFlashBlockStartAddress[nBlockCount]
										& bFlashBlockMirroredMask[nBlockCount];
								ci.EndAddress = bFlashBlockEndAddress[nBlockCount]
										& bFlashBlockMirroredMask[nBlockCount];
							}

							final SPCFlasherConnectDll fdll = SPCFlasherConnectDll.INSTANCE;
							nRC = fdll.Erase(ci);

							if (nRC != 0) {
								// Only the low 16 bits select the description, e.g. 0x00010005
								// looks up 5. This local shadows the field.
								String stringMessage = ed.getErrorDescription(nRC & 0xFFFF);
								dv.PrintSPC5FlasherConsole(stringMessage);
								// Stops at the first failing block; later blocks get no message,
								// and monitor.done still runs.
								break;
							}
							stringMessage = String.format(Messages.EraseHandler_BlockRangeErased,
									nBlockCount, bFlashBlockStartAddress[nBlockCount], bFlashBlockEndAddress[nBlockCount]);
							dv.PrintSPC5FlasherConsole(stringMessage);
						}
						nBlockCount++;
					}
					monitor.done();
				}
			});
		} catch (InvocationTargetException e) {
			// InvocationTargetException wraps an exception thrown inside run; both failures set
			// nRC to -1 and print the error message.
			e.printStackTrace();
			nRC = -1;
			dv.PrintSPC5FlasherConsole(Messages.EraseHandler_ErrorErasing);
		} catch (InterruptedException e) {
			e.printStackTrace();
			nRC = -1;
			dv.PrintSPC5FlasherConsole(Messages.EraseHandler_ErrorErasing);
		}

		window.getShell().setCursor(null);

		dv.PrintSPC5FlasherConsole(Messages.EraseHandler_EraseEnd);

		return null;
	}
}
