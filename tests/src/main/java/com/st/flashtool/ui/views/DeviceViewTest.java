/*
 * Checks the state right after startup: the Device view is the active part, the device list and
 * block table come from devices.xml, and only Connect is enabled.
 */
package com.st.flashtool.ui.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.commands.Command;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.jupiter.api.Test;

class DeviceViewTest {

	@Test
	void startShowsDeviceViewWithDevicesAndTheEightCommands() throws Exception {
		Ui.sync(() -> {
			DeviceView dv = Ui.view();
			assertEquals(dv, PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActivePart());
			assertEquals("SPC560B54", dv.targetDevice.getItem(0));
			assertEquals("SPC584B70", dv.targetDevice.getItem(1));
			// The eight rows are the blocks of the first device, which is selected at startup.
			assertEquals(8, dv.flashBlocks.getItemCount());
			Command connect = PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(Ui.CONNECT);
			assertTrue(connect.isEnabled());
			// Each other command is expected to be disabled, and its id is the failure message.
			for (String id : new String[] { "disconnect", "erase", "blankCheck", "loadImage", "program", "verify", "dump" })
				assertTrue(!PlatformUI.getWorkbench().getService(ICommandService.class)
						.getCommand("com.st.flashtool.commands." + id).isEnabled(), id);
			return null;
		});
	}
}
