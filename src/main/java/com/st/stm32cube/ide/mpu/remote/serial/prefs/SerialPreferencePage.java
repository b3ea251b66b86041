/*
 * Preference page with a checkbox that removes the serial filter and a combo for choosing a
 * preferred serial device, both backed by two keys in the MCUPreferencesPlugin store.
 * createContents builds the widgets, fills them through load() from SerialPort.list() and the
 * stored values, and then attaches listeners. isValid requires an existing device name only while
 * the checkbox is checked. performOk always saves the checkbox but saves the device only while the
 * checkbox is checked, and initDefaults registers false and an empty name as defaults.
 */
package com.st.stm32cube.ide.mpu.remote.serial.prefs;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.common.preferences.registry.IMCUPreferencePageProvider;

import java.io.IOException;
import java.util.Arrays;

import org.eclipse.cdt.serial.SerialPort;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * The preference page to choose which serial peripheral to use
 */
public class SerialPreferencePage extends PreferencePage
    implements IWorkbenchPreferencePage, IMCUPreferencePageProvider {

  /**
   * Standard plug-in id for preference page.
   */
  protected static final String ID = "com.st.stm32cube.ide.mpu.remote.serial.prefs"; //$NON-NLS-1$

  /**
   * Serial filter group.
   */
  private Group serialFilterGroup;

  /**
   * Remove serial filter button.
   */
  private Button serialUnlockButton;

  /**
   * Prefered serial port combo.
   */
  private Combo serialCombo;

  /**
   * The label for prefered serial connection
   */
  private Label preferedSerialLabel;


  /**
   * Preference to remove the serial filter
   */
  public static final String PREF_SERIAL_UNLOCK = "serial_unlock"; //$NON-NLS-1$

  /**
   * The name of prefered serial device
   */
  public static final String PREF_SERIAL_DEVICE = "serial_device_name"; //$NON-NLS-1$

  /**
   * Constructs preference page.
   */
  public SerialPreferencePage() {
    super();
    // All three constructors set the same localized description from UiMessages.
    setDescription(
        UiMessages.PreferencePage_MPUSerial_PageDescription_Label);
  }

  /**
   * Constructs preference page with the provided title.
   *
   * @param title title of preference page.
   */
  public SerialPreferencePage(String title) {
    super(title);
    setDescription(
        UiMessages.PreferencePage_MPUSerial_PageDescription_Label);
  }

  /**
   * Constructs preference page with the provided titled and made to fill in
   * the title area with the provided image.
   *
   * @param title title of preference page.
   * @param image  image that will fill the title area.
   */
  public SerialPreferencePage(String title, ImageDescriptor image) {
    super(title, image);
    setDescription(
        UiMessages.PreferencePage_MPUSerial_PageDescription_Label);
  }

  @Override
  public void init(IWorkbench workbench) {
    // Nothing to do here
  }

  @Override
  protected Control createContents(Composite parent) {
    Composite mainComp =  new Composite(parent, SWT.NONE);
    mainComp.setLayout(new GridLayout());
    mainComp.setLayoutData(new GridData( SWT.FILL, SWT.FILL, true, true));
    serialFilterGroup = new Group(mainComp, SWT.SHADOW_NONE);
    // Two columns: the text label and the checkbox span both, and the "Prefered device" label and
    // the combo share one row.
    serialFilterGroup.setLayout(new GridLayout(2, false));
    serialFilterGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
    serialFilterGroup.setText("Serial filter");

    Label serialFilterLabel = new Label(serialFilterGroup, SWT.NONE);
    serialFilterLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
    serialFilterLabel.setText("By default STM32CubeIDE filters STMicroelectronics and FTDI devices as prefered serial devices.\n" +
        "This behavior can be turned off to select you own prefered device.");

    // Its state decides whether isValid checks the device and whether performOk saves it.
    serialUnlockButton = new Button(serialFilterGroup, SWT.CHECK);
    serialUnlockButton.setText("Remove filter");
    GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
    gridData.verticalIndent = 8;
    serialUnlockButton.setLayoutData(gridData);

    // Only this label is indented 15 pixels, which sets the label and combo row under the
    // checkbox.
    preferedSerialLabel = new Label(serialFilterGroup, SWT.NONE);
    gridData = new GridData();
    gridData.horizontalIndent = 15;
    preferedSerialLabel.setText("Prefered device: ");
    preferedSerialLabel.setLayoutData(gridData);

    // SWT.NONE makes the combo editable, so the text that is checked and saved can be typed as
    // well as picked.
    serialCombo = new Combo(serialFilterGroup, SWT.NONE);

    // load() fills the widgets and sets their enabled state; the listeners are attached
    // afterwards.
    load();
    initListeners();
    return mainComp;
  }

  private void initListeners() {
    serialUnlockButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Enables or disables the device row to match the checkbox, then lets the page re-run
        // isValid to update the Apply button.
        updateOptionsGroup();
        updateApplyButton();
      }
    });

    serialCombo.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        updateApplyButton();
      }
    });
  }

  @Override
  public boolean isValid() {
    // Messages are cleared first, so an error from an earlier check does not linger.
    setErrorMessage(null);
    setMessage(null);

    // With the checkbox unchecked no device is required and the page is always valid.
    if (serialUnlockButton.getSelection()) {
      String selectedDevice = serialCombo.getText();
      try {
        if (selectedDevice.isEmpty()) {
          setErrorMessage("Prefered serial device not selected");
        }
        else if (!Arrays.asList(SerialPort.list()).contains(selectedDevice)) {
          setErrorMessage("The selected serial device does not exist");
        }
      } catch (IOException e) {
        MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.remote.serial", e);
      }
    }

    if (getErrorMessage() == null) {
      return true;
    }
    return false;
  }

  private void updateOptionsGroup() {
    serialCombo.setEnabled(serialUnlockButton.getSelection());
    preferedSerialLabel.setEnabled(serialUnlockButton.getSelection());
  }

  private void load() {
    try {
      Arrays.stream(SerialPort.list()).forEach(s -> serialCombo.add(s));
    } catch (IOException e) {
      MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.remote.serial", e);
    }

    serialUnlockButton.setSelection(MCUPreferencesPlugin.getDefault()
        .getPreferenceStore()
        .getBoolean(PREF_SERIAL_UNLOCK));

    String device = MCUPreferencesPlugin.getDefault()
        .getPreferenceStore()
        .getString(PREF_SERIAL_DEVICE);

    // If the stored name appears more than once, the last match stays selected.
    if (!device.isEmpty()) {
      for (int i = 0; i < serialCombo.getItemCount(); i++) {
        if (serialCombo.getItem(i).equals(device)) {
          serialCombo.select(i);
        }
      }
    }
    // The device can be absent from the list of the connected
    // but should be added to not lose the preference
    if (serialCombo.getSelectionIndex() < 0) {
      serialCombo.add(device);
      serialCombo.select(serialCombo.getItemCount() - 1);
    }

    updateOptionsGroup();
  }

  @Override
  public boolean performOk() {
    // Leaving the checkbox unchecked keeps the previously stored device, so load() restores it
    // when the page is reopened.
    MCUPreferencesPlugin.getDefault().getPreferenceStore()
      .setValue(PREF_SERIAL_UNLOCK, serialUnlockButton.getSelection());
    if (serialUnlockButton.getSelection()) {
      MCUPreferencesPlugin.getDefault().getPreferenceStore()
        .setValue(PREF_SERIAL_DEVICE, serialCombo.getText());
    }
    return true;
  }

  @Override
  protected void performDefaults() {
    // Resets only the widgets and leaves the store alone; with the values from initDefaults it
    // unchecks the box, disables the row and empties the combo text until performOk saves them.
    serialUnlockButton.setSelection(MCUPreferencesPlugin.getDefault().getPreferenceStore()
        .getDefaultBoolean(PREF_SERIAL_UNLOCK));
    updateOptionsGroup();
    serialCombo.setText(MCUPreferencesPlugin.getDefault().getPreferenceStore()
        .getDefaultString(PREF_SERIAL_DEVICE));
    super.performDefaults();
  }

  @Override
  public String getPrimaryCategoryHyperLinkLabelSuffix() {
    return "MPU Serial";
  }

  @Override
  public String getPreferencePageId() {
    return ID;
  }

  @Override
  public void initDefaults(IPreferenceStore store) {
    // The defaults keep the filter on and leave no device; load() treats the empty name as unset.
    store.setDefault(PREF_SERIAL_UNLOCK, false);
    store.setDefault(PREF_SERIAL_DEVICE, "");
  }
}
