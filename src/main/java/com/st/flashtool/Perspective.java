package com.st.flashtool;

import com.st.flashtool.ui.views.DeviceView;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The perspective holds the Device view alone: every handler takes it as the active part.
 */
public class Perspective implements IPerspectiveFactory {
	public static final String ID = "com.st.flashtool.perspective"; //$NON-NLS-1$

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
		layout.addStandaloneView(DeviceView.ID, false, IPageLayout.LEFT, 1.0f, layout.getEditorArea());
	}
}
