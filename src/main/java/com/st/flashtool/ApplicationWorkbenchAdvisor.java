/*
 * Sets up the workbench: it opens in the perspective whose ID is Perspective.ID, and before each
 * window opens, its WorkbenchWindowAdvisor sizes it to 900 by 700 pixels and titles it from the
 * handlers' message bundle.
 */
package com.st.flashtool;

import com.st.flashtool.handlers.Messages;

import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	public String getInitialWindowPerspectiveId() {
		return Perspective.ID;
	}

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new WorkbenchWindowAdvisor(configurer) {
			public void preWindowOpen() {
				IWorkbenchWindowConfigurer windowConfigurer = getWindowConfigurer();
				windowConfigurer.setInitialSize(new Point(900, 700));
				// Of the bars set here, only the cool bar is shown; the menu bar, status line and
				// perspective bar are all hidden.
				windowConfigurer.setShowCoolBar(true);
				windowConfigurer.setShowMenuBar(false);
				windowConfigurer.setShowStatusLine(false);
				windowConfigurer.setShowPerspectiveBar(false);
				windowConfigurer.setTitle(Messages.Handlers_Title);
			}
		};
	}
}
