/*
 * Drives image loading, programming, verifying and dumping end to end in the running workbench.
 * Each test connects, changes the target through the native library where needed, runs a command
 * through Ui, and checks the console text, block selection or written file. Dialog answers are
 * started as futures before the command runs, because Ui.console returns only once the handler has
 * returned. A file dialog is answered only after the options dialog has completed. The teardown
 * disconnects so that each test starts from a disconnected view.
 */
package com.st.flashtool.ui.views;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Load image, program, verify and dump, answering the dialogs as a user would. */
class ImageTest {
	/**
	 * Going by the assertions in loadImageSelectsTheBlocksWithData, this image puts data in block
	 * 1 at 0x8010 - 0x8013 and in block 5 at 0x20010 - 0x20011 of the first device.
	 */
	static final String HEX = ":020000040000FA\n:048010000102030462\n:020000040002F8\n:02001000AABB89\n:00000001FF\n";
	/**
	 * Going by programsMirroredBlocksWithEraseBeforeAndVerifyAfter, programming this on the second
	 * device writes block 9 from 0x110C0000 to 0x110C0002.
	 */
	static final String S19 = "S0030000FC\nS30700FC00041122C5\nS308110C00003344550E\nS70500000000FA\n";

	@TempDir
	Path dir;

	@AfterEach
	void disconnect() throws Exception {
		// Reads the flag on the UI thread and disconnects only a connected target.
		if (Ui.sync(() -> Ui.view().isConnected))
			Ui.run("disconnect");
	}

	String load(String name, String content) throws Exception {
		Path file = Files.writeString(dir.resolve(name), content);
		// Load opens the file dialog first, so its answer waits on an already completed future.
		CompletableFuture<Void> chosen = Ui.chooseFile(file.toString(), CompletableFuture.completedFuture(null));
		String out = Ui.console("loadImage");
		// Waits at most 5 seconds after the command returned, so a dialog the helper never
		// answered fails the test with a timeout.
		chosen.get(5, SECONDS);
		return out;
	}

	/** Runs a command whose options dialog is answered by answer, and whose file dialog (if any) gets file. */
	String withOptions(String command, String title, java.util.function.Consumer<Shell> answer, Path file) throws Exception {
		// Started before the command, so polling is already queued when the handler opens the
		// modal dialog.
		CompletableFuture<String> options = Ui.answer(title, answer);
		// The file is chosen only after the options future completes, matching a handler that asks
		// for options first and a file second.
		CompletableFuture<Void> chosen = file == null ? null : Ui.chooseFile(file.toString(), options);
		String out = Ui.console(command);
		options.get(5, SECONDS);
		if (chosen != null)
			chosen.get(5, SECONDS);
		return out;
	}

	String program(boolean eraseBefore, boolean verifyAfter) throws Exception {
		return withOptions("program", "Program Options", shell -> {
			// The dialog object is the shell's data; its public widgets are set before OK is
			// pressed, as a user would do.
			ProgramOptionsDialog dialog = (ProgramOptionsDialog) shell.getData();
			dialog.eraseBefore.setSelection(eraseBefore);
			dialog.verifyAfter.setSelection(verifyAfter);
			Ui.press(shell, "OK");
		}, null);
	}

	String verify(Path file) throws Exception {
		return withOptions("verify", "Verify Options", shell -> {
			VerifyOptionsDialog dialog = (VerifyOptionsDialog) shell.getData();
			// A null file selects per-block verify; a file selects by-address verify against that
			// file.
			dialog.byBlock.setSelection(file == null);
			dialog.byAddress.setSelection(file != null);
			Ui.press(shell, "OK");
		}, file);
	}

	String dump(String start, String end, Path file) throws Exception {
		return withOptions("dump", "Dump Options", shell -> {
			DumpOptionsDialog dialog = (DumpOptionsDialog) shell.getData();
			dialog.byBlock.setSelection(start == null);
			dialog.byAddress.setSelection(start != null);
			// Fields are blank for a by-block dump; address strings are passed as typed, with or
			// without 0x.
			dialog.startAddress.setText(start == null ? "" : start);
			dialog.endAddress.setText(end == null ? "" : end);
			Ui.press(shell, "OK");
		}, file);
	}

	@Test
	void loadImageSelectsTheBlocksWithData() throws Exception {
		// Device 0 over channel 1 with an 8 MHz quartz. Block 0 is checked first to show that
		// loading unchecks blocks that get no data.
		Ui.connect(0, 1, "8");
		Ui.selectBlocks(0);
		String out = load("image.hex", HEX);
		assertTrue(out.contains("Block 1: 0x00008000 - 0x0000BFFF\nLoaded 0x00008010 - 0x00008013, size 0x00000004."), out);
		assertTrue(out.contains("Block 5: 0x00020000 - 0x0003FFFF\nLoaded 0x00020010 - 0x00020011, size 0x00000002."), out);
		assertTrue(out.contains("Block 0: 0x00000000 - 0x00007FFF\nNo data for this block."), out);
		// Only the blocks that received data stay checked: blocks 1 and 5 of the eight.
		assertEquals("[false, true, false, false, false, true, false, false]", Ui.sync(() -> {
			boolean[] selected = new boolean[8];
			for (int i = 0; i < 8; i++)
				selected[i] = Ui.view().getFlashBlockSelection(i);
			return java.util.Arrays.toString(selected);
		}));
		assertTrue(TargetTest.enabled("program"));
		assertEquals(dir.resolve("image.hex").toString(), Ui.sync(() -> Ui.view().imageFileName.getText()));
		// The assertion after reconnecting expects Program to be disabled, so a disconnect must
		// withdraw the loaded image.
		Ui.run("disconnect");
		Ui.connect(0, 1, "8");
		assertFalse(TargetTest.enabled("program"));
	}

