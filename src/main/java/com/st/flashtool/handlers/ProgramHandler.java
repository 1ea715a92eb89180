/*
 * Runs a workbench command that erases, programs and verifies the flash blocks of a target device
 * through a native flasher library, printing each step to the device view's console. It asks a
 * dialog for erase-before and verify-after options. It then copies connection settings and
 * per-block addresses from the active DeviceView into a ConnectionInfo. Each device call runs
 * inside a ProgressMonitorDialog on a worker thread. Erase, program and verify run in that order,
 * and ProgrammingErrorOccured is shared across them: once set, it stops the later stages. Progress
 * callbacks update the shared localMonitor and step fields while the native library works.
 */
package com.st.flashtool.handlers;

import com.st.flashtool.drivers.ConnectionInfo;
import com.st.flashtool.drivers.ErrorsDescription;
import com.st.flashtool.drivers.SPCFlasherConnectDll;
import com.st.flashtool.ui.views.DeviceView;
import com.st.flashtool.ui.views.ProgramOptionsDialog;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Each native call goes through ProgressMonitorDialog.run with fork true and cancelable false, so
 * the anonymous runnables execute off the UI thread. The fields they write, such as nRC and
 * ProgrammingErrorOccured, are read by execute after run returns.
 */
public class ProgramHandler extends AbstractHandler {

    /**
     * Connection settings handed to every native call. It is rebuilt for erasing and again for
     * programming, then reused for verifying with only its callbacks changed.
     */
    private static ConnectionInfo ci;
    /**
     * The callback objects are held in fields so they stay reachable while the native library may
     * still call them through the ConnectionInfo.
     */
    private static SPCFlasherConnectDll.ProgressCallback progressEraseCallback;
    private static SPCFlasherConnectDll.EventCallback eventEraseCallback;
    private static SPCFlasherConnectDll.ProgressCallback progressProgramCallback;
    private static SPCFlasherConnectDll.EventCallback eventProgramCallback;
    private static SPCFlasherConnectDll.ProgressCallback progressVerifyCallback;
    private static SPCFlasherConnectDll.EventCallback eventVerifyCallback;
    private static DeviceView dv;
    private static ProgramOptionsDialog od;

    ErrorsDescription ed;
    int nRC;
    /**
     * Set by any failing stage and checked before the next one; it is reset at the end of execute
     * so the next run starts without an error.
     */
    boolean ProgrammingErrorOccured = false;

    int nImageStartAddress;
    int nImageEndAddress;
    int nImageSize;

    int[] nImage;
    int[] nReadImage;

    int FlashImageStartAddress = 0;
    int FlashImageEndAddress = 0;
    int FlashImageSize = 0;
    int FlashBlockMirroredMask = 0;

    int nBlockCount = 0;
    int[] bFlashBlockStartAddress;
    int[] bFlashBlockEndAddress;
    int[] bFlashBlockSize;
    int[] bFlashBlockMirroredMask;
    boolean bFlashSelected[];

    int VerifyFlag = 0;
    int FirstVerifyAddress = 0;

    int FlashBlockStartAddress;
    int FlashBlockEndAddress;
    int FlashBlockSize;
    boolean FlashSelected;

    int nImageLoaded[];

    int[] nImageRead;

    int FlashBlockNum = 0;

    File selFile;

    IProgressMonitor localMonitor;

    /**
     * Progress counter shared by the callbacks, the skipped-block loop and execute. For
     * programming and verifying it counts percent; for erasing it counts percent in steps of two.
     */
    int step = 0;
    String stringMessage;

