/*
 * Reads target flash memory through the native flasher library and writes it to a file chosen by
 * the user, either for whole flash blocks or for one address range. execute asks for options in
 * DumpOptionsDialog, checks an address range against the flash limits and an optional mirrored
 * region, or collects per-block data from the DeviceView, and then asks for an output file name.
 * Reading happens on the worker thread of a ProgressMonitorDialog: the file is opened with
 * Binary2HexOpen, each range is read in slices of at most 0x10000 addresses with ReadMemory and
 * appended with Binary2HexAddPart, and Binary2HexClose finishes it. Static and instance fields
 * carry the connection info, arrays and counters from execute into the worker runnable and the
 * progress callback.
 */
package com.st.flashtool.handlers;

import com.st.flashtool.drivers.ConnectionInfo;
import com.st.flashtool.drivers.ErrorsDescription;
import com.st.flashtool.drivers.SPCFlasherConnectDll;
import com.st.flashtool.ui.views.DeviceView;
import com.st.flashtool.ui.views.DumpOptionsDialog;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class DumpHandler extends AbstractHandler implements IHandler {

	// Shell
	Shell activeShell = null;
	
	// Dump information
	private static ConnectionInfo ci;
	
	// ProgressBar functionality section
	// Progress Callback
	private static SPCFlasherConnectDll.ProgressCallback progressCallback;
	
	// Event Callback
	private static SPCFlasherConnectDll.EventCallback eventCallback;

	// DeviceView access
	private static DeviceView dv;
	
	/**
	 * Kept in a field so the worker runnable can read dumpByBlock and dumpByAddress after the
	 * dialog has closed.
	 */
	private static DumpOptionsDialog od;
    
	/** The constructor. */
	public DumpHandler() {
	}
	
	ErrorsDescription ed;
	int nRC;
	File selFile;
	IProgressMonitor localMonitor;
	
	/**
	 * Counts progress ticks given since the last completed transfer; reset at the start of each
	 * execute and on completion.
	 */
	int step = 0;
	String stringMessage;
	
	int DumpOptionSel = 1;
	int FlashBlockNum = 0;
	/**
	 * Indexed by block number from 0 to FlashBlockNum-1 and filled only when dumping by block.
	 */
	int bFlashBlockStartAddress[];
	int bFlashBlockEndAddress[];
	int bFlashBlockSize[];
	int bFlashBlockMirroredMask[];
	boolean bFlashSelected[];
	/**
	 * Used as the loop index both when collecting block data and again on the worker thread when
	 * dumping.
	 */
	int nBlockCount = 0;
	/**
	 * Counts slices whose read succeeded plus each unselected block, in both dump modes.
	 */
	int nBlockReadCount = 0;
	int nFlashBlockReadNum = 0;
	
	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		ed = new ErrorsDescription();		
		step = 0;
		
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		
 		// The active part must be a DeviceView, or the cast throws ClassCastException.
 		dv = (DeviceView)PlatformUI.getWorkbench()
        		.getActiveWorkbenchWindow()
        		.getActivePage()
        		.getActivePart();

 		// Get the display
		final Display display = PlatformUI.getWorkbench().getDisplay();
		
	    // Set the active shell
	    display.syncExec(new Runnable() {
	      public void run() {
	    	  activeShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	      }
	    });
 		
    	dv.PrintSPC5FlasherConsole(Messages.DumpHandler_DumpStart);

    	// Progress Callback
    	progressCallback = new SPCFlasherConnectDll.ProgressCallback() {
    		@Override
    		public void invoke(int total, int current) {
    		
    			// Gives at most one tick per call while the percentage exceeds step: total 0x10000
    			// and current 0x800 gives 3 > step 0, so one tick is added and step becomes 1.
    			if( total == current )
    			{
			    	 localMonitor.worked(100);
			    	 step = 0;
    			}
    			else if( (100*current/total) > step ) 
    			{
    				 localMonitor.worked(1);
    				 step++;
    			}
    		}
    	};
    	
    	// Event Callback
    	eventCallback = new SPCFlasherConnectDll.EventCallback() {
    		// Events reported during a dump are ignored.
    		@Override
    		public void invoke(int event, int value) {
    		}
    	};
    	
    	// Create the dialog window
        od = new DumpOptionsDialog(activeShell);
        // create builds the dialog's shell before open blocks until the user confirms or cancels;
        // cancelling ends execute with null.
        od.create();
        
        // Open the main window
        if( od.open() == Window.CANCEL )
        {
        	stringMessage = String.format(Messages.DumpHandler_Aborted);
			dv.PrintSPC5FlasherConsole(stringMessage);
        	dv.PrintSPC5FlasherConsole(Messages.DumpHandler_DumpEnd);
        	return null;
        }
        
        // Let's configure interface communication
        ci = new ConnectionInfo();
		// The flash limits come from the view; the address branch may replace them with the
		// mirrored region's limits.
		ci.cbSize = ci.size();
	    ci.uiChannel = dv.getInterfaceChannel();
	    ci.strInterface = dv.getInterface();
	    ci.strDevice = dv.getTargetDevice();
	    ci.FlashStartAddress = dv.getFlashStartAddress();
	    ci.FlashEndAddress = dv.getFlashEndAddress();

	    // Check if flash has mirrored regions
	    int FlashMirroredStartAddress = 0;
	    int FlashMirroredEndAddress = 0;
	    boolean isDumpStartAddressMirrored = false;
	    
	    // Mirrored limits stay 0 when no mirrored region exists; they are only compared when one
	    // does.
	    boolean FlashMirroredPresent = dv.isFlashMirroredPresent();
	    if( FlashMirroredPresent )
	    {
	    	FlashMirroredStartAddress = dv.getFlashMirroredStartAddress();
	    	FlashMirroredEndAddress = dv.getFlashMirroredEndAddress();
	    }
	        
        if( od.dumpByBlock )
	    {
	    	// Allocate new structure to keep all info
	    	FlashBlockNum = dv.getFlashBlockNumber(); 
	    	bFlashBlockStartAddress = new int[FlashBlockNum];
	    	bFlashBlockEndAddress = new int[FlashBlockNum];
	    	bFlashBlockSize = new int[FlashBlockNum];
	    	bFlashBlockMirroredMask = new int[FlashBlockNum];
	    	bFlashSelected = new boolean[FlashBlockNum];
	    	
	    	 // Get Blocks information
	        for( nBlockCount=0; nBlockCount<FlashBlockNum; nBlockCount++ )
	        {
	        	bFlashBlockStartAddress[nBlockCount] =  dv.getFlashBlockStartAddress(nBlockCount);
	        	bFlashBlockEndAddress[nBlockCount] =  dv.getFlashBlockEndAddress(nBlockCount);
	        	// End addresses are inclusive, so a block from 0x0 to 0xFFFF has size 0x10000.
	        	bFlashBlockSize[nBlockCount] = bFlashBlockEndAddress[nBlockCount] - bFlashBlockStartAddress[nBlockCount] + 1 ;
	        	bFlashBlockMirroredMask[nBlockCount] = dv.getFlashBlockMirroredMask(nBlockCount);
	        	bFlashSelected[nBlockCount] = dv.getFlashBlockSelection(nBlockCount);
	        	
	        	// Compute nFlashBlockReadNum (reads are sliced to 64 KB at a time)
	        	if( bFlashSelected[nBlockCount] )
	        	{
	        		// Adds the number of full 0xFFFF spans in each selected block: 0x0 to 0x17FFF
	        		// adds 1. If the running total is still 0 it becomes 1, and each unselected
	        		// block adds 1.
	        		nFlashBlockReadNum += (bFlashBlockEndAddress[nBlockCount]-bFlashBlockStartAddress[nBlockCount])/0xFFFF;
	        		if( nFlashBlockReadNum == 0 )
	        			nFlashBlockReadNum ++;
	        	}
	        	else
	        		nFlashBlockReadNum ++;
	        }	        	
	    }
	    else if( od.dumpByAddress )
	    {
	    	// Start address
	    	ci.StartAddress = od.getStartAddress();
	    	
		    // Test if temp start address violates memory area
	        if( ci.StartAddress < ci.FlashStartAddress )
	        {
	        	dv.PrintSPC5FlasherConsole(Messages.DumpHandler_InconsistentAddressRange);
	        	return null;
	        }
	        	
	        // A start above the flash end is allowed only inside the mirrored region, and that
	        // fact is remembered for the end address check.
	        if( ci.StartAddress > ci.FlashEndAddress )
	        {
	        	 if( FlashMirroredPresent )
		         {
		        	 if ( ci.StartAddress >= FlashMirroredStartAddress && ci.StartAddress <= FlashMirroredEndAddress )
		        	 {
		        		 isDumpStartAddressMirrored = true;
		        	 }
		        	 else
		        	 {
		        		 dv.PrintSPC5FlasherConsole(Messages.DumpHandler_InvalidAddress);	
		        		 return null;
		        	 }
		         }
		         else
		         {
		        	 dv.PrintSPC5FlasherConsole(Messages.DumpHandler_StartAddressIsBigger);
		        	 return null;
		         }
	        }
	        	
	       // EndAddress
	       ci.EndAddress = od.getEndAddress();
        
           // Test if temp end address violates memory area
	       if( ci.EndAddress < ci.FlashStartAddress )
	       {
		        dv.PrintSPC5FlasherConsole(Messages.DumpHandler_EndAddressIsSmaller);
		        return null;
	       }
	        	
	       // An end above the flash end is accepted only if the start was in the mirrored region
	       // and the end does not pass the mirrored end.
	       if( ci.EndAddress > ci.FlashEndAddress )
	       {
		        if( isDumpStartAddressMirrored )
		        {
		        	if( ci.EndAddress <= FlashMirroredEndAddress )
		        	{
		        		// The request then reports the mirrored region as the flash range so the
		        		// library sees both addresses inside its limits.
		        		ci.FlashStartAddress = FlashMirroredStartAddress;
		        		ci.FlashEndAddress = FlashMirroredEndAddress;
		        	}
		        	else
		        	{
		        		dv.PrintSPC5FlasherConsole(Messages.DumpHandler_EndAddressIsGreater);	
			        	return null;
		        	} 			        			        			
		        }
		        else
		        {
		        	dv.PrintSPC5FlasherConsole(Messages.DumpHandler_EndAddressIsGreater);	
		        	return null;
		        }
	       }	        
	       
	       stringMessage = String.format(Messages.DumpHandler_AddressRange,ci.StartAddress,ci.EndAddress);
	       dv.PrintSPC5FlasherConsole(stringMessage);	
	    }
          
	    // Save file dialog
	    String filename = File.separator+Messages.Handlers_tmp;
	      
	    FileDialog saveFileDialog = new FileDialog(activeShell,  SWT.SAVE );
	    saveFileDialog.setFilterNames(new String[] { Messages.Handlers_HexFiles, Messages.Handlers_S19Files, Messages.Handlers_AllFiles });
	    saveFileDialog.setFilterExtensions(new String[] { Messages.Handlers_Hex, Messages.Handlers_S19, Messages.Handlers_All });
	    saveFileDialog.setFilterPath(Messages.Handlers_CDisk);
	    saveFileDialog.setFileName(filename);
	    final String fn = saveFileDialog.open();

	    // A null result means the save dialog was cancelled, handled by the else branch at the
	    // end.
	    if( fn != null )
	    {
	      String pathName = saveFileDialog.getFilterPath();
	      // Appends a separator when the filter path lacks a trailing one, so the file name is not
	      // glued onto the folder name.
	      if( pathName.charAt(pathName.length() - 1) != File.separatorChar )
	      {
	    	pathName += File.separatorChar;
	     	 
	      }
	      final String selFileName = pathName + saveFileDialog.getFileName();
	      
	      // Now building Connection information
	      ci.bConnected = 1;
	      ci.strHexFileName = selFileName;
	      ci.hProgramThread = null;
	      ci.hProgramThreadRunning = null;
	      ci.progressCallback = progressCallback;
	      ci.eventCallback = eventCallback;	   	      
	      
	      stringMessage = String.format(Messages.DumpHandler_FileName, selFileName);
	      dv.PrintSPC5FlasherConsole(stringMessage);	    	      
	      
	      activeShell.setCursor(activeShell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
	      
	      try 
	      {
	        	ProgressMonitorDialog dialog = new ProgressMonitorDialog(activeShell);
	    		// Runs forked on a worker thread and not cancelable; execute waits here until the
	    		// whole dump is done.
	    		dialog.run(true, false, new IRunnableWithProgress() {
	    	    public void run(IProgressMonitor monitor) 
	    		{
	    			// Set first so the progress callback, which reads this field during
	    			// ReadMemory, has a monitor.
	    			localMonitor = monitor;
	    	    		
	    			// Receives from ReadMemory a pointer to the slice just read; it is reused for
	    			// every slice.
	    			PointerByReference Image = new PointerByReference();
	    	    		
	    			SPCFlasherConnectDll fdll = SPCFlasherConnectDll.INSTANCE;
	    			
	    			// Check what kind of dump we have to do
	    			if( od.dumpByBlock )
	    			{	
	    				// Open File
	    				nRC = fdll.Binary2HexOpen(selFileName);
	    				if( nRC != 0 )
	    				{
	    					String stringMessage = ed.getErrorDescription(nRC&0xffff);
	    					dv.PrintSPC5FlasherConsole( stringMessage );
	    					
	    					return;
	    				}
	    					
	    				// Dump the blocks
	    				for( nBlockCount=0; nBlockCount<FlashBlockNum; nBlockCount++ )
	    		    	{
	    					boolean DumpBlock = true;
	    					
	    		    		// Dump the block
	    		    		if( bFlashSelected[nBlockCount] )
	    		    		{    	    	    		
	    		    			// The monitor restarts at 100 units for each selected block,
	    		    			// matching the callback's percentage scale.
	    		    			monitor.beginTask(Messages.DumpHandler_Dumping, 100);
	    		    			
	    		    			int bStartAddress;
	    		    			int bEndAddress;
	    		    			
	    		    			// With a nonzero mask both block limits are ANDed with it before
	    		    			// reading; a zero mask keeps the block's own addresses.
	    		    			if( bFlashBlockMirroredMask[nBlockCount] == 0 )
	    		    			{
	    		    				bStartAddress = bFlashBlockStartAddress[nBlockCount];
	    		    				bEndAddress = bFlashBlockEndAddress[nBlockCount];
	    		    			}
	    		    			else
	    		    			{
	    		    				bStartAddress = bFlashBlockStartAddress[nBlockCount]&bFlashBlockMirroredMask[nBlockCount];
	    		    				bEndAddress = bFlashBlockEndAddress[nBlockCount]&bFlashBlockMirroredMask[nBlockCount];    				
	    		    			}
	    		    			
	    		    			// Read the block in slices of at most 64 KB
	    		    			while( DumpBlock )
	    	    				{
		    		    			ci.StartAddress = bStartAddress;
	    		    			
		    		    			if( bEndAddress > (bStartAddress+0xFFFF) )
	    		    				{
		    		    				ci.EndAddress = bStartAddress+0xFFFF;
		    		    				bStartAddress += 0x10000;	    				
	    		    				}
		    		    			else
		    		    			{
		    		    				ci.EndAddress = bEndAddress;
		    		    				DumpBlock = false;
		    		    			}
		    				   	    		
		    	    		    	// ci.StartAddress and ci.EndAddress hold the current slice, so
		    	    		    	// the library and the file writer both see only that slice.
		    	    		    	nRC = fdll.ReadMemory(ci, Image);
		    					    if( nRC == 0 )
		    					    {
		    		    	    		Pointer ImagepVals = Image.getValue();
		    		    	    		// Copies one native int per address in the inclusive
		    		    	    		// slice, stepping by the platform int size, into a Java
		    		    	    		// array for Binary2HexAddPart.
		    		    	    		int nImage[] = new int[ci.EndAddress-ci.StartAddress+1];
		    		    	    		    	
		    		    	    		for( int i=0; i<ci.EndAddress-ci.StartAddress+1; i++ )
		    	    				    	nImage[i] = ImagepVals.getInt(i*Native.getNativeSize(Integer.TYPE));
		    	    			    			
		    			    			nRC = fdll.Binary2HexAddPart(ci, nImage);
		    			    			// Counted after every successful read, whether or not
		    			    			// appending to the file succeeded.
		    			    			nBlockReadCount++;
		    			    			if( nRC == 0 )
		    			    			{
		    			    				stringMessage = String.format(Messages.DumpHandler_BlockRangeRead, nBlockCount, ci.StartAddress, ci.EndAddress);
		    			    				dv.PrintSPC5FlasherConsole(stringMessage);	
		    			    			}
		    			    			else 	
		    			    			{
		    			    				String stringMessage = ed.getErrorDescription(nRC&0xffff);
		    			    				dv.PrintSPC5FlasherConsole( stringMessage  );
		    			    			}
	    			    			}
		    	        			else 
							    	{
		    	        				// A failed read only prints its error; the loop goes on
		    	        				// with the next slice, so the file has a gap there.
		    	        				stringMessage = ed.getErrorDescription(nRC&0xffff);
		    	        				dv.PrintSPC5FlasherConsole( stringMessage  );
							    	}
	    		    			}
	    							
	    		    		} // if( bFlashSelected[nBlockCount] )
	    		    		else
	    		    		{
	    		    			// I have to fake a reading even if block has not been selected
	    		    			nBlockReadCount++;
	    		    			
	    		    			stringMessage = String.format(Messages.DumpHandler_BlockRangeNotChecked, nBlockCount, 
	    		    					bFlashBlockStartAddress[nBlockCount], bFlashBlockEndAddress[nBlockCount]);
	    		    			dv.PrintSPC5FlasherConsole(stringMessage);
	    		    		}
	    		    	} // for( nBlockCount=0; nBlockCount<FlashBlockNum; nBlockCount++ )
	    				    				
	    				// Close File
	    				nRC = fdll.Binary2HexClose(selFileName);
	    				if( nRC != 0 )
	    				{
	    					String stringMessage = ed.getErrorDescription(nRC&0xffff);
	    					dv.PrintSPC5FlasherConsole( stringMessage );
	    				}
	    					
	    			} // if( od.dumpByBlock )
	    			else if( od.dumpByAddress )
	    			{
	    				boolean DumpBlock = true;
	    				
	    				int bStartAddress = ci.StartAddress;
	    				int bEndAddress = ci.EndAddress;
	    				
	    				// Counts full 0xFFFF spans in the range with a minimum of 1: 0x0 to
	    				// 0x17FFF gives 1.
	    				nFlashBlockReadNum = (ci.EndAddress-ci.StartAddress)/0xFFFF;
	                    if( nFlashBlockReadNum == 0 )
	                    	nFlashBlockReadNum = 1;
	                    
	    				// Open File
	    				nRC = fdll.Binary2HexOpen(selFileName);
	    				if( nRC != 0 )
	    				{
	    					String stringMessage = ed.getErrorDescription(nRC&0xffff);
	    					dv.PrintSPC5FlasherConsole( stringMessage );
	    					
	    					return;
	    				}

   		    			// Read the range in slices of at most 64 KB
   		    			while( DumpBlock )
		        		{
	    		    			
	    		    			// Unlike the block mode, the monitor restarts at 100 units for
	    		    			// every slice.
	    		    			monitor.beginTask(Messages.DumpHandler_Dumping, 100);
	
			    	   	    	 ci.StartAddress = bStartAddress;
			    	    		 		    			
			    	    		 // Same slicing as the block mode: each slice ends at most 0xFFFF
			    	    		 // past its start and the next one starts 0x10000 further on.
			    	    		 if( bEndAddress > (bStartAddress+0xFFFF) )
		    	            	 {
			    	            		ci.EndAddress = bStartAddress+0xFFFF;
			    	       				bStartAddress += 0x10000;	    				
		    	            	 }
			    	            else
			    	            {
			    	            		ci.EndAddress = bEndAddress;
			    	            		DumpBlock = false;
			    	            }
			    	         	
				    	        nRC = fdll.ReadMemory(ci, Image);
					            if( nRC == 0 )
					            {
						            	Pointer ImagepVals = Image.getValue();
						            	int nImage[] = new int[ci.EndAddress-ci.StartAddress+1];
						    		    		
							    		for( int i=0; i<ci.EndAddress-ci.StartAddress+1; i++ )
		    				    				nImage[i] = ImagepVals.getInt(i*Native.getNativeSize(Integer.TYPE));
		    			    			
						    			nRC = fdll.Binary2HexAddPart(ci, nImage);
						    			if( nRC == 0 )
						    			{
						    				stringMessage = String.format(Messages.DumpHandler_RangeRead, ci.StartAddress, ci.EndAddress );
						    				dv.PrintSPC5FlasherConsole(stringMessage);	
				    					}
				    					else 	
				    					{
				    						String stringMessage = ed.getErrorDescription(nRC&0xffff);
				    						dv.PrintSPC5FlasherConsole( stringMessage  );
				    					}
				            			    		
						    			// Counted after every successful read, whatever
						    			// Binary2HexAddPart returned.
						    			nBlockReadCount++;
						    		}

						    		else
						    		{
							    		stringMessage = ed.getErrorDescription(nRC&0xffff);
							    		dv.PrintSPC5FlasherConsole( stringMessage  );
						    		}
		        		}			    	    		 	
	    			               		
				    	// Close File
	    				nRC = fdll.Binary2HexClose(selFileName);
	    				if( nRC != 0 )
	    				{
	    					String stringMessage = ed.getErrorDescription(nRC&0xffff);
	    					dv.PrintSPC5FlasherConsole( stringMessage );
	    				}
	    			}
	    			
	    			// Not reached when Binary2HexOpen fails, because the runnable returns early.
	    			monitor.done();
	    		}
	        		});
	     } 
	     catch (InvocationTargetException e)
	     {
	    	 	e.printStackTrace();
	    	 	nRC = -1;
	    	 	dv.PrintSPC5FlasherConsole(ed.getErrorDescription(nRC&0xffff));
	     }
	     catch (InterruptedException e) 
	     {
	        	e.printStackTrace();
	        	nRC = -1;
	        	dv.PrintSPC5FlasherConsole(ed.getErrorDescription(nRC&0xffff));
	     }
	     
	     // Resets the cursor on the workbench window's shell after the dump, whether or not it
	     // succeeded.
	     window.getShell().setCursor(null);
	     
	     dv.PrintSPC5FlasherConsole(Messages.DumpHandler_DumpEnd);
	    		      
	     return null;
	    }
	    else
	    {
	    	// Reached when the save dialog is cancelled; nothing has been read yet and no file was
	    	// opened.
	    	stringMessage = Messages.DumpHandler_Aborted2;
			dv.PrintSPC5FlasherConsole(stringMessage);
			
			return true;
	    }
  	}
}
