package com.zennofen.license;

/** Switches parts of the user interface on or off as the licence's product has them. */
public interface FeatureSwitcher {

	boolean hasScheduledTasks();
}
