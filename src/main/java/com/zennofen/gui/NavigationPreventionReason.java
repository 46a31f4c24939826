/*
 * Why a main window component refuses to be navigated into.
 */
package com.zennofen.gui;

public enum NavigationPreventionReason {
	NONE, LICENSE_EXPIRED
}
