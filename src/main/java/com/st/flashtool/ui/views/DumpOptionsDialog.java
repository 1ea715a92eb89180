/*
 * Asks how to dump. createDialogArea builds two radio buttons spanning both grid columns, then a
 * label-and-text row for each hex address. okPressed copies the radio states and parses both
 * addresses into fields before the dialog closes. A caller may preselect a button by setting
 * dumpByBlock or dumpByAddress before open(), then read those flags and getStartAddress and
 * getEndAddress after it returns OK.
 */
package com.st.flashtool.ui.views;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The Dump options: by the selected blocks, or by an address range typed in hex.
 */
public class DumpOptionsDialog extends Dialog {
	/**
	 * Read when the dialog area is built, to preselect a radio button, and overwritten by
	 * okPressed; on cancel they keep their old values.
	 */
	public boolean dumpByBlock = true;
	public boolean dumpByAddress = false;

	Button byBlock;
	Button byAddress;
	Text startAddress;
	Text endAddress;
	/**
	 * Set only in okPressed, so they stay 0 until OK is pressed; -1 marks text that did not parse.
	 */
	private int start;
	private int end;

	public DumpOptionsDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.DumpOptionsDialog_Title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(2, false));
		// Both radios share one parent, so SWT keeps them mutually exclusive.
		byBlock = new Button(area, SWT.RADIO);
		byBlock.setText(Messages.DumpOptionsDialog_ByBlock);
		byBlock.setSelection(dumpByBlock);
		byBlock.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		byAddress = new Button(area, SWT.RADIO);
		byAddress.setText(Messages.DumpOptionsDialog_ByAddress);
		byAddress.setSelection(dumpByAddress);
		byAddress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new Label(area, SWT.NONE).setText(Messages.DumpOptionsDialog_StartAddress);
		startAddress = new Text(area, SWT.BORDER);
		startAddress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(area, SWT.NONE).setText(Messages.DumpOptionsDialog_EndAddress);
		endAddress = new Text(area, SWT.BORDER);
		endAddress.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		return area;
	}

	@Override
	protected void okPressed() {
		// The widgets are read here because super.okPressed closes the dialog and disposes them.
		dumpByBlock = byBlock.getSelection();
		dumpByAddress = byAddress.getSelection();
		start = parseAddress(startAddress.getText());
		end = parseAddress(endAddress.getText());
		super.okPressed();
	}

	/** A hex address, with or without 0x; -1 when it is not one. */
	private static int parseAddress(String text) {
		try {
			// Parses as a long, then narrows to int. The prefix strip makes 0x8000 and 8000 both
			// 32768, while eight hex digits such as 80000000 wrap to -2147483648. Empty text, or
			// more than 16 hex digits, throws and gives -1.
			return (int) Long.parseLong(text.trim().replaceFirst("^0[xX]", ""), 16); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public int getStartAddress() {
		return start;
	}

	public int getEndAddress() {
		return end;
	}
}
