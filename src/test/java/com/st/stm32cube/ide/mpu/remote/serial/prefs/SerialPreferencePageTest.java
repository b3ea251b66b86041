/*
 * Runs SerialPreferencePage in a real SWT shell, in the order the host uses: initDefaults on the
 * shared store, then createControl. setUp makes device files COM3 and COM4 and resets both
 * preferences. open() finds the first Group and takes its children by position, so it depends on
 * the page's widget order. The tests cover combo items and enabling, validation messages, what
 * performOk stores, restoring defaults, and a device folder that cannot be read.
 */
package com.st.stm32cube.ide.mpu.remote.serial.prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;

import java.io.IOException;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The page as the host joins it: defaults set on the shared store, then its control created in a
 * shell, with SerialPort.list() reading a folder that holds COM3 and COM4.
 */
public class SerialPreferencePageTest {

  /**
   * One store for the whole JVM, so values set in a test before open() are what the page reads.
   */
  private static final IPreferenceStore STORE = MCUPreferencesPlugin.getDefault().getPreferenceStore();

  @Rule
  public TemporaryFolder dev = new TemporaryFolder();

  private Shell shell;
  private SerialPreferencePage page;
  private Group group;
  private Button unlock;
  private Label comboLabel;
  private Combo combo;

  @Before
  public void setUp() throws IOException {
    dev.newFile("COM3");
    dev.newFile("COM4");
    System.setProperty("serial.dev", dev.getRoot().getPath());
    // Reset before each test because the store outlives test instances; a true unlock left over
    // would open the next page with the combo enabled.
    STORE.setToDefault(SerialPreferencePage.PREF_SERIAL_UNLOCK);
    STORE.setToDefault(SerialPreferencePage.PREF_SERIAL_DEVICE);
  }

  @After
  public void tearDown() {
    // shell stays null if open() fails before creating it.
    if (shell != null) {
      shell.dispose();
    }
  }

  private void open() {
    page = new SerialPreferencePage();
    page.initDefaults(STORE);
    shell = new Shell(Display.getDefault());
    page.createControl(shell);
    group = findGroup(shell);
    Control[] children = group.getChildren();
    // Index 0 is skipped, and indexes 1 to 3 must be the checkbox, the combo's label and the
    // combo, or these casts throw ClassCastException.
    unlock = (Button) children[1];
    comboLabel = (Label) children[2];
    combo = (Combo) children[3];
  }

  private static Group findGroup(Composite parent) {
    for (Control child : parent.getChildren()) {
      // Depth-first search that returns the first Group found, or null if none, after which open()
      // fails at getChildren.
      Group found = child instanceof Group ? (Group) child
          : child instanceof Composite ? findGroup((Composite) child) : null;
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private void tick(boolean selected) {
    unlock.setSelection(selected);
    // Button.setSelection sends no Selection event in SWT, so the page's listener runs only
    // because of this explicit notify.
    unlock.notifyListeners(SWT.Selection, new Event());
  }

  @Test
  public void opensWithConnectedAndSavedDevicesWhileComboDisabled() {
    STORE.setValue(SerialPreferencePage.PREF_SERIAL_DEVICE, "COM9");
    open();
    assertEquals("Choose the serial device used to reach the MPU board.", page.getDescription());
    assertEquals("Serial filter", group.getText());
    assertEquals("Remove filter", unlock.getText());
    // The connected COM3 and COM4 come first, then the saved COM9, which is offered and selected
    // though not connected.
    assertArrayEquals(new String[] {"COM3", "COM4", "COM9"}, combo.getItems());
    assertEquals("COM9", combo.getText());
    assertFalse(unlock.getSelection());
    assertFalse(combo.getEnabled());
    assertFalse(comboLabel.getEnabled());
  }

  @Test
  public void removingFilterEnablesComboAndChecksDevice() {
    STORE.setValue(SerialPreferencePage.PREF_SERIAL_DEVICE, "COM9");
    open();
    tick(true);
    assertTrue(combo.getEnabled());
    assertTrue(comboLabel.getEnabled());
    // COM9 is still the text and is not among the connected devices, so the error appears as soon
    // as the filter is removed.
    assertEquals("The selected serial device does not exist", page.getErrorMessage());

    combo.setText("");
    assertFalse(page.isValid());
    // An empty choice gives its own message, distinct from the unknown-device one.
    assertEquals("Prefered serial device not selected", page.getErrorMessage());

    // Index 1 is COM4, a connected device, which clears the error.
    combo.select(1);
    assertTrue(page.isValid());
    assertNull(page.getErrorMessage());
  }

  @Test
  public void applyStoresDeviceOnlyWhileFilterRemoved() {
    open();
    tick(true);
    combo.select(1);
    page.performOk();
    assertTrue(STORE.getBoolean(SerialPreferencePage.PREF_SERIAL_UNLOCK));
    assertEquals("COM4", STORE.getString(SerialPreferencePage.PREF_SERIAL_DEVICE));

    tick(false);
    combo.select(0);
    page.performOk();
    assertFalse(STORE.getBoolean(SerialPreferencePage.PREF_SERIAL_UNLOCK));
    // The second apply stores the unlock as false but keeps COM4, although COM3 was chosen,
    // because the device is saved only while the filter is removed.
    assertEquals("COM4", STORE.getString(SerialPreferencePage.PREF_SERIAL_DEVICE));
  }

  @Test
  public void restoreDefaultsBringsBackFilterAndDisablesCombo() {
    STORE.setValue(SerialPreferencePage.PREF_SERIAL_UNLOCK, true);
    STORE.setValue(SerialPreferencePage.PREF_SERIAL_DEVICE, "COM4");
    open();
    // A stored true unlock opens the page with the combo already enabled.
    assertTrue(combo.getEnabled());
    page.performDefaults();
    assertFalse(unlock.getSelection());
    assertEquals("", combo.getText());
    assertFalse(combo.getEnabled());
    assertFalse(comboLabel.getEnabled());
  }

  @Test
  public void unreadableDeviceListKeepsSavedDeviceAndPageValid() {
    // The folder does not exist, so SerialPort.list() throws IOException. The combo then holds
    // only the saved COM9, and the page still accepts it once the filter is removed.
    System.setProperty("serial.dev", dev.getRoot().getPath() + "/missing");
    STORE.setValue(SerialPreferencePage.PREF_SERIAL_DEVICE, "COM9");
    open();
    assertArrayEquals(new String[] {"COM9"}, combo.getItems());
    tick(true);
    assertTrue(page.isValid());
  }
}
