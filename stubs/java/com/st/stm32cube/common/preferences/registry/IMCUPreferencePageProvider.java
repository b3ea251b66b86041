/*
 * A registered preference page supplies a label suffix, a page id and an initDefaults hook, which
 * the host calls with the shared store.
 */
package com.st.stm32cube.common.preferences.registry;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Stand-in for the vendor's preferences registry interface, which can't be had here: a preference
 * page that the registry lists and whose defaults it sets.
 */
public interface IMCUPreferencePageProvider {

  String getPrimaryCategoryHyperLinkLabelSuffix();

  String getPreferencePageId();

  void initDefaults(IPreferenceStore store);
}
