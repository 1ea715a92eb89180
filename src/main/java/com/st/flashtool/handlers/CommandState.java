/*
 * Publishes one workbench source variable whose value is ENABLED or DISENABLED, so expressions
 * testing it can enable or disable toolbar commands. The flag starts enabled.
 */
package com.st.flashtool.handlers;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;

/**
 * Class implements SourceProvider Interface. Allows enabling and disabling
 * of toolbar buttons, according to device view status
 */

public class CommandState extends AbstractSourceProvider {
	public static final String MY_STATE = "com.st.flashtool.commands.sourceprovider.active";
	public static final String ENABLED = "ENABLED";
	public static final String DISENABLED = "DISENABLED";
	private boolean enabled = true;

	public CommandState() {
	}

	public void dispose() {
	}

	/**
	 * Returns a fresh one-entry map on each call, built from the current flag.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getCurrentState() {
		Map<String, String> map = new HashMap<String, String>(1);
		String value = enabled ? ENABLED : DISENABLED;
		map.put(MY_STATE, value);
		return map;
	}

	public String[] getProvidedSourceNames() {
		return new String[]{MY_STATE};
	}

	/**
	 * Flips the flag and fires the new value, so the workbench re-evaluates expressions that read
	 * it.
	 */
	public void toggleEnabled() {
		this.enabled = !enabled;
		String value = enabled ? ENABLED : DISENABLED;
		fireSourceChanged(ISources.WORKBENCH, MY_STATE, value);
	}

}