	@Test
	void loadImageOfAMalformedFileReportsTheFormatError() throws Exception {
		Ui.connect(0, 1, "8");
		load("image.hex", HEX);
		// One changed digit in a record makes the file malformed, and Program must not stay
		// enabled from the earlier good load.
		String out = load("bad.hex", HEX.replace("0462", "0463"));
		assertTrue(out.contains("Block 0: 0x00000000 - 0x00007FFF\nFile format error."), out);
		assertFalse(TargetTest.enabled("program"));
	}

	@Test
	void programsMirroredBlocksWithEraseBeforeAndVerifyAfter() throws Exception {
		Ui.connect(1, 1, "40");
		// Writes a 0x00 byte in block 0 beforehand, so erase-before has something to clear.
		Ui.programTarget(0x00FC0010, 0x00);
		load("image.s19", S19);
		// Erase before and verify after are both answered in the single options dialog.
		String out = program(true, true);
		assertTrue(out.contains("Block 0 (0x00FC0000 - 0x00FC7FFF) erased.\n"
				+ "Block 1 (0x00FC8000 - 0x00FCFFFF) not selected: not erased."), out);
		assertTrue(out.contains("Block 9 (0x110C0000 - 0x110FFFFF) erased."), out);
		assertTrue(out.contains("Flash block 9 selected: 0x110C0000 - 0x110C0002\nProgrammed."), out);
		assertTrue(out.contains("Flash block 9 selected: 0x110C0000 - 0x110FFFFF\nVerify OK: identical."), out);
		assertTrue(Ui.console("blankCheck").contains("first non-blank address 0x00FC0004"));
	}

	@Test
	void verifiesByBlockAndByAddress() throws Exception {
		Ui.connect(0, 1, "8");
		load("image.hex", HEX);
		assertTrue(program(true, false).contains("Programmed."));
		assertTrue(verify(null).contains("Verify done: block identical."));
		// By-address verify covers the whole loaded range: 0x20011 - 0x8010 + 1 = 0x18002 bytes.
		assertTrue(verify(dir.resolve("image.hex")).contains("Start Address: 0x00008010 End Address: 0x00020011 Size: 0x00018002 \n"
				+ "Verify done: identical."));
		// Corrupting the last image byte, and then the earlier byte at 0x8012, checks that both
		// modes report the lowest differing address.
		Ui.programTarget(0x20011, 0x00);
		assertTrue(verify(null).contains("Verify done: block not identical, first difference at 0x00020011."));
		assertTrue(verify(dir.resolve("image.hex")).contains("Verify done: not identical, first difference at 0x00020011."));
		Ui.programTarget(0x8012, 0x00);
		String out = verify(null);
		assertTrue(out.contains("Verify done: block not identical, first difference at 0x00008012."), out);
		assertTrue(verify(dir.resolve("image.hex")).contains("Verify done: not identical, first difference at 0x00008012."));
	}

	@Test
	void dumpsByBlockAndByAddress() throws Exception {
		Ui.connect(0, 1, "8");
		// Four bytes go into block 2 at 0xC010, and block 2 is the only block selected for the
		// by-block dump.
		Ui.programTarget(0xC010, 1, 2, 3, 4);
		Ui.selectBlocks(2);
		String out = dump(null, null, dir.resolve("dump.hex"));
		assertTrue(out.contains("Block 1 (0x00008000 - 0x0000BFFF) not selected: not dumped.\nBlock 2: 0x0000C000 - 0x0000FFFF read."), out);
		String hex = Files.readString(dir.resolve("dump.hex"));
		assertTrue(hex.startsWith(":020000040000FA\n:10C00000FFFF") && hex.endsWith(":00000001FF\n"), hex);
		assertTrue(hex.contains("\n:10C0100001020304FFFFFFFFFFFFFFFFFFFFFFFF22\n"), hex);

		// Addresses are accepted both without and with 0x; C010 - 0xC013 covers exactly the four
		// programmed bytes.
		out = dump("C010", "0xC013", dir.resolve("dump.s19"));
		assertTrue(out.contains("Address range 0x0000C010 - 0x0000C013.\n"), out);
		assertEquals("S3090000C010010203041C\nS70500000000FA\n", Files.readString(dir.resolve("dump.s19")));
	}

	@Test
	void dumpRefusesARangeOutsideTheFlash() throws Exception {
		Ui.connect(1, 1, "40");
		// On the second device, a start of 0 lies before the flash and an end of 0x11200000 lies
		// past it, and each case has its own message.
		assertTrue(dump("0", "FC0000", null).contains("Inconsistent address range: the start address is before the start of the flash."));
		assertTrue(dump("10FC0000", "11200000", null).contains("The end address is past the end of the flash."));
	}
}
