package com.zennofen.license;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;

/** Binds the {@link FeatureSwitcher} to the answers of the licence's {@link FeatureManager}. */
public class FeatureSwitcherModule extends AbstractModule {

	@Provides
	FeatureSwitcher featureSwitcher(final FeatureManager featureManager) {
		return featureManager::hasScheduledTasks;
	}
}
