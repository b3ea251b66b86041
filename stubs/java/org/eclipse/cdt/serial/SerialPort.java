/*
 * Lists, sorted by name, the entries in the folder that serial.dev names (default /dev) whose
 * whole name is ttyS, ttyUSB, ttyACM or COM followed by digits; a missing or unreadable folder
 * throws IOException.
 */
package org.eclipse.cdt.serial;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Stand-in for CDT's serial library, which is not on Maven Central: lists the serial devices in
 * the folder that the system property serial.dev names (default /dev).
 */
public class SerialPort {

  private static final Pattern DEVICE_NAME = Pattern.compile("(ttyS|ttyUSB|ttyACM|COM)[0-9]+");

  public static String[] list() throws IOException {
    File folder = new File(System.getProperty("serial.dev", "/dev"));
    File[] files = folder.listFiles();
    if (files == null) {
      throw new IOException("Cannot read the serial device folder " + folder);
    }
    return Arrays.stream(files).map(File::getName)
        .filter(name -> DEVICE_NAME.matcher(name).matches()).sorted().toArray(String[]::new);
  }
}
