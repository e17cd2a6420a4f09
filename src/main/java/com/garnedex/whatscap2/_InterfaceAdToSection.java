/*
 * A section is named by its type, its id and a display name.
 */
package com.garnedex.whatscap2;

/**
 * Opens the section an ad links to (strType as URLScheme2TargetUtil: cat, tag, feature...).
 */
public interface _InterfaceAdToSection {
	public void goToTargetSection(String strType, String strId, String name);
}
