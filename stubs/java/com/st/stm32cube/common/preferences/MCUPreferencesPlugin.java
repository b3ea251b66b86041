/*
 * Holds one JFace PreferenceStore created without a file, so values live in memory only for the
 * running JVM and are shared by every caller.
 */
package com.st.stm32cube.common.preferences;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

/**
 * Stand-in for the vendor's common preferences plug-in, which can't be had here: one shared
 * preference store for the running program.
 */
public class MCUPreferencesPlugin {

  private static final MCUPreferencesPlugin DEFAULT = new MCUPreferencesPlugin();

  private final IPreferenceStore store = new PreferenceStore();

  public static MCUPreferencesPlugin getDefault() {
    return DEFAULT;
  }

  public IPreferenceStore getPreferenceStore() {
    return store;
  }
}
