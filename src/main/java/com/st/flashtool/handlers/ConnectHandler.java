/*
 * Connects to the target by loading a plugin through native code, using the settings chosen in the
 * active device view. execute checks the interface channel and the device name, asks the user to
 * confirm the boot setup, then fills the connection record. It builds up to five one-byte plugin
 * parameters and picks the link speed string. LoadPlugin runs inside a forked, non-cancelable
 * progress dialog, and its return code sets the view's connected state and UI. Each early return
 * before the dialog clears the wait cursor if it was set.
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

/**
 * This Class implements the handler for the Connect button.
 *
 */
public class ConnectHandler extends AbstractHandler
{
	private static ConnectionInfo ci;
	private static SPCFlasherConnectDll.ProgressCallback progressCallback;
	private static SPCFlasherConnectDll.EventCallback eventCallback;
	DeviceView dv;
	ErrorsDescription ed;
	int nParamAddress = 0;
	/**
	 * Holds at most five plugin parameters; the count is checked against this size before any slot
	 * is written.
	 */
	byte[] nParamValue = new byte[5];
	int nParamNumber;
	int ParamBaseAddress;
	int nRC = 0;
	
	IProgressMonitor localMonitor;
	int step = 0;

	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		ed = new ErrorsDescription();
		step = 0;
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		dv = (DeviceView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart();

		// Marks that no image is loaded, even if the connection later fails.
		dv.SetImageLoadedFlag(false);
		
		// Channel 0 means no usable interface, so the handler warns and stops.
		if (dv.getInterfaceChannel() == 0)
		{
			String stringMessage = Messages.ConnectHandler_SelectValidIF;
			MessageDialog.open(MessageDialog.WARNING, window.getShell(), Messages.Handlers_Title, stringMessage, SWT.SHEET);
			return null;
		}
		
		String stringMessage= String.format(Messages.ConnectHandler_Start, 
    			dv.getTargetDevice(), dv.getExternalQuartz(), dv.getInterface());
		dv.PrintSPC5FlasherConsole(stringMessage);
		
		// String.matches treats the message text as a regular expression that must match the whole
		// device name.
		if (dv.getTargetDevice().matches(Messages.ConnectHandler_NA))
		{
			dv.PrintSPC5FlasherConsole(Messages.ConnectHandler_ErrorLoading);
			return null;
		}
		
		// SPC57 and SPC58 devices get the boot header prompt and BAF loading, and BAFOptionBit is
		// set to 1. Other devices get the BAM prompt.
		if ((dv.getTargetDevice().contains(Messages.Handlers_SPC57)) || 
			(dv.getTargetDevice().contains(Messages.Handlers_SPC58))) 
		{
			stringMessage= String.format(Messages.ConnectHandler_CheckBootHeader, 
	    			dv.getTargetDevice(), dv.getExternalQuartz(), dv.getInterface());
		}
		else
		{ 
			stringMessage= String.format(Messages.ConnectHandler_CheckBAM, 
	    			dv.getTargetDevice(), dv.getExternalQuartz(), dv.getInterface());
		}
		// Returns false unless the user confirms, so closing the dialog aborts the connection.
		boolean retVal = MessageDialog.open(MessageDialog.INFORMATION, window.getShell(), Messages.Handlers_Title, stringMessage, SWT.SHEET);
		
        if (retVal == false)
        {  
    	   dv.PrintSPC5FlasherConsole(Messages.Handlers_Aborted);
    	   return null;
        }
		
		
		progressCallback = new SPCFlasherConnectDll.ProgressCallback()
		{
			public void invoke(int total, int current)
			{
				// When the transfer completes, 100 units are added and step is reset. Otherwise at
				// most one unit is added per call while the percentage is above step. Example:
				// total 200 and current 10 give 5%, which is above step 0, so one unit is added
				// and step becomes 1.
				if (total == current)
				{
					localMonitor.worked(100);
					step = 0;
				}
				else if (((100 * current) / total) > step)
				{
					localMonitor.worked(1);	
					step++;
				}
			}
		};
		
		eventCallback = new SPCFlasherConnectDll.EventCallback()
		{
			public void invoke(int event, int value)
			{
			}
		};
		
		window.getShell().setCursor(window.getShell().getDisplay().getSystemCursor(SWT.CURSOR_WAIT));

		ci = new ConnectionInfo();
		ci.cbSize = ci.size();

		ci.uiChannel = dv.getInterfaceChannel();
		ci.strInterface = dv.getInterface();
		ci.strDevice = dv.getTargetDevice();
		ci.strExtFreq = dv.getExternalQuartz();
		ci.strPWD = dv.getPassword();
		ci.strFlashSize = "";
		ci.strHexFileName = "";
		
		// The native record takes integer flags, so each boolean setting becomes 1 or 0.
		if (dv.getAutoBaudrate())
			ci.nAutoBaudrate = 1;
		else
			ci.nAutoBaudrate = 0;
		
		if (dv.getTxFast())
			ci.nTxFast = 1;
		else
			ci.nTxFast = 0;
		
		if (dv.getAlternateTx())
			ci.nAlternateTx = 1;
		else
			ci.nAlternateTx = 0;
		
		if (dv.getKLine())
			ci.nKLine = 1;
		else
			ci.nKLine = 0;
		
		if (dv.getASCCAN())
			ci.nASCCAN = 1;
		else
			ci.nASCCAN = 0;
				
		ci.RAMStartAddress = dv.getRAMStartAddress();
		ci.RAMSize = dv.getRAMSize();
				
		ci.hProgramThread = null;
		ci.hProgramThreadRunning = null;
		ci.progressCallback = progressCallback;
		ci.eventCallback = eventCallback;
		ci.NInterfaces = FlasherInterfaces.getNInterfaces();
		// The record is marked as not yet connected until LoadPlugin succeeds.
		ci.bConnected = 0;
		
		if ((ci.strDevice.contains(Messages.Handlers_SPC57)) || 
			(ci.strDevice.contains(Messages.Handlers_SPC58)))
			ci.BAFOptionBit = 1;
		else
			ci.BAFOptionBit = 0;		
		
		// The parameter count and base address come from the UART or CAN plugin data. Any other
		// interface gets zero parameters.
		if (ci.strInterface.contains(Messages.Handlers_UART))
		{
			nParamNumber = dv.GetPluginNParametersUART();
			ParamBaseAddress = dv.GetPluginBaseAddressParametersUART();
		}
		else if (ci.strInterface.contains(Messages.Handlers_CAN))
		{
			nParamNumber = dv.GetPluginNParametersCAN();
			ParamBaseAddress = dv.GetPluginBaseAddressParametersCAN();
		}
		else
		{
			nParamNumber  = 0;
			ParamBaseAddress = 0;
		}
		
		// More than five would overrun nParamValue, so the handler warns and stops.
		if (nParamNumber > 5)
		{
			MessageDialog.open(MessageDialog.WARNING, window.getShell(), Messages.Handlers_Title, Messages.ConnectHandler_WrongNParams, SWT.SHEET);
			window.getShell().setCursor(null);
			return null;
		}
		
        if (nParamNumber > 0) 
        {
          	nParamAddress = ParamBaseAddress;
        	try 
        	{
          		// The quartz text is parsed as decimal and cast to a byte, which keeps only the
          		// low 8 bits: "16" gives 16, "300" gives 44.
          		nParamValue[0] = (byte) Integer.parseInt(dv.getExternalQuartz(), 10);
          	 } catch (NumberFormatException nfe) 
          	 {
          		window.getShell().setCursor(null);
          		dv.PrintSPC5FlasherConsole(String.format(Messages.ConnectHandler_InvalidQuartz, dv.getExternalQuartz()));
          		dv.PrintSPC5FlasherConsole(Messages.ConnectHandler_ConnectionEnd);
            	return null;          	
          	 }
        } 
        
        // These checks use indexOf > 0, which counts a match only after the first character. Names
        // that start with UART or CAN fall through to the later cases.
        if (nParamNumber > 1) 
        {
        	//Interface Parameter
        	if (ci.strInterface.indexOf(Messages.Handlers_UART) > 0)
       		{
              	nParamValue[1] = 0x00;            		
        	}
    		else if (ci.strInterface.indexOf(Messages.Handlers_CAN) > 0)
    		{
              	nParamValue[1] = 0x01;            		
    		}
        	else
        	{
            	nParamValue[1] = 0x02;
        	}
        }
     	
      	if (nParamNumber > 2) 
        {
      		//Fast TX Parameter    
      		nParamValue[2] = (byte) ci.nTxFast;
      		// Fast TX becomes 2 when it is on and the interface name also contains the FTDI text.
      		if ((ci.nTxFast == 1) && (ci.strInterface.indexOf(Messages.ConnectHandler_FTDI) > 0))
       			nParamValue[2] = 0x02;
        }
    		
       	if (nParamNumber > 3) 
        {  
       		//K-Line Parameter
       		nParamValue[3] = (byte) ci.nKLine;
        }
      	
       	if (nParamNumber > 4) 
        {  
       		//Alternate TX Parameter
       		nParamValue[4] = (byte) ci.nAlternateTx;
        }
    	
		// A UART interface on a device that is not SPC56, SPC57 or SPC58 leaves strSpeed as it
		// was. Any interface other than CAN or UART stops the connection here.
		if (ci.strInterface.indexOf(Messages.Handlers_CAN) > 0)
		{
			//CAN Speed Parameter    
    		ci.strSpeed = dv.getCanBaudrate(ci.strExtFreq);
		}
		else if (ci.strInterface.indexOf(Messages.Handlers_UART) > 0)
		{
			//UART Speed Parameter 
			if (ci.strDevice.contains(Messages.Handlers_SPC56))
    		{
        		ci.strSpeed = dv.getUartSPC56Baudrate(ci.strExtFreq);
    		}
        	else if ((ci.strDevice.contains(Messages.Handlers_SPC57)) ||
                   	(ci.strDevice.contains(Messages.Handlers_SPC58)))
        	{
        		ci.strSpeed = dv.getUartSPC57Baudrate(ci.strExtFreq);
        	}
		}
		else		
		{
			MessageDialog.open(MessageDialog.WARNING, window.getShell(), Messages.Handlers_Title, Messages.Handlers_WrongIF, SWT.SHEET);
			ci.strSpeed = "0";
			dv.PrintSPC5FlasherConsole(Messages.ConnectHandler_InvalidIF);
			dv.PrintSPC5FlasherConsole(Messages.ConnectHandler_ConnectionEnd);
			window.getShell().setCursor(null);
			return null;
		}
		    		
		try 
		{

			// Load the plugin in a forked, non-cancelable operation
			ProgressMonitorDialog dialog = new ProgressMonitorDialog(window.getShell());
			// Forked so the UI stays responsive. nParamAddress is set only when parameters exist;
			// otherwise it keeps the value from an earlier run, or 0.
			dialog.run(true, false, new IRunnableWithProgress()
			{
				public void run(IProgressMonitor monitor)
				{
					  localMonitor = monitor;
					  if (ci.strDevice.contains(Messages.Handlers_SPC57) ||
						  ci.strDevice.contains(Messages.Handlers_SPC58))
					  {
					      monitor.beginTask(Messages.ConnectHandler_BAFLoading, 100);
					  }
					  else
					  {

					      monitor.beginTask(Messages.ConnectHandler_BAMLoading, 100);
					  }
					  
					  SPCFlasherConnectDll fdll = SPCFlasherConnectDll.INSTANCE;
					  nRC = fdll.LoadPlugin(ci, nParamNumber, nParamAddress, nParamValue);
					  monitor.done();			  
				}
			});
			
			dialog.close();
		} 
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
			nRC = -1;
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			nRC = -1;
        
		}  

		// The result drives both updateUI and isConnected. A non-zero code is reported by its low
		// 16 bits, and any exception in the dialog is treated as -1.
		if (nRC == 0)
		{
    		stringMessage = Messages.ConnectHandler_TargetConnectedOK;
    		dv.PrintSPC5FlasherConsole(stringMessage);
    		dv.updateUI(true);
    		dv.isConnected = true;

		}
		else
		{
			dv.updateUI(false);
    		dv.isConnected = false;
			stringMessage = ed.getErrorDescription(nRC & 0xFFFF);
			dv.PrintSPC5FlasherConsole(stringMessage);
		}
		
		window.getShell().setCursor(null);
		dv.PrintSPC5FlasherConsole(Messages.ConnectHandler_ConnectionEnd);
		
		return null;
	}

}
