/*
 * Writes each entry as "pluginId: message" to standard error, followed by the stack trace for
 * exceptions; with no message given, a missing exception message prints as "null".
 */
package com.st.stm32cube.common.logger;

/**
 * Stand-in for the vendor's common logger plug-in, which can't be had here: writes each entry,
 * with the plug-in id, to standard error.
 */
public class MCULoggerPlugin {

  public static void logInfoMessage(String pluginId, String message) {
    System.err.println(pluginId + ": " + message);
  }

  public static void logException(String pluginId, Throwable e, String message) {
    logInfoMessage(pluginId, message);
    e.printStackTrace();
  }

  public static void logException(String pluginId, Throwable e) {
    logException(pluginId, e, String.valueOf(e.getMessage()));
  }
}
