/*
 * Disconnects the target interface currently selected in the active DeviceView through the native
 * flasher library, showing a non-cancelable progress dialog while the call runs. execute clears
 * the view's block selection and image name, builds a ConnectionInfo from the view's interface and
 * channel, and hands it two callbacks: one advances the progress monitor and one prints events to
 * standard output. The native Disconnect runs on the dialog's worker thread, and its return code
 * decides whether the view is marked disconnected or stays connected. The callbacks and the
 * runnable share state with execute through the fields nRC, localMonitor and step.
 */
package com.st.flashtool.handlers;

import com.st.flashtool.drivers.ConnectionInfo;
import com.st.flashtool.drivers.ErrorsDescription;
import com.st.flashtool.drivers.FlasherInterfaces;
import com.st.flashtool.drivers.SPCFlasherConnectDll;
import com.st.flashtool.ui.views.DeviceView;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.HandlerUtil;

public class DisconnectHandler extends AbstractHandler {

	// Disconnection information
	private static ConnectionInfo ci;
	
	// ProgressBar functionality section
	// Progress Callback
	private static SPCFlasherConnectDll.ProgressCallback progressCallback;
	
	// Event Callback
	private static SPCFlasherConnectDll.EventCallback eventCallback;
	
	/** The constructor. */
	public DisconnectHandler() {
	}

	ErrorsDescription ed;
	DeviceView dv;
	MessageDialog dlg;
	int nRC;
	IProgressMonitor localMonitor;
	
	/**
	 * Counts progress ticks reported since the last completion; reset at the start of each execute
	 * and whenever a transfer completes.
	 */
	int step = 0;

	public Object execute(ExecutionEvent event) throws ExecutionException {
		
		ed = new ErrorsDescription();
		step = 0;
		
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		
    	// The active part must be a DeviceView, or the cast throws ClassCastException before
    	// anything is printed.
    	dv = (DeviceView)PlatformUI.getWorkbench()
            .getActiveWorkbenchWindow()
            .getActivePage()
            .getActivePart();
    	
    	dv.PrintSPC5FlasherConsole(Messages.DisconnectHandler_StartDisconnection);

    	dv.DeselectAllBlocks();
    	dv.SetImageFileName("");

    	// Progress Callback
    	progressCallback = new SPCFlasherConnectDll.ProgressCallback() {
    		@Override
    		public void invoke(int total, int current) {
    		
    			// Reports at most one tick per call, and only while the percentage is above the
    			// ticks already given: total 200 and current 10 gives 5 > step 0, so one tick is
    			// added and step becomes 1.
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
    		@Override
    		public void invoke(int event, int value) {
    			
    			// Event 0 carries the disconnect result, with value 0 meaning success; every other
    			// event is printed with both numbers.
    			if( event == 0 )
    			{
    				if( value == 0 )
    					System.out.printf(Messages.DisconnectHandler_DisconnectedOK);
    				else 
    					System.out.printf(Messages.DisconnectHandler_ErrorDisconnecting,value);
    			}
    			else 
    			{
    				System.out.printf(Messages.DisconnectHandler_EventNotified, event, value);
    			}
    		}
    	};
    	
    	// The wait cursor is reset to null at the end on both the success and failure paths.
    	window.getShell().setCursor(window.getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
    	
    	// Filling Disconnection info
    	ci = new ConnectionInfo();
		ci.cbSize = ci.size();
	    ci.uiChannel =  dv.getInterfaceChannel();
	    ci.strInterface = dv.getInterface();
	    // Marks the link as currently connected, which is the state the disconnect request starts
	    // from.
	    ci.bConnected = 1;
	    ci.hProgramThread = null;
	    ci.hProgramThreadRunning = null;
	    ci.progressCallback = progressCallback;
	    ci.eventCallback = eventCallback;
	    ci.NInterfaces = FlasherInterfaces.getNInterfaces();
	        
        try 
        {
        	ProgressMonitorDialog dialog = new ProgressMonitorDialog(window.getShell());
    		// Runs forked on a worker thread and not cancelable, so execute blocks here until
    		// Disconnect returns.
    		dialog.run(true, false, new IRunnableWithProgress() {
    		 public void run(IProgressMonitor monitor) 
    		 {
    			 
    			// Set before the native call so the progress callback, which reads this field, has
    			// a monitor to update.
    			localMonitor = monitor;
    			monitor.beginTask(Messages.DisconnectHandler_Disconnecting, 100);
    	    	
    			SPCFlasherConnectDll fdll = SPCFlasherConnectDll.INSTANCE;
   	    		
   	    		nRC = fdll.Disconnect(ci);
   	    		
   	    		monitor.done();
   	    		
    		 }
    		});
        }
        catch (InvocationTargetException e) 
        {
			// Either failure of the dialog run is mapped to -1 so it takes the error branch below.
			e.printStackTrace();
			nRC = -1;
		}
        catch (InterruptedException e) 
        {
			e.printStackTrace();
			nRC = -1;
		}
        
        String stringMessage;
	    // Only a zero return code clears the connected state; any other code leaves the view
	    // marked connected.
	    if( nRC == 0 ) {
		  
	    	  stringMessage = Messages.DisconnectHandler_SuccessfullyDisconnected; 
	    	  dv.PrintSPC5FlasherConsole( stringMessage );
	    	  
	    	  dv.updateUI(false);
	    	  dv.isConnected=false;
	    	  
	    }	    
	    else {
	    	  
		      dv.updateUI(true);
		      dv.isConnected=true;
	    	  
	    	  // Only the low 16 bits select the description, so -1 is looked up as 0xFFFF.
	    	  stringMessage = ed.getErrorDescription(nRC&0xffff);
	    	  dv.PrintSPC5FlasherConsole( stringMessage  );
	    }        
	    
	    
	    window.getShell().setCursor(null);
	    dv.PrintSPC5FlasherConsole(Messages.DisconnectHandler_DisconnectEnd);
	    
		return null;
		
	}
	
}
