/*
 * Runs a blank check over the flash blocks chosen in the active device view and reports each
 * result on its console. execute first copies the block layout and selections from the view into
 * arrays, and fills the connection record that is passed to the native BlankCheck call. It then
 * runs a forked, non-cancelable progress dialog that walks the blocks in order. The instance
 * fields step, nBlockCount and localMonitor are shared between that loop and the progress
 * callback, which the native code may call while a block is being checked.
 */
package com.st.flashtool.handlers;

import com.st.flashtool.drivers.ConnectionInfo;
import com.st.flashtool.drivers.ErrorsDescription;
import com.st.flashtool.drivers.SPCFlasherConnectDll;
import com.st.flashtool.ui.views.DeviceView;
import com.sun.jna.ptr.IntByReference;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * This Class implements the handler for the Blank Check command.
 *
 */
public class BlankCheckHandler extends AbstractHandler implements IHandler 
{
	ErrorsDescription ed;
	/**
	 * Static, so the record passed to native code stays reachable after execute returns.
	 */
	private static ConnectionInfo ci;
	/**
	 * JNA callbacks must stay strongly referenced while native code can call them; the static
	 * fields hold them.
	 */
	private static SPCFlasherConnectDll.ProgressCallback progressCallback;
	private static SPCFlasherConnectDll.EventCallback eventCallback;
	DeviceView dv;
	/**
	 * Count of flash blocks, refreshed on each execute; it sizes the per-block arrays and divides
	 * the progress ranges.
	 */
	int FlashBlockNum = 0;
	String stringMessage = "";
	
	int[] bFlashBlockStartAddress;
	int[] bFlashBlockEndAddress;
	int[] bFlashBlockSize;
    int[] bFlashBlockMirroredMask;
	boolean[] bFlashSelected;
	
	int nRC;
	IProgressMonitor localMonitor;
	/**
	 * Last progress mark reached, in steps of two; with a task of 50 units, each worked(1) covers
	 * two marks of a 0–100 scale.
	 */
	int step = 0;
	int nBlockCount = 0;
	int BCFlag = 0;
	