    @Override
    public Object execute(ExecutionEvent event) throws ExecutionException {

        ed = new ErrorsDescription();
        step = 0;

        IWorkbenchWindow window = HandlerUtil
        .getActiveWorkbenchWindowChecked(event);

        // The active part must be a DeviceView, otherwise the cast throws ClassCastException
        // before anything is printed.
        dv = (DeviceView) (PlatformUI.getWorkbench()
        .getActiveWorkbenchWindow().getActivePage()
        .getActivePart());

        stringMessage = String.format(Messages.Handlers_StartPrg);
        dv.PrintSPC5FlasherConsole(stringMessage);

        // Advances the monitor by at most one unit per call. With total 1000 and current 250,
        // 100*250/1000 is 25, so if step is below 25 one unit is added and step grows by one. When
        // current reaches total it adds 100 and resets step for the next block.
        progressProgramCallback = new SPCFlasherConnectDll.ProgressCallback() {
            public void invoke(int total, int current) {
                if (total == current) {
                    localMonitor.worked(100);
                    step = 0;
                } else {
                    if ((100 * current / total) > step) {
                        localMonitor.worked(1);
                        step++;
                    }	
                }
            }
        };

        // Event notifications from the library are accepted and ignored, here and in the erase and
        // verify event callbacks.
        eventProgramCallback = new SPCFlasherConnectDll.EventCallback() {
            public void invoke(int event, int value) {
            }
        };

        // Ticks once for every second value from step up to (nBlockCount+1)*current/FlashBlockNum
        // and saves where it stopped in step. It reads the loop's nBlockCount field and the
        // FlashBlockNum field, so it relies on being called while that block is erased.
        progressEraseCallback = new SPCFlasherConnectDll.ProgressCallback() {
            public void invoke(int total, int current) {
                int n;
                for(n=step;n<=((nBlockCount+1)*current/FlashBlockNum);n+=2) {
                    localMonitor.worked(1);
                }
                step = n;
            }
        };

        eventEraseCallback = new SPCFlasherConnectDll.EventCallback() {
            public void invoke(int event, int value) {
            }
        };

        progressVerifyCallback = new SPCFlasherConnectDll.ProgressCallback() {
            public void invoke(int total, int current) {
                if (total == current) {
                    localMonitor.worked(100);
                    step = 0;
                } else {
                    if ((100 * current / total) > step) {
                        localMonitor.worked(1);
                        step++;
                    }	
                }
            }
        };

        eventVerifyCallback = new SPCFlasherConnectDll.EventCallback() {
            public void invoke(int event, int value) {
            }
        };


        // The dialog sets DlgAborted, DlgOK, EraseBefore and VerifyAfter. An abort returns before
        // any connection is built, while a non-aborted result goes on even when DlgOK is false,
        // using whatever option flags the dialog left.
        od = new ProgramOptionsDialog();
        if (!(od.DlgAborted)) {
            if (od.DlgOK) {
                stringMessage = String.format(Messages.ProgramHandler_RequestedOpts);
                dv.PrintSPC5FlasherConsole(stringMessage);
                if (!((od.EraseBefore) || (od.VerifyAfter))) {
                    stringMessage = String.format(Messages.ProgramHandler_NoOpts);
                    dv.PrintSPC5FlasherConsole(stringMessage);
                }
            }
        } else {
            stringMessage = String.format(Messages.Handlers_Aborted);
            dv.PrintSPC5FlasherConsole(stringMessage);
            return (null);
        }

        ci = new ConnectionInfo();

        // Tells the native side the byte size of the structure it receives.
        ci.cbSize = ci.size();


        ci.uiChannel = dv.getInterfaceChannel();
        ci.strInterface = dv.getInterface();
        ci.strDevice = dv.getTargetDevice();
        ci.FlashStartAddress = dv.getFlashStartAddress();
        ci.FlashEndAddress = dv.getFlashEndAddress();


        ci.bConnected = 1;

        ci.hProgramThread = null;
        ci.hProgramThreadRunning = null;
        // These erase callbacks travel with ci into each Erase call.
        ci.progressCallback = progressEraseCallback;
        ci.eventCallback = eventEraseCallback;

        FlashBlockNum = dv.getFlashBlockNumber();

        // Arrays sized by the block count reported by the view. They keep these sizes for the
        // programming stage, which rewrites the start and end entries in place.
        bFlashBlockStartAddress = new int[FlashBlockNum];
        bFlashBlockEndAddress = new int[FlashBlockNum];
        bFlashBlockSize = new int[FlashBlockNum];
        bFlashBlockMirroredMask = new int[FlashBlockNum];
        bFlashSelected = new boolean[FlashBlockNum];

        for (nBlockCount = 0; nBlockCount < FlashBlockNum; nBlockCount++) {
            bFlashBlockStartAddress[nBlockCount] = dv.getFlashBlockStartAddress(nBlockCount);
            bFlashBlockEndAddress[nBlockCount] = dv.getFlashBlockEndAddress(nBlockCount);
            // Block bounds are inclusive, so start 0x0 and end 0x3FFF give a size of 0x4000.
            bFlashBlockSize[nBlockCount] = bFlashBlockEndAddress[nBlockCount] - bFlashBlockStartAddress[nBlockCount] + 1;
            bFlashBlockMirroredMask[nBlockCount] = dv.getFlashBlockMirroredMask(nBlockCount);
            bFlashSelected[nBlockCount] = dv.getFlashBlockSelection(nBlockCount);
        }

        if (od.EraseBefore) {
            stringMessage = String.format(Messages.ProgramHandler_EraseBefore);
            dv.PrintSPC5FlasherConsole(stringMessage);

            window.getShell().setCursor(
                    window.getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));


            try {
                ProgressMonitorDialog dialog = new ProgressMonitorDialog(window.getShell());
                dialog.run(true, false, new IRunnableWithProgress(){
                    public void run(IProgressMonitor monitor) {
                        localMonitor = monitor;
                        // The task total is 50 while the block loops count percent in steps of
                        // two, so a full pass of 100 percent maps onto 50 units.
                        monitor.beginTask(Messages.ProgramHandler_Erasing,50); 

                        for (nBlockCount = 0; nBlockCount < FlashBlockNum; nBlockCount++) {
                        
                            // Unselected blocks are not erased but still move the bar. With 4
                            // blocks, step 0 and block 0 skipped, the limit is 1*100/4 = 25, so n
                            // runs 0, 2, ..., 24, giving 13 ticks and leaving step at 26.
                            if (!bFlashSelected[nBlockCount]) {
                            	stringMessage = String.format(Messages.ProgramHandler_NotErased,nBlockCount,bFlashBlockStartAddress[nBlockCount],bFlashBlockEndAddress[nBlockCount]);
                            	dv.PrintSPC5FlasherConsole(stringMessage);
                                // Advance the progress bar past the skipped block
                                int n;
                                for(n=step;n<=(nBlockCount+1)*100/FlashBlockNum;n+=2) {
                                    localMonitor.worked(1);
                                }
                                step = n;
                            } else {
                            	
                                // A zero mask sends the block bounds as they are; otherwise both
                                // bounds are ANDed with the mask, so start 0x01004000 with mask
                                // 0x00FFFFFF becomes 0x00004000.
                                if (bFlashBlockMirroredMask[nBlockCount] == 0) {
                                    ci.StartAddress = bFlashBlockStartAddress[nBlockCount];
                                    ci.EndAddress = bFlashBlockEndAddress[nBlockCount];
                                } else {
                                    ci.StartAddress = bFlashBlockStartAddress[nBlockCount] & bFlashBlockMirroredMask[nBlockCount];
                                    ci.EndAddress = bFlashBlockEndAddress[nBlockCount] & bFlashBlockMirroredMask[nBlockCount];
                                }
                                SPCFlasherConnectDll fdll = SPCFlasherConnectDll.INSTANCE;
                                nRC = fdll.Erase(ci);
                                // The first failing block stops the loop and leaves later blocks
                                // unerased, and the set error flag skips programming and
                                // verifying.
                                if ( nRC != 0) {
                                    // Only the low 16 bits of the return code pick the
                                    // description, so 0x00030005 is looked up as 5.
                                    String stringMessage = ed.getErrorDescription(nRC & 0xFFFF);
                                    dv.PrintSPC5FlasherConsole(stringMessage);
                                    ProgrammingErrorOccured = true;
                                    break;
                                }
                            	stringMessage = String.format(Messages.ProgramHandler_Erased,nBlockCount,bFlashBlockStartAddress[nBlockCount],bFlashBlockEndAddress[nBlockCount]);
                            	dv.PrintSPC5FlasherConsole(stringMessage);
                            }

                        }
                        monitor.done();
                    }
                });
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                nRC = -1;
                // nBlockCount still holds the index the loop had reached when the dialog failed.
                dv.PrintSPC5FlasherConsole(String.format(Messages.ProgramHandler_ErrorErasingBlk, nBlockCount));
                ProgrammingErrorOccured = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
                nRC = -1;
                dv.PrintSPC5FlasherConsole(String.format(Messages.ProgramHandler_ErrorErasingBlk, nBlockCount));
                ProgrammingErrorOccured = true;
            }
            window.getShell().setCursor(null);

            dv.PrintSPC5FlasherConsole(Messages.ProgramHandler_EraseEnd);

        }


