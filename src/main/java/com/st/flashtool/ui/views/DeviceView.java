/*
 * Builds the single view that holds the user's input for a flash session and the session's
 * in-memory image, and exposes both to other code through getters and setters. createPartControl
 * parses devices.xml once into a list of device elements. Every device-dependent getter reads
 * attributes of the element at the target combo's selection index, so changing that selection
 * changes all of them at once. The image arrays are sized from the chosen device's blocks when
 * InitFlashBlockMapArray runs and are not resized when the device changes. Console output is
 * passed to the UI thread, and the Program command is gated by a workbench context that this view
 * activates and deactivates.
 */
package com.st.flashtool.ui.views;

import com.st.flashtool.drivers.FlasherInterfaces;
import com.st.flashtool.handlers.CommandState;

import java.io.InputStream;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.services.ISourceProviderService;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This Class implements the Device view: the target device and how to reach it, its flash blocks,
 * the loaded image and the console. The device data comes from devices.xml beside this class.
 */
public class DeviceView extends ViewPart {
	public static final String ID = "com.st.flashtool.ui.views.DeviceView"; //$NON-NLS-1$
	private static final String IMAGE_LOADED_CONTEXT = "com.st.flashtool.contexts.imageLoaded"; //$NON-NLS-1$

	/**
	 * Public and mutable; the tests read it to decide whether a teardown disconnect is needed.
	 */
	public boolean isConnected = false;

	Combo targetDevice;
	Combo interfaces;
	Text externalQuartz;
	Text password;
	Button autoBaudrate;
	Button txFast;
	Button alternateTx;
	Button kLine;
	Button ascCan;
	Table flashBlocks;
	Label imageFileName;
	Text console;

	/**
	 * The device elements of devices.xml in document order; item i matches entry i of
	 * targetDevice.
	 */
	private NodeList devices;
	private boolean imageLoaded = false;
	/**
	 * Per-block image bytes, one int per byte, indexed first by block and then by offset from the
	 * block's start; null until InitFlashBlockMapArray runs.
	 */
	private int[][] flashBlockData;
	/**
	 * Per-block loaded start addresses, parallel to flashBlockData and allocated with it, as is
	 * imageEndAddress.
	 */
	private int[] imageStartAddress;
	private int[] imageEndAddress;
	/**
	 * The live activation of the image-loaded context, or null while Program is not enabled
	 * through it.
	 */
	private IContextActivation programContext;