	public Object execute(ExecutionEvent event) throws ExecutionException {

		ed = new ErrorsDescription();
		// Progress restarts from zero on each run because the handler instance is reused.
		step = 0;
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		dv = (DeviceView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart();

		dv.PrintSPC5FlasherConsole("Start blanck check.");
		progressCallback = new SPCFlasherConnectDll.ProgressCallback() {
			// Advances the monitor up to the share that belongs to the current block, scaled by
			// the value the native side reports in current. Marks already passed are skipped
			// because the loop starts from step.
			public void invoke(int total, int current) {
				int n = step;
				for (n = step ; n <= ((nBlockCount+1) * current) / FlashBlockNum ; n += 2) {
					localMonitor.worked(1);	
				}
				step = n;
			}
		};
		
		eventCallback = new SPCFlasherConnectDll.EventCallback() {
			public void invoke(int event, int value) {
			}
		};
		
		// Wait cursor for the whole run; it is cleared at the end even after an exception.
		window.getShell().setCursor(window.getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));

		ci = new ConnectionInfo();
		// Native code reads the record's size from cbSize, which is taken from the JNA layout.
		ci.cbSize = ci.size();
		
		ci.uiChannel = dv.getInterfaceChannel();
		ci.strInterface = dv.getInterface();
		ci.strDevice = dv.getTargetDevice();
		
		ci.FlashStartAddress = dv.getFlashStartAddress();
		ci.FlashEndAddress = dv.getFlashEndAddress();

		// Marks the record as describing an open connection.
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
		for (nBlockCount = 0 ; nBlockCount <  FlashBlockNum ; nBlockCount++ ) {
			bFlashBlockStartAddress[nBlockCount] = dv.getFlashBlockStartAddress(nBlockCount);
			bFlashBlockEndAddress[nBlockCount] = dv.getFlashBlockEndAddress(nBlockCount);
			// End addresses are inclusive, so start 0x0000 and end 0x0FFF give a size of 0x1000.
			bFlashBlockSize[nBlockCount] = (bFlashBlockEndAddress[nBlockCount]+1) - bFlashBlockStartAddress[nBlockCount];
			bFlashBlockMirroredMask[nBlockCount] = dv.getFlashBlockMirroredMask(nBlockCount);
		    bFlashSelected[nBlockCount] = dv.getFlashBlockSelection(nBlockCount);
		}

		try {
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(window.getShell());
			// Forked (true) so the UI thread stays free, and not cancelable (false).
			dialog.run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) {
					localMonitor = monitor;
					monitor.beginTask(Messages.BlankCheckHandler_Checking, 50);

					for (nBlockCount = 0 ; nBlockCount <  FlashBlockNum ; nBlockCount++ ) {
						if (bFlashSelected[nBlockCount] == false) {
							stringMessage = String.format(Messages.BlankCheckHandler_BlockNotChecked, nBlockCount, bFlashBlockStartAddress[nBlockCount], bFlashBlockEndAddress[nBlockCount]);
							dv.PrintSPC5FlasherConsole(stringMessage);
							int n = step;
							// A skipped block still moves progress to its share. With 4 blocks and
							// step 0, block 0 reaches (1*100)/4 = 25, so n runs 0,2,…,24 for 13
							// units and step becomes 26.
							for (n = step ; n <= ((nBlockCount+1) * 100) / FlashBlockNum ; n += 2) {
								localMonitor.worked(1);	
							}
							step = n;
						}
						else {
						
							// A mask of zero means the block's own addresses are used; otherwise
							// both ends are ANDed with the mask before checking.
							if (bFlashBlockMirroredMask[nBlockCount] == 0) {
					            ci.StartAddress = bFlashBlockStartAddress[nBlockCount];
					            ci.EndAddress = bFlashBlockEndAddress[nBlockCount];
								
							}
							else {
					            ci.StartAddress = bFlashBlockStartAddress[nBlockCount] & bFlashBlockMirroredMask[nBlockCount];
					            ci.EndAddress = bFlashBlockEndAddress[nBlockCount] & bFlashBlockMirroredMask[nBlockCount];								
							}
							
							IntByReference FirstBlankCheckAddress = new IntByReference(0);
							IntByReference BlankCheckFlag = new IntByReference(0);
							SPCFlasherConnectDll fdll = SPCFlasherConnectDll.INSTANCE;
							// The native call fills BlankCheckFlag and, for a non-blank block,
							// FirstBlankCheckAddress.
							nRC = fdll.BlankCheck(BlankCheckFlag, FirstBlankCheckAddress, ci);
					
					        if (nRC != 0)
							{
								String stringMessage;
								// Only the low 16 bits of the code select the description. The
								// break stops the loop, so later blocks get no message.
								stringMessage = ed.getErrorDescription(nRC & 0xFFFF);
					        	dv.PrintSPC5FlasherConsole(stringMessage);
								break;
							}
					    	
					    	String stringMessage = "";
					    	BCFlag = BlankCheckFlag.getValue();
						    // 1 means not blank and reports the first address found; 0 means
						    // blank; any other value is reported as a checking error.
						    if (BCFlag == 1) 
					    	{
						    	stringMessage = String.format(Messages.BlankCheckHandler_NotBlank,
					    			nBlockCount, bFlashBlockStartAddress[nBlockCount], bFlashBlockEndAddress[nBlockCount], FirstBlankCheckAddress.getValue());
					    	}
					    	else if (BCFlag == 0)
					    	{
						    	stringMessage = String.format(Messages.BlankCheckHandler_IsBlank,
					    			nBlockCount, bFlashBlockStartAddress[nBlockCount], bFlashBlockEndAddress[nBlockCount]);
					    	}
					    	else 
					    	{
					    		stringMessage = String.format(Messages.BlankCheckHandler_ErrorWhileBlankChecking);
					    	}
						    dv.PrintSPC5FlasherConsole(stringMessage);
						}
					}
					monitor.done();
				}
			});

		} catch (InvocationTargetException e) {
			e.printStackTrace();
			nRC = -1;
			dv.PrintSPC5FlasherConsole(Messages.BlankCheckHandler_ErrorChecking);
		} catch (InterruptedException e) {
			e.printStackTrace();
			nRC = -1;
			dv.PrintSPC5FlasherConsole(Messages.BlankCheckHandler_ErrorChecking);
		}

		window.getShell().setCursor(null);
		dv.PrintSPC5FlasherConsole(Messages.BlankCheckHandler_CheckEnd);
		return null;
	}

}