        // This wait cursor is set even after a failed erase; the final reset before returning
        // clears it on every path.
        window.getShell().setCursor(
                window.getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));

        if (!ProgrammingErrorOccured) {
            // A fresh ConnectionInfo for programming adds the password and the external quartz
            // setting used to choose the link speed.
            ci = new ConnectionInfo();

            ci.cbSize = ci.size();

            ci.strHexFileName = ""; //$NON-NLS-1$
            ci.bConnected = 1;

            ci.uiChannel = dv.getInterfaceChannel();
            ci.strInterface = dv.getInterface();
            ci.strDevice = dv.getTargetDevice();
            ci.FlashStartAddress = dv.getFlashStartAddress();
            ci.FlashEndAddress = dv.getFlashEndAddress();
            ci.strPWD = dv.getPassword();
            ci.strExtFreq = dv.getExternalQuartz();
            ci.hProgramThread = null;
            ci.hProgramThreadRunning = null;
            ci.progressCallback = progressProgramCallback;
            ci.eventCallback = eventProgramCallback;

            // indexOf must return more than 0, so the interface name only counts as CAN or UART
            // when the marker text starts after its first character.
            if (ci.strInterface.indexOf(Messages.Handlers_CAN) > 0) {
                ci.strSpeed   = dv.getCanBaudrate(ci.strExtFreq);
            } else if (ci.strInterface.indexOf(Messages.Handlers_UART) > 0) {
                // A UART device that matches none of the three families leaves strSpeed at the
                // value a new ConnectionInfo holds.
                if (ci.strDevice.contains(Messages.Handlers_SPC56)) {
                    ci.strSpeed  = dv.getUartSPC56Baudrate(ci.strExtFreq);
                }
                else if (ci.strDevice.contains(Messages.Handlers_SPC57) || ci.strDevice.contains(Messages.Handlers_SPC58)) {
                    ci.strSpeed  = dv.getUartSPC57Baudrate(ci.strExtFreq);
                }
            } else {
                // An unknown interface is reported on standard output, not in the console, and
                // programming still goes ahead with speed "0".
                System.out.printf(Messages.Handlers_WrongIF);
                ci.strSpeed   = "0";
            }

            dv.PrintSPC5FlasherConsole(Messages.Handlers_StartPrg);

            // This local shadows the field of the same name inside this block; the erase callback
            // still reads the field set before erasing.
            int FlashBlockNum = dv.getFlashBlockNumber();

            for (nBlockCount = 0; nBlockCount < FlashBlockNum; nBlockCount++) {
                // Reset per block because progressProgramCallback compares the percent done with
                // step.
                step = 0;
                bFlashBlockStartAddress[nBlockCount] = dv.getFlashBlockStartAddress(nBlockCount);
                bFlashBlockEndAddress[nBlockCount] = dv.getFlashBlockEndAddress(nBlockCount);
                // The image range of a block is taken from the view separately from the block
                // bounds, and its size is inclusive, so 0x1000 to 0x10FF gives 256 entries.
                FlashImageStartAddress = dv.GetImageStartAddress(nBlockCount);
                FlashImageEndAddress = dv.GetImageEndAddress(nBlockCount);
                FlashImageSize = FlashImageEndAddress - FlashImageStartAddress + 1;
                FlashBlockMirroredMask = dv.getFlashBlockMirroredMask(nBlockCount);

                if (dv.getFlashBlockSelection(nBlockCount)) {
                	stringMessage = String.format(Messages.ProgramHandler_FlashBlkSelected,nBlockCount,FlashImageStartAddress, FlashImageEndAddress);
                	dv.PrintSPC5FlasherConsole(stringMessage);
                    // Holds one int per image position and is filled from the view before the
                    // worker thread starts, so the runnable only reads it.
                    nImage = new int[FlashImageSize];

                    for (int i = 0; i < FlashImageSize; i++) {
                        nImage[i] = dv.GetFlashBlockData(nBlockCount, i);
                    }

                    try {
                        ProgressMonitorDialog dialog = new ProgressMonitorDialog(window.getShell());
                        dialog.run(true, false, new IRunnableWithProgress(){
                            public void run(IProgressMonitor monitor) {
                                localMonitor = monitor;
                                monitor.beginTask(Messages.ProgramHandler_Programming,100); 
                                final SPCFlasherConnectDll fdll = SPCFlasherConnectDll.INSTANCE;
                                if (FlashBlockMirroredMask == 0) {
                                    ci.StartAddress = FlashImageStartAddress;
                                    ci.EndAddress = FlashImageEndAddress;
                                } else {
                                    ci.StartAddress = FlashImageStartAddress & FlashBlockMirroredMask;
                                    ci.EndAddress = FlashImageEndAddress & FlashBlockMirroredMask;
                                }
                                // The result lands in nRC, which execute checks once run has
                                // returned.
                                nRC = fdll.ProgramBinary(ci, nImage);
                                monitor.done();
                            }

                        });
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        nRC = -1;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        nRC = -1;
                    }

                    // The first block that fails stops the loop, so later selected blocks are not
                    // programmed and verify is skipped.
                    if (nRC != 0) {
                        stringMessage = ed.getErrorDescription(nRC & 0xFFFF);
                        dv.PrintSPC5FlasherConsole(stringMessage);
                        ProgrammingErrorOccured = true;
                        window.getShell().setCursor(null);
                        break;
                    } else {
                        stringMessage = Messages.ProgramHandler_ProgrammedOK;
                        dv.PrintSPC5FlasherConsole(stringMessage);
                    }

                } else {
                	stringMessage = String.format(Messages.ProgramHandler_FlashBlkNotSelected,nBlockCount,dv.getFlashBlockStartAddress(nBlockCount),dv.getFlashBlockEndAddress(nBlockCount));
                	dv.PrintSPC5FlasherConsole(stringMessage);
                }
            }

            if (ProgrammingErrorOccured) {
                dv.PrintSPC5FlasherConsole("An error occured during flash programming.");
            } else {
                dv.PrintSPC5FlasherConsole(Messages.ProgramHandler_END);
            }
            window.getShell().setCursor(null);

        }

        // Verifying reuses ci from programming, with its password and speed, changing only the
        // callbacks. That ci exists here because this branch requires that no earlier error
        // occurred.
        if (od.VerifyAfter && !ProgrammingErrorOccured) {
            step = 0;

            window.getShell().setCursor(
                    window.getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));

            stringMessage = String.format(Messages.ProgramHandler_Verify);
            dv.PrintSPC5FlasherConsole(stringMessage);

            stringMessage = String.format(Messages.ProgramHandler_StartVerify);
            dv.PrintSPC5FlasherConsole(stringMessage);

            ci.progressCallback = progressVerifyCallback;
            ci.eventCallback = eventVerifyCallback;

            FlashBlockNum = dv.getFlashBlockNumber();

            for (nBlockCount = 0; nBlockCount < FlashBlockNum; nBlockCount++) {
                // step restarts at zero so progressVerifyCallback counts each block from 0
                // percent.
                step = 0;
                FlashBlockStartAddress = dv.getFlashBlockStartAddress(nBlockCount);
                FlashBlockEndAddress = dv.getFlashBlockEndAddress(nBlockCount);
                FlashBlockSize = (FlashBlockEndAddress - FlashBlockStartAddress) +1;
                FlashBlockMirroredMask = dv.getFlashBlockMirroredMask(nBlockCount);
                FlashSelected = dv.getFlashBlockSelection(nBlockCount);

                if (FlashSelected) {
                	stringMessage = String.format(Messages.ProgramHandler_FlashBlkSelected,nBlockCount,FlashBlockStartAddress,FlashBlockEndAddress);
                	dv.PrintSPC5FlasherConsole(stringMessage);
                    // Sized to the whole block but filled from index 0 with only the image-length
                    // entries; the rest stays zero and is never compared.
                    nImageLoaded = new int[FlashBlockSize];

                    int nImageLoadedStartAddress = dv.GetImageStartAddress(nBlockCount);
                    int nImageLoadedEndAddress = dv.GetImageEndAddress(nBlockCount);
                    // The loaded image range, not the block range, sets the addresses read back
                    // and the number of entries compared.
                    int nImageLoadedSize = nImageLoadedEndAddress - nImageLoadedStartAddress +1;

                    for (int i = 0; i < nImageLoadedSize; i++) {
                        nImageLoaded[i] = dv.GetFlashBlockData(nBlockCount, i);
                    }


                    try {
                        ProgressMonitorDialog dialog = new ProgressMonitorDialog(window.getShell());
                        dialog.run(true, false, new IRunnableWithProgress(){
                            public void run(IProgressMonitor monitor) {
                                localMonitor = monitor;
                                // ReadMemory stores in this reference a pointer to a native buffer
                                // holding the data read.
                                PointerByReference Image = new PointerByReference();
                                monitor.beginTask(Messages.Handlers_Verifying,50);

                                if (FlashBlockMirroredMask == 0) {
                                    ci.StartAddress = nImageLoadedStartAddress;
                                    ci.EndAddress = nImageLoadedEndAddress;
                                } else {
                                    ci.StartAddress = nImageLoadedStartAddress & FlashBlockMirroredMask;
                                    ci.EndAddress = nImageLoadedEndAddress & FlashBlockMirroredMask;
                                }
                                SPCFlasherConnectDll fdll = SPCFlasherConnectDll.INSTANCE;

                                // Get return code
                                nRC = fdll.ReadMemory(ci, Image);
                                if ( nRC == 0) {
                                    
                                    Pointer ImagepVals = Image.getValue();

                                    nImageRead = new int[nImageLoadedSize];


                                    for (int i = 0; i < nImageLoadedSize; i++) {
                                        // Each position is read as a native int, so with 4-byte
                                        // ints entry 3 comes from offset 12.
                                        nImageRead[i] = ImagepVals.getInt(i * Native.getNativeSize(int.class));
                                    }

                                    VerifyFlag = 0;

                                    int i;

                                    // Stop at the first byte that differs
                                    for (i = 0; i < nImageLoadedSize; i++) {
                                        // Only the low 8 bits of each entry are compared. After
                                        // the first mismatch sets VerifyFlag, the next pass
                                        // breaks, so with start 0x1000 and a mismatch at i = 3 the
                                        // reported address is 0x1003.
                                        if (VerifyFlag == 0) {
                                            if ((nImageLoaded[i] & 0xFF) != (nImageRead[i] & 0xFF)) {
                                                VerifyFlag = 1;
                                                FirstVerifyAddress = nImageLoadedStartAddress + i;
                                            }
                                        } else {
                                            break;
                                        }

                                    }

                                    if (VerifyFlag == 0) {
                                        stringMessage = Messages.ProgramHandler_VerifyOK;

                                    } else {
                                        stringMessage = String.format(Messages.ProgramHandler_VerifyOKNotIdentical,FirstVerifyAddress);
                                        // A mismatch marks an error, but the loop goes on to
                                        // verify the remaining blocks.
                                        ProgrammingErrorOccured = true;
                                    }

                                    dv.PrintSPC5FlasherConsole(stringMessage);

                                } else {
                                    String stringMessage = ed.getErrorDescription(nRC & 0xFFFF);
                                    dv.PrintSPC5FlasherConsole(stringMessage);
                                    ProgrammingErrorOccured = true;
                                }

                                monitor.done();
                            }
                        });
                    } catch (InvocationTargetException e) {
                        // A failure of the worker thread counts as a verify error for this block;
                        // later blocks are still tried.
                        e.printStackTrace();
                        nRC = -1;
                        ProgrammingErrorOccured = true;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        nRC = -1;
                        ProgrammingErrorOccured = true;
                    }

                } else {
                	stringMessage = String.format(Messages.ProgramHandler_FlashBlkNotSelected,nBlockCount,FlashBlockStartAddress,FlashBlockEndAddress);
                	dv.PrintSPC5FlasherConsole(stringMessage);
                }

            }

            window.getShell().setCursor(null);

            if (ProgrammingErrorOccured) {
                dv.PrintSPC5FlasherConsole("An error occured during flash verifing after programming.");
            } else {
                dv.PrintSPC5FlasherConsole(Messages.ProgramHandler_VerifyAfter);
            }

        }
        // Clears the wait cursor on every path, including a failed erase, where programming and
        // verifying were skipped.
        window.getShell().setCursor(null);

        dv.PrintSPC5FlasherConsole(Messages.ProgramHandler_OperationEnd);
        // Clears the flag so the next execute starts without an error from this run.
        ProgrammingErrorOccured = false;
        return (null);
    }

}
