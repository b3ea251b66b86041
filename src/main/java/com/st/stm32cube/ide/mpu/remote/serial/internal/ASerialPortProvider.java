/*
 * Base for Runnable providers whose runs refresh the port list that getFilteredSerialPorts
 * returns. shouldRun returns false once the unlock preference is true in the shared MCU store.
 */
package com.st.stm32cube.ide.mpu.remote.serial.internal;

import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.ide.mpu.remote.serial.prefs.SerialPreferencePage;

/**
 * Base of the serial port providers: each run refreshes the list of the filtered serial ports.
 */
public abstract class ASerialPortProvider implements Runnable {

  /**
   * @return the serial ports that pass the filter.
   */
  public abstract String[] getFilteredSerialPorts();

  /**
   * @return true while the serial filter is in force, that is until the user removes it.
   */
  protected boolean shouldRun() {
    // The store is read on every call, so a change made on the page counts from the next call,
    // with no restart.
    return !MCUPreferencesPlugin.getDefault().getPreferenceStore()
        .getBoolean(SerialPreferencePage.PREF_SERIAL_UNLOCK);
  }
}
