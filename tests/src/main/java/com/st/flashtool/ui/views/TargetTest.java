/*
 * Exercises connect, disconnect, erase and blank check through the same command paths as the
 * toolbar, checking the console text and which commands end up enabled. Devices, channels and
 * quartz values are picked by index through Ui.connect, and any test that leaves the target
 * connected is followed by a disconnect.
 */
package com.st.flashtool.ui.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Connect, disconnect, erase and blank check, through the toolbar's commands. */
class TargetTest {

	static boolean enabled(String command) throws Exception {
		// Command ids share the com.st.flashtool.commands. prefix; enablement is read on the UI
		// thread.
		return Ui.sync(() -> PlatformUI.getWorkbench().getService(ICommandService.class)
				.getCommand("com.st.flashtool.commands." + command).isEnabled());
	}

	@AfterEach
	void disconnect() throws Exception {
		if (Ui.sync(() -> Ui.view().isConnected))
			Ui.run("disconnect");
	}

	@Test
	void pointHasALayoutForNativeCalls() {
		assertEquals(8, new com.st.flashtool.handlers.Point().size());
	}

	@Test
	void connectsToEachFamily() throws Exception {
		String out = Ui.connect(0, 1, "8");
		assertTrue(out.contains("Put the SPC560B54 in serial boot mode (BAM) with its 8 MHz quartz"), out);
		assertTrue(out.contains("Connecting to SPC560B54, quartz 8 MHz, interface 1 - UART (ttyS0).\n"
				+ "Target connected.\nConnection end."), out);
		assertTrue(enabled("disconnect") && enabled("erase") && !enabled("connect"));
		Ui.run("disconnect");

		// The second device over channel 3 with a 40 MHz quartz.
		out = Ui.connect(1, 3, "40");
		assertTrue(out.contains("Put the SPC584B70 in serial boot mode (no valid boot header)"), out);
		assertTrue(out.contains("Target connected."), out);
	}

	@Test
	void connectWithNoInterfaceWarnsAndSendsNothing() throws Exception {
		// Channel 0 leaves the interface combo empty, so the result is the warning dialog's text
		// plus "\n" and an empty console.
		String out = Ui.connect(0, 0, "8");
		assertEquals("Please select a valid interface.\n", out);
		assertTrue(enabled("connect") && !enabled("erase"));
	}

	@Test
	void connectRefusedByTheTargetReportsWhy() throws Exception {
		// A quartz of 0 makes the computed baud rate "0" (0 * 1200), which produces the quoted
		// error.
		String out = Ui.connect(0, 2, "0");
		assertTrue(out.contains("Error: invalid baud rate (check the external quartz).\nConnection end."), out);
		assertTrue(enabled("connect") && !enabled("erase"));
	}

	@Test
	void disconnectClearsTheSelectionAndTheImage() throws Exception {
		Ui.connect(0, 1, "8");
		Ui.selectBlocks(1);
		Ui.sync(() -> {
			Ui.view().SetImageFileName("/tmp/image.hex");
			return null;
		});
		assertEquals("Start disconnection.\nTarget disconnected.\nDisconnection end.\n", Ui.console("disconnect"));
		// The disconnect must clear both the block selection and the image file label.
		assertFalse(Ui.sync(() -> Ui.view().getFlashBlockSelection(1) || !Ui.view().imageFileName.getText().isEmpty()));
		assertTrue(enabled("connect") && !enabled("disconnect"));
	}

	@Test
	void eraseErasesTheSelectedBlocks() throws Exception {
		Ui.connect(0, 1, "8");
		Ui.programTarget(0x8010, 0x12, 0x34);
		Ui.selectBlocks(1);
		String out = Ui.console("erase");
		assertTrue(out.contains("Block 0 (0x00000000 - 0x00007FFF) not selected: not erased.\n"
				+ "Block 1 (0x00008000 - 0x0000BFFF) erased.\n"), out);
		assertTrue(Ui.console("blankCheck").contains("Block 1 (0x00008000 - 0x0000BFFF) is blank."));
	}

	@Test
	void blankCheckFindsTheFirstProgrammedAddress() throws Exception {
		Ui.connect(1, 1, "40");
		Ui.programTarget(0x11100020, 0x00);
		// Block 2 is selected and blank, block 3 between the selected blocks is skipped, and block
		// 10 holds the byte written at 0x11100020.
		Ui.selectBlocks(2, 10);
		String out = Ui.console("blankCheck");
		assertTrue(out.contains("Block 2 (0x00FD0000 - 0x00FD7FFF) is blank.\n"
				+ "Block 3 (0x00FD8000 - 0x00FDFFFF) not selected: not checked.\n"), out);
		assertTrue(out.contains("Block 10 (0x11100000 - 0x1113FFFF) is not blank: first non-blank address 0x01100020."), out);
	}
}
