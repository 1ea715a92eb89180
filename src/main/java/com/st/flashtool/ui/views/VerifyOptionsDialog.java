/*
 * Asks for the verify mode with two radio buttons in one column. The public flags preselect the
 * buttons when the dialog area is built, and okPressed writes the chosen states back before the
 * dialog closes, so a caller reads verifyByBlock and verifyByAddress after open() returns OK.
 */
package com.st.flashtool.ui.views;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The Verify options: by block, the target flash against the loaded image; by address, against a file.
 */
public class VerifyOptionsDialog extends Dialog {
	/**
	 * Defaults select by block; cancel leaves the flags untouched, since okPressed does not run.
	 */
	public boolean verifyByBlock = true;
	public boolean verifyByAddress = false;

	Button byBlock;
	Button byAddress;

	public VerifyOptionsDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.VerifyOptionsDialog_Title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(1, false));
		// Both radios share one parent, so SWT keeps them mutually exclusive.
		byBlock = new Button(area, SWT.RADIO);
		byBlock.setText(Messages.VerifyOptionsDialog_ByBlock);
		byBlock.setSelection(verifyByBlock);
		byAddress = new Button(area, SWT.RADIO);
		byAddress.setText(Messages.VerifyOptionsDialog_ByAddress);
		byAddress.setSelection(verifyByAddress);
		return area;
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed, which closes the dialog and disposes the buttons.
		verifyByBlock = byBlock.getSelection();
		verifyByAddress = byAddress.getSelection();
		super.okPressed();
	}
}
