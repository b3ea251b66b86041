package com.st.stm32cube.ide.mpu.remote.serial;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;

/**
 * The activator of the MPU remote serial plug-in.
 */
public class MPUSerialPlugin extends Plugin {

  /**
   * The plug-in's debug switch, from the platform's debug options.
   */
  public static final boolean DEBUG = Boolean.parseBoolean(
      Platform.getDebugOption("com.st.stm32cube.ide.mpu.remote.serial/debug")); //$NON-NLS-1$
}
