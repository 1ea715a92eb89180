/*
 * Runs as an Eclipse application. start blocks in createAndRunWorkbench until the workbench
 * closes, and the overridden postStartup hands the test run to its own thread, keeping the UI
 * thread free to process events. That runner stores its verdict in the shared one-element exit
 * array, then asks the UI thread to close the workbench, after which start returns the value. A
 * daemon watchdog halts the JVM if the whole run takes longer than ten minutes.
 */
package com.st.flashtool.ui.views;

import com.st.flashtool.ApplicationWorkbenchAdvisor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.engine.JupiterTestEngine;
import org.junit.platform.engine.discovery.DiscoverySelectors;
import org.junit.platform.launcher.core.LauncherConfig;
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder;
import org.junit.platform.launcher.core.LauncherFactory;
import org.junit.platform.launcher.listeners.SummaryGeneratingListener;
import org.junit.platform.launcher.listeners.TestExecutionSummary;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Starts the program's own workbench and, once it is up, runs every *Test class of this fragment
 * with JUnit 5 on a background thread; prints "N passed, N failed", closes the workbench and
 * exits 1 on a failure (2 when the tests hang).
 */
public class TestApp implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		// An array, so the lambdas can write the result; it starts at 1 so a run that throws
		// before setting it still reports failure.
		int[] exit = { 1 };
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(600_000);
				System.out.println("WATCHDOG: the tests did not finish in 600 s"); //$NON-NLS-1$
				// halt skips shutdown hooks and the workbench's own shutdown, so a hung test
				// cannot hold up the exit.
				Runtime.getRuntime().halt(2);
			} catch (InterruptedException e) {
				// finished in time
			}
		});
		// A daemon thread never delays JVM exit; the interrupt in the finally wakes it into the
		// empty catch.
		watchdog.setDaemon(true);
		watchdog.start();
		try {
			PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor() {
				@Override
				public void postStartup() {
					super.postStartup();
					Thread runner = new Thread(() -> {
						try {
							exit[0] = runAll() ? 0 : 1;
						} catch (Throwable t) {
							t.printStackTrace();
						} finally {
							// Workbench calls must run on the UI thread, so the close is posted
							// with asyncExec; it sits in finally so the workbench also closes when
							// runAll throws.
							display.asyncExec(() -> PlatformUI.getWorkbench().close());
						}
					}, "junit-in-osgi"); //$NON-NLS-1$
					// Gives the test thread this bundle's class loader as its context loader, so
					// lookups through the context class loader see this bundle's classes.
					runner.setContextClassLoader(TestApp.class.getClassLoader());
					runner.setDaemon(true);
					runner.start();
				}
			});
		} finally {
			display.dispose();
			// Interrupted only after the workbench has returned, so the watchdog ends without
			// halting.
			watchdog.interrupt();
		}
		return Integer.valueOf(exit[0]);
	}

	private static boolean runAll() throws Exception {
		Bundle host = FrameworkUtil.getBundle(TestApp.class);
		List<Class<?>> classes = new ArrayList<>();
		// findEntries searches the bundle and its attached fragments recursively for names ending
		// in Test.class.
		for (URL url : Collections.list(host.findEntries("/", "*Test.class", true))) { //$NON-NLS-1$ //$NON-NLS-2$
			String path = url.getPath();
			// Paths containing $ are nested or anonymous classes and are skipped. The
			// flashtool.test property keeps only paths containing its value, and when unset the
			// empty default matches every path. A path such as
			// /com/st/flashtool/ui/views/FooTest.class loses its leading slash and the 6
			// characters of .class to become com.st.flashtool.ui.views.FooTest.
			if (!path.contains("$") && path.contains(System.getProperty("flashtool.test", ""))) //$NON-NLS-1$ //$NON-NLS-2$
				classes.add(host.loadClass(path.substring(1, path.length() - 6).replace('/', '.')));
		}
		// no ServiceLoader in OSGi: the engine is registered by hand
		LauncherConfig config = LauncherConfig.builder().enableTestEngineAutoRegistration(false)
				.enableLauncherSessionListenerAutoRegistration(false)
				.enableLauncherDiscoveryListenerAutoRegistration(false).enablePostDiscoveryFilterAutoRegistration(false)
				.enableTestExecutionListenerAutoRegistration(false).addTestEngines(new JupiterTestEngine()).build();
		SummaryGeneratingListener listener = new SummaryGeneratingListener();
		// execute blocks until every selected class has run, while the listener collects counts
		// and failures.
		LauncherFactory.create(config).execute(LauncherDiscoveryRequestBuilder.request()
				.selectors(classes.stream().map(DiscoverySelectors::selectClass).toList()).build(), listener);
		TestExecutionSummary summary = listener.getSummary();
		// Prints at most 30 stack-trace lines per failure.
		summary.printFailuresTo(new java.io.PrintWriter(System.out, true), 30);
		System.out.printf("%d passed, %d failed%n", summary.getTestsSucceededCount(), summary.getTotalFailureCount()); //$NON-NLS-1$
		// A run in which no test started counts as failed, so a flashtool.test filter that matches
		// nothing does not pass.
		return summary.getTotalFailureCount() == 0 && summary.getTestsStartedCount() > 0;
	}

	/**
	 * Nothing to stop: start returns only after the workbench has closed.
	 */
	public void stop() {
	}
}
