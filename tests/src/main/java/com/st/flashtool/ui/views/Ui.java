package com.st.flashtool.ui.views;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.st.flashtool.drivers.ConnectionInfo;
import com.st.flashtool.drivers.SPCFlasherConnectDll;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/** Test helpers: run on the UI thread, run commands as the toolbar does, answer dialogs as a user. */
final class Ui {
	static final String CONNECT = "com.st.flashtool.commands.connect";

	private Ui() {
	}

	/**
	 * The runnable cannot throw checked exceptions through syncExec, so a failure is captured and
	 * rethrown on the caller's thread.
	 */
	static <T> T sync(Callable<T> callable) throws Exception {
		AtomicReference<T> value = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				value.set(callable.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return value.get();
	}

	static DeviceView view() {
		// findView does not open the view: this returns null unless the Device view is open in the
		// active page.
		return (DeviceView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(DeviceView.ID);
	}

	/** Runs the command as its toolbar button does; returns when the handler has returned. */
	static void run(String command) throws Exception {
		// The handler runs on the UI thread; a modal dialog it opens blocks this call, so answer
		// and chooseFile must be set up first.
		sync(() -> PlatformUI.getWorkbench().getService(IHandlerService.class)
				.executeCommand("com.st.flashtool.commands." + command, null));
	}

	/** Clears the console, runs the command, returns what it printed. */
	static String console(String command) throws Exception {
		sync(() -> {
			// Cleared first so that only this command's output is returned.
			view().console.setText("");
			return null;
		});
		run(command);
		return sync(() -> view().console.getText());
	}

	/** Chooses device, interface channel (0: none) and quartz, then connects; returns dialog and console text. */
	static String connect(int device, int channel, String quartz) throws Exception {
		sync(() -> {
			DeviceView dv = view();
			dv.targetDevice.select(device);
			// select fires no Selection event, so one is sent to rebuild the block table as a
			// user's choice would.
			dv.targetDevice.notifyListeners(SWT.Selection, new Event());
			// Channel 0 gives select(-1), which SWT ignores; deselectAll then clears any earlier
			// choice.
			dv.interfaces.select(channel - 1);
			if (channel == 0)
				dv.interfaces.deselectAll();
			dv.externalQuartz.setText(quartz);
			return null;
		});
		// Must be queued before connect runs, because the handler blocks inside the dialog.
		CompletableFuture<String> dialog = answer("SPC5 Flash Tool");
		String console = console("connect");
		return dialog.get(5, SECONDS) + "\n" + console;
	}

	static void selectBlocks(int... blocks) throws Exception {
		sync(() -> {
			view().DeselectAllBlocks();
			for (int block : blocks)
				view().SelectFlashBlock(block, true);
			return null;
		});
	}

	/** Changes the target flash behind the program's back, straight through the library. */
	static void programTarget(int address, int... bytes) {
		ConnectionInfo ci = new ConnectionInfo();
		// Flash range and data range both cover exactly the given bytes, end inclusive: two bytes
		// at 0x8010 end at 0x8011.
		ci.FlashStartAddress = ci.StartAddress = address;
		ci.FlashEndAddress = ci.EndAddress = address + bytes.length - 1;
		// Any nonzero return from the library fails the test.
		assertEquals(0, SPCFlasherConnectDll.INSTANCE.ProgramBinary(ci, bytes));
	}

	/** Presses a dialog's button, found by its label. */
	static void press(Shell shell, String label) {
		// Expects the button bar to be a direct child composite of the dialog's first child.
		// Mnemonic markers are dropped, so "&OK" matches "OK".
		for (Control control : ((Composite) shell.getChildren()[0]).getChildren())
			if (control instanceof Composite buttons)
				for (Control button : buttons.getChildren())
					if (button instanceof Button b && b.getText().replace("&", "").equals(label)) {
						b.notifyListeners(SWT.Selection, new Event());
						return;
					}
		throw new AssertionError("no button " + label);
	}

	/**
	 * Waits on the UI thread for the next dialog titled title, then runs answer on it (by default: OK).
	 * Completes with the dialog's message.
	 */
	static CompletableFuture<String> answer(String title, Consumer<Shell> answer) {
		CompletableFuture<String> answered = new CompletableFuture<>();
		Display display = PlatformUI.getWorkbench().getDisplay();
		// Polls every 100 ms for up to 20 s.
		long deadline = System.currentTimeMillis() + 20_000;
		Runnable poll = new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					// JFace dialogs store themselves as shell data; the title tells dialogs apart.
					if (shell.isVisible() && shell.getData() instanceof Dialog && title.equals(shell.getText())) {
						// Read before answering, since pressing a button disposes the labels.
						String message = labels(shell);
						// queued behind what the handler queued before opening the dialog, as a user is slower
						display.asyncExec(() -> {
							try {
								answer.accept(shell);
								answered.complete(message);
							} catch (Throwable t) {
								// Closing the dialog lets the handler's open return, so a failed
								// answer cannot hang the test.
								shell.close();
								answered.completeExceptionally(t);
							}
						});
						return;
					}
				}
				if (System.currentTimeMillis() > deadline)
					answered.completeExceptionally(new AssertionError("no dialog " + title));
				else
					display.timerExec(100, this);
			}
		};
		display.asyncExec(() -> display.timerExec(100, poll));
		return answered;
	}

	static CompletableFuture<String> answer(String title) {
		return answer(title, shell -> shell.getDefaultButton().notifyListeners(SWT.Selection, new Event()));
	}

	/**
	 * Depth-first concatenation of every label, with no separator.
	 */
	private static String labels(Composite composite) {
		StringBuilder text = new StringBuilder();
		for (Control child : composite.getChildren()) {
			if (child instanceof Label label)
				text.append(label.getText());
			else if (child instanceof Composite inner)
				text.append(labels(inner));
		}
		return text.toString();
	}

	/**
	 * Answers the next GTK file dialog (it has no title) from a background thread with xdotool: focus,
	 * Ctrl+L, Ctrl+A, paste the absolute path (typing it races the entry's completion), Return. It starts
	 * looking once after is done (a dialog before it).
	 */
	static CompletableFuture<Void> chooseFile(String path, CompletableFuture<?> after) throws Exception {
		sync(() -> {
			// The path is pasted rather than typed; the clipboard is set on the UI thread.
			new Clipboard(PlatformUI.getWorkbench().getDisplay()).setContents(new Object[] { path },
					new Transfer[] { TextTransfer.getInstance() });
			return null;
		});
		// Taken before the command runs, so only a window that appears afterwards counts as the
		// file dialog.
		java.util.List<String> before = unnamedWindows();
		return CompletableFuture.runAsync(() -> {
			try {
				after.join();
				Thread.sleep(500);
				String window = null;
				// Up to 200 polls of 100 ms, about 20 s.
				for (int i = 0; i < 200 && window == null; i++) {
					Thread.sleep(100);
					window = unnamedWindows().stream().filter(w -> !before.contains(w)).findFirst().orElse(null);
				}
				if (window == null)
					throw new AssertionError("no file dialog");
				xdotool("windowfocus", "--sync", window);
				// Ctrl+L opens the location entry, Ctrl+A selects its text, Ctrl+V replaces it,
				// Return accepts; the pauses let each key take effect.
				for (String key : new String[] { "ctrl+l", "ctrl+a", "ctrl+v", "Return" }) {
					Thread.sleep(300);
					xdotool("key", key);
				}
				// Waits up to 5 s for the dialog to close. Otherwise Escape closes it so the
				// handler can return before the test fails.
				for (int i = 0; i < 50; i++) {
					Thread.sleep(100);
					if (!unnamedWindows().contains(window))
						return;
				}
				xdotool("key", "Escape", "Escape", "Escape");
				throw new AssertionError("the file dialog did not take " + path);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	private static java.util.List<String> unnamedWindows() throws Exception {
		// "^$" matches windows with an empty name. Empty output yields a one-element list holding
		// "".
		return java.util.Arrays.asList(xdotool("search", "--onlyvisible", "--name", "^$").trim().split("\\s+"));
	}

	private static String xdotool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		command[0] = "xdotool";
		System.arraycopy(args, 0, command, 1, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Output is read before waitFor, so a full pipe cannot block xdotool; stderr is merged
		// into it.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		process.waitFor();
		return out;
	}
}
