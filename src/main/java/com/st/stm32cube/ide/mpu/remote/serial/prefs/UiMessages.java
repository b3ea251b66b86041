package com.st.stm32cube.ide.mpu.remote.serial.prefs;

import org.eclipse.osgi.util.NLS;

/**
 * This class extends NLS (National Language Support) to support
 * runtime resolution of messages into the locale-specific
 * language while using the correct format.
 */
public class UiMessages extends NLS {
	static {
		// Initialize resource bundle.
		NLS.initializeMessages(UiMessages.class.getCanonicalName(), UiMessages.class);
	}

	/**
	 * Never instantiated. NLS fills the public static fields from the bundle named after this
	 * class; each field name must match a key.
	 */
	private UiMessages() {
	}

  /** Serial port preferences page description */
	public static String PreferencePage_MPUSerial_PageDescription_Label;
}
