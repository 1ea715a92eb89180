/*
 * Asks for the Program options in a dialog that the constructor itself opens. The dialog is
 * parented on the active workbench window's shell, and the constructor returns only when the
 * dialog closes. okPressed copies the two check boxes into EraseBefore and VerifyAfter, so after
 * construction the caller only reads the public flags.
 */
package com.st.flashtool.ui.views;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * The Program options: erase before, verify after. The constructor shows the dialog modally;
 * DlgOK or DlgAborted then tell how it was closed.
 */
public class ProgramOptionsDialog extends Dialog {
	/**
	 * The constructor rewrites both from the return code of open(), so exactly one of them is true
	 * afterwards.
	 */
	public boolean DlgAborted = true;
	public boolean DlgOK = false;
	/**
	 * Both options start checked; on cancel they keep these values, since okPressed does not run.
	 */
	public boolean EraseBefore = true;
	public boolean VerifyAfter = true;

	Button eraseBefore;
	Button verifyAfter;

	public ProgramOptionsDialog() {
		// Needs an active workbench window, whose shell parents the dialog.
		super(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
		// Field initializers have already run at this point, so createDialogArea sees EraseBefore
		// and VerifyAfter as true.
		DlgOK = open() == OK;
		DlgAborted = !DlgOK;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(Messages.ProgramOptionsDialog_Title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		area.setLayout(new GridLayout(1, false));
		eraseBefore = new Button(area, SWT.CHECK);
		eraseBefore.setText(Messages.ProgramOptionsDialog_EraseBefore);
		eraseBefore.setSelection(EraseBefore);
		verifyAfter = new Button(area, SWT.CHECK);
		verifyAfter.setText(Messages.ProgramOptionsDialog_VerifyAfter);
		verifyAfter.setSelection(VerifyAfter);
		return area;
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed, which closes the dialog and disposes the buttons.
		EraseBefore = eraseBefore.getSelection();
		VerifyAfter = verifyAfter.getSelection();
		super.okPressed();
	}
}
