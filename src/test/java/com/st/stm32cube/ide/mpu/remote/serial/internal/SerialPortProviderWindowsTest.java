/*
 * Drives SerialPortProviderWindows through an environment that each test builds. link() decides
 * which of powershell.exe and cmd.exe sit in the first PATH folder, and devices() writes the
 * semicolon-separated table that SERIAL_DEVICES names. runWith() adds device files for
 * SerialPort.list() and then calls run(). The tests check which command is used, that a query
 * repeats only when the listed devices change, that a true unlock preference stops querying, and
 * that a failed query keeps the last list.
 */
package com.st.stm32cube.ide.mpu.remote.serial.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.ide.mpu.remote.serial.prefs.SerialPreferencePage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The provider run against the PowerShell and cmd.exe stand-ins: Surefire puts BIN first on PATH
 * and names TABLE in SERIAL_DEVICES; serial.dev points SerialPort.list() at a temporary folder.
 */
public class SerialPortProviderWindowsTest {

  /**
   * Taken from the first PATH entry, which link() deletes and recreates on every call.
   */
  private static final Path BIN = Paths.get(System.getenv("PATH").split(File.pathSeparator)[0]);
  private static final Path TABLE = Paths.get(System.getenv("SERIAL_DEVICES"));

  @Rule
  public TemporaryFolder dev = new TemporaryFolder();

  private final SerialPortProviderWindows provider = new SerialPortProviderWindows();

  @Before
  public void setUp() {
    // Set before each test because the rule makes a fresh folder each time; SerialPort.list()
    // reads the property at each call.
    System.setProperty("serial.dev", dev.getRoot().getPath());
  }

  @After
  public void tearDown() {
    // The store is one shared instance, so a true value left by removedFilterQueriesNothing would
    // stop the provider querying in later tests.
    MCUPreferencesPlugin.getDefault().getPreferenceStore()
        .setToDefault(SerialPreferencePage.PREF_SERIAL_UNLOCK);
  }

  private static void link(String... commands) throws IOException {
    // Deleting first drops earlier links, so link("cmd.exe") leaves PowerShell absent and link()
    // with no arguments leaves neither command.
    FileUtils.deleteDirectory(BIN.toFile());
    Files.createDirectories(BIN);
    for (String command : commands) {
      // The target is absolute because a relative symlink target would resolve from BIN, not from
      // the working directory.
      Files.createSymbolicLink(BIN.resolve(command), Paths.get("stubs", "bin", command).toAbsolutePath());
    }
  }

  private static void devices(String... lines) throws IOException {
    // An empty argument list writes an empty file, which gives the empty-table case.
    Files.write(TABLE, String.join("\n", lines).getBytes());
  }

  private void runWith(String... connected) throws IOException {
    for (String name : connected) {
      // Existing files stay, so connected devices pile up within a test: runWith("COM4") after
      // runWith("COM3") lists COM3 and COM4.
      new File(dev.getRoot(), name).createNewFile();
    }
    provider.run();
  }

  /**
   * Leaves the provider holding [COM3], queried through PowerShell.
   */
  private void holdCom3() throws IOException {
    link("powershell.exe", "cmd.exe");
    devices("COM3;STMicroelectronics;STLink (COM3)");
    runWith("COM3");
  }

  @Test
  public void powerShellListsEveryDeviceIdAndNoneForAnEmptyTable() throws IOException {
    link("powershell.exe", "cmd.exe");
    devices("COM7;Acme;Modem (COM7)", "COM3;STMicroelectronics;STLink (COM3)");
    runWith("COM3");
    // Both rows come back in table order, although only COM3 is connected and COM7's vendor is not
    // STMicroelectronics. Connecting COM4 then changes the listed set, so the provider queries the
    // now empty table again.
    assertArrayEquals(new String[] {"COM7", "COM3"}, provider.getFilteredSerialPorts());

    devices();
    runWith("COM4");
    assertArrayEquals(new String[0], provider.getFilteredSerialPorts());
  }

  @Test
  public void wmicFallbackKeepsStAndFtdiComPorts() throws IOException {
    link("cmd.exe");
    devices("COM3;STMicroelectronics;STLink Virtual COM Port (COM3)",
        "COM4;FTDI;USB Serial Port (COM4)",
        "COM5;Acme & Co;Modem <fast> (COM5)",
        "COM6;;Unknown device (COM6)",
        "X;FTDI;USB Serial Converter (COMx)");
    runWith("COM3");
    // Of five rows, only the STMicroelectronics and FTDI COM ports remain. An empty or other
    // vendor is dropped, and so is an FTDI row whose id is not a COM number.
    assertArrayEquals(new String[] {"COM3", "COM4"}, provider.getFilteredSerialPorts());
  }

  @Test
  public void queriesAgainOnlyWhenCdtListChanges() throws IOException {
    holdCom3();
    devices("COM3;STMicroelectronics;STLink (COM3)", "COM4;FTDI;USB Serial Port (COM4)");
    // No new file, so the listed devices are unchanged and the provider keeps [COM3] although the
    // table now also has COM4.
    runWith();
    assertArrayEquals(new String[] {"COM3"}, provider.getFilteredSerialPorts());

    runWith("COM4");
    assertArrayEquals(new String[] {"COM3", "COM4"}, provider.getFilteredSerialPorts());
  }

  @Test
  public void removedFilterQueriesNothing() throws IOException {
    holdCom3();
    MCUPreferencesPlugin.getDefault().getPreferenceStore()
        .setValue(SerialPreferencePage.PREF_SERIAL_UNLOCK, true);
    devices("COM4;FTDI;USB Serial Port (COM4)");
    runWith("COM4");
    // The table now names only COM4, so [COM3] shows that no query ran.
    assertArrayEquals(new String[] {"COM3"}, provider.getFilteredSerialPorts());
  }

  @Test
  public void failureOfBothCommandsIsLoggedAndKeepsPreviousList() throws IOException {
    holdCom3();
    // Leaves neither command on PATH, so both queries fail.
    link();
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    PrintStream stderr = System.err;
    // The logger writes to System.err; the finally restores it even if run() throws.
    System.setErr(new PrintStream(log, true));
    try {
      runWith("COM4");
    } finally {
      System.setErr(stderr);
    }
    assertTrue(log.toString().contains("Failed to parse command output"));
    // The failed run keeps the earlier result instead of emptying it.
    assertArrayEquals(new String[] {"COM3"}, provider.getFilteredSerialPorts());
  }
}
