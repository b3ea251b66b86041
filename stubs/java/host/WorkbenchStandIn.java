/*
 * Runs the Windows provider once on the main thread and prints its ports. It then sets the page's
 * defaults on the shared store, puts the page in a one-node PreferenceManager and opens it in a
 * blocking PreferenceDialog. After the dialog closes, it prints both stored preferences, so the
 * effect of OK or Apply can be seen.
 */
package host;

import com.st.stm32cube.common.preferences.MCUPreferencesPlugin;
import com.st.stm32cube.ide.mpu.remote.serial.internal.SerialPortProviderWindows;
import com.st.stm32cube.ide.mpu.remote.serial.prefs.SerialPreferencePage;

import java.util.Arrays;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.widgets.Display;

/**
 * Stand-in for the IDE's workbench, the plug-in's host, which is not rebuilt: runs the Windows
 * serial port provider once, then opens the serial preference page in a preference dialog, as the
 * IDE's preferences registry does, and prints the stored preferences once the dialog closes.
 */
public class WorkbenchStandIn {

  public static void main(String[] args) {
    SerialPortProviderWindows provider = new SerialPortProviderWindows();
    provider.run();
    System.out.println("Filtered serial ports: " + Arrays.toString(provider.getFilteredSerialPorts()));

    IPreferenceStore store = MCUPreferencesPlugin.getDefault().getPreferenceStore();
    SerialPreferencePage page = new SerialPreferencePage();
    // Defaults go in before the dialog creates the page's control, the same order the page test
    // follows.
    page.initDefaults(store);
    page.setTitle(page.getPrimaryCategoryHyperLinkLabelSuffix());
    PreferenceManager manager = new PreferenceManager();
    manager.addToRoot(new PreferenceNode(page.getPreferencePageId(), page));

    Display display = new Display();
    PreferenceDialog dialog = new PreferenceDialog(null, manager);
    dialog.setBlockOnOpen(true);
    // Blocks until the user closes the dialog, because setBlockOnOpen(true) was set above.
    dialog.open();
    display.dispose();

    System.out.println(SerialPreferencePage.PREF_SERIAL_UNLOCK + "=" + store.getString(SerialPreferencePage.PREF_SERIAL_UNLOCK));
    System.out.println(SerialPreferencePage.PREF_SERIAL_DEVICE + "=" + store.getString(SerialPreferencePage.PREF_SERIAL_DEVICE));
  }
}