	@Override
	public void createPartControl(Composite parent) {
		// Two columns: each label is followed by its control in the same row, and widgets given a
		// horizontal span of 2 fill a whole row.
		parent.setLayout(new GridLayout(2, false));

		new Label(parent, SWT.NONE).setText(Messages.DeviceView_TargetDevice);
		targetDevice = new Combo(parent, SWT.READ_ONLY);
		// A missing resource or malformed XML ends up as IllegalStateException, so the view fails
		// to open instead of showing an empty device list.
		try (InputStream in = DeviceView.class.getResourceAsStream("devices.xml")) { //$NON-NLS-1$
			devices = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
					.getElementsByTagName("device"); //$NON-NLS-1$
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		for (int i = 0; i < devices.getLength(); i++) {
			targetDevice.add(((Element) devices.item(i)).getAttribute("name")); //$NON-NLS-1$
		}
		// This selection must come before fillFlashBlocks below, because device() indexes the list
		// by the current selection; select does not fire the listener.
		targetDevice.select(0);
		targetDevice.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Rebuilding the table drops every check mark, so switching device starts with no
				// block selected.
				fillFlashBlocks();
			}
		});

		new Label(parent, SWT.NONE).setText(Messages.DeviceView_Interface);
		interfaces = new Combo(parent, SWT.READ_ONLY);
		// Channels are 1-based, so combo index i holds channel i + 1, which getInterfaceChannel
		// relies on.
		for (int channel = 1; channel <= FlasherInterfaces.getNInterfaces(); channel++) {
			interfaces.add(FlasherInterfaces.getInterface(channel));
		}

		new Label(parent, SWT.NONE).setText(Messages.DeviceView_ExternalQuartz);
		externalQuartz = new Text(parent, SWT.BORDER);
		externalQuartz.setText(Messages.DeviceView_DefaultQuartz);
		externalQuartz.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		new Label(parent, SWT.NONE).setText(Messages.DeviceView_Password);
		password = new Text(parent, SWT.BORDER);
		password.setText(Messages.DeviceView_DefaultPassword);
		password.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Group options = new Group(parent, SWT.NONE);
		options.setText(Messages.DeviceView_Options);
		options.setLayout(new RowLayout());
		options.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		autoBaudrate = option(options, Messages.DeviceView_AutoBaudrate);
		txFast = option(options, Messages.DeviceView_TxFast);
		alternateTx = option(options, Messages.DeviceView_AlternateTx);
		kLine = option(options, Messages.DeviceView_KLine);
		ascCan = option(options, Messages.DeviceView_ASCCAN);

		new Label(parent, SWT.NONE).setText(Messages.DeviceView_FlashBlocks);
		flashBlocks = new Table(parent, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
		GridData blocksData = new GridData(SWT.FILL, SWT.FILL, true, false);
		blocksData.heightHint = 150;
		flashBlocks.setLayoutData(blocksData);
		// Runs only after the table exists and a device is selected, so at start the table lists
		// the first device's blocks.
		fillFlashBlocks();

		new Label(parent, SWT.NONE).setText(Messages.DeviceView_ImageFile);
		imageFileName = new Label(parent, SWT.NONE);
		imageFileName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The console spans both columns and is the only widget that grows vertically.
		console = new Text(parent, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		console.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
	}

	private Button option(Composite parent, String text) {
		Button button = new Button(parent, SWT.CHECK);
		button.setText(text);
		return button;
	}

	private void fillFlashBlocks() {
		flashBlocks.removeAll();
		for (int i = 0; i < getFlashBlockNumber(); i++) {
			// Row index equals block index, which getFlashBlockSelection and SelectFlashBlock rely
			// on.
			new TableItem(flashBlocks, SWT.NONE).setText(String.format(Messages.DeviceView_Block, i,
					getFlashBlockStartAddress(i), getFlashBlockEndAddress(i)));
		}
	}

	@Override
	public void setFocus() {
		console.setFocus();
	}

	/** Prints one line on the console; callable from any thread. */
	public void PrintSPC5FlasherConsole(final String message) {
		// syncExec blocks the caller until the line is appended, so lines from a worker thread
		// appear in call order; on the UI thread it runs at once.
		console.getDisplay().syncExec(new Runnable() {
			public void run() {
				// The view may have been closed while the caller was still running.
				if (!console.isDisposed())
					console.append(message + Text.DELIMITER);
			}
		});
	}

	/** Switches the toolbar: Connect while not connected, the target commands while connected. */
	public void updateUI(boolean connected) {
		CommandState commandState = (CommandState) getSite().getService(ISourceProviderService.class)
				.getSourceProvider(CommandState.MY_STATE);
		// notConnected is true when the provider reports ENABLED, and the state is toggled only
		// when it disagrees with the request. For example, updateUI(true) while ENABLED toggles
		// once, and a second updateUI(true) does nothing.
		boolean notConnected = CommandState.ENABLED.equals(commandState.getCurrentState().get(CommandState.MY_STATE));
		if (notConnected == connected)
			commandState.toggleEnabled();
	}

	/** Program is available while an image is loaded (and the target connected). */
	public void EnableProgramCommand(boolean enable) {
		IContextService contextService = PlatformUI.getWorkbench().getService(IContextService.class);
		// At most one activation is held: repeated enables do not stack, and a disable with
		// nothing active does nothing.
		if (enable && programContext == null) {
			programContext = contextService.activateContext(IMAGE_LOADED_CONTEXT);
		} else if (!enable && programContext != null) {
			contextService.deactivateContext(programContext);
			programContext = null;
		}
	}

	// ---- the target device and its connection ----

	private Element device() {
		return (Element) devices.item(targetDevice.getSelectionIndex());
	}

	private static int address(Element element, String name) {
		String value = element.getAttribute(name);
		// An absent or empty attribute reads as 0. Long.decode accepts forms such as 0x8000 and
		// treats a leading 0 as octal, so "0100" is 64. It can read values above the int range;
		// the cast keeps the low 32 bits, so 0xFFFFFFFF becomes -1.
		return value.isEmpty() ? 0 : (int) Long.decode(value).longValue();
	}

	private Element block(int block) {
		// getElementsByTagName searches all descendants in document order, so block n is the n-th
		// block element anywhere under the device.
		return (Element) device().getElementsByTagName("block").item(block); //$NON-NLS-1$
	}

	public String getTargetDevice() {
		return targetDevice.getText();
	}

	/** The channel of the chosen interface, 1..n; 0 when none is chosen. */
	public int getInterfaceChannel() {
		return interfaces.getSelectionIndex() + 1;
	}

	public String getInterface() {
		return interfaces.getText();
	}

	public String getExternalQuartz() {
		return externalQuartz.getText().trim();
	}

	public String getPassword() {
		return password.getText();
	}

	public boolean getAutoBaudrate() {
		return autoBaudrate.getSelection();
	}

	public boolean getTxFast() {
		return txFast.getSelection();
	}

	public boolean getAlternateTx() {
		return alternateTx.getSelection();
	}

	public boolean getKLine() {
		return kLine.getSelection();
	}

	public boolean getASCCAN() {
		return ascCan.getSelection();
	}

	public int getRAMStartAddress() {
		return address(device(), "ramStart"); //$NON-NLS-1$
	}

	public int getRAMSize() {
		return address(device(), "ramSize"); //$NON-NLS-1$
	}

	public int GetPluginNParametersUART() {
		return address(device(), "uartParams"); //$NON-NLS-1$
	}

	public int GetPluginBaseAddressParametersUART() {
		return address(device(), "uartBase"); //$NON-NLS-1$
	}

	public int GetPluginNParametersCAN() {
		return address(device(), "canParams"); //$NON-NLS-1$
	}

	public int GetPluginBaseAddressParametersCAN() {
		return address(device(), "canBase"); //$NON-NLS-1$
	}

	// The boot loaders run their serial links at fixed fractions of the external quartz.
	public String getUartSPC56Baudrate(String extFreq) {
		return baudrate(extFreq, 1200);
	}

	public String getUartSPC57Baudrate(String extFreq) {
		return baudrate(extFreq, 480);
	}

	public String getCanBaudrate(String extFreq) {
		return baudrate(extFreq, 25000);
	}

	private static String baudrate(String extFreq, int baudPerMHz) {
		try {
			// Example: quartz "8" for SPC56 gives 8 * 1200 = "9600", and "40" for CAN gives
			// "1000000". Blank or non-integer input such as "8.5" gives "0".
			return Integer.toString(Integer.parseInt(extFreq.trim()) * baudPerMHz);
		} catch (NumberFormatException e) {
			return "0"; //$NON-NLS-1$
		}
	}

	// ---- the flash ----

	public int getFlashStartAddress() {
		return address(device(), "flashStart"); //$NON-NLS-1$
	}

	public int getFlashEndAddress() {
		return address(device(), "flashEnd"); //$NON-NLS-1$
	}

	public boolean isFlashMirroredPresent() {
		// The presence of the attribute decides, not its value; getFlashMirroredStartAddress
		// returns 0 both when it is absent and when it is 0.
		return device().hasAttribute("mirrorStart"); //$NON-NLS-1$
	}

	/** The start of the mirrored flash range, 0 when the device has none. */
	public int getFlashMirroredStartAddress() {
		return address(device(), "mirrorStart"); //$NON-NLS-1$
	}

	public int getFlashMirroredEndAddress() {
		return address(device(), "mirrorEnd"); //$NON-NLS-1$
	}

	public int getFlashBlockNumber() {
		// Recomputed from the XML on every call, including each loop test in fillFlashBlocks and
		// InitFlashBlockMapArray.
		return device().getElementsByTagName("block").getLength(); //$NON-NLS-1$
	}

	public int getFlashBlockStartAddress(int block) {
		return address(block(block), "start"); //$NON-NLS-1$
	}

	public int getFlashBlockEndAddress(int block) {
		return address(block(block), "end"); //$NON-NLS-1$
	}

	public int getFlashBlockMirroredMask(int block) {
		// Blocks with no mask attribute give 0.
		return address(block(block), "mask"); //$NON-NLS-1$
	}

	public boolean getFlashBlockSelection(int block) {
		return flashBlocks.getItem(block).getChecked();
	}

	public void SelectFlashBlock(int block, boolean selected) {
		flashBlocks.getItem(block).setChecked(selected);
	}

	public void DeselectAllBlocks() {
		for (TableItem item : flashBlocks.getItems()) {
			item.setChecked(false);
		}
	}

	// ---- the loaded image, block by block ----

	/** Empties the image: each block's data erased (0xFF). */
	public void InitFlashBlockMapArray() {
		// Sizes each block including its end address. For example, block 0x00000000 - 0x00007FFF
		// gets 0x8000 entries, and the start and end arrays begin at 0 for every block.
		int blocks = getFlashBlockNumber();
		flashBlockData = new int[blocks][];
		imageStartAddress = new int[blocks];
		imageEndAddress = new int[blocks];
		for (int i = 0; i < blocks; i++) {
			flashBlockData[i] = new int[getFlashBlockEndAddress(i) - getFlashBlockStartAddress(i) + 1];
			Arrays.fill(flashBlockData[i], 0xFF);
		}
	}

	public void LoadFlashBlockData(int block, int index, int value) {
		// index is the byte offset from the block's start, not an absolute address; out-of-range
		// values throw ArrayIndexOutOfBoundsException.
		flashBlockData[block][index] = value;
	}

	public int GetFlashBlockData(int block, int index) {
		return flashBlockData[block][index];
	}

	public void SetImageStartAddress(int block, int address) {
		imageStartAddress[block] = address;
	}

	public int GetImageStartAddress(int block) {
		return imageStartAddress[block];
	}

	public void SetImageEndAddress(int block, int address) {
		imageEndAddress[block] = address;
	}

	public int GetImageEndAddress(int block) {
		return imageEndAddress[block];
	}

	public void SetImageFileName(String fileName) {
		imageFileName.setText(fileName);
	}

	public void SetImageLoadedFlag(boolean loaded) {
		imageLoaded = loaded;
		// Clearing the flag also withdraws the Program command, but setting it does not enable
		// Program; that needs EnableProgramCommand(true).
		if (!loaded)
			EnableProgramCommand(false);
	}

	public boolean GetImageLoadedFlag() {
		return imageLoaded;
	}
}
