package app.transport;

import app.inject.Provider;

import app.factory.Factory;
import app.factory.Preconditions;

import app.scheduling.Settings;

import app.config.SettingsSource;

/**
 * Supplies Settings built by ConfigModule from the provided SettingsSource.
 */
public final class ConfigProviderFactory implements Factory<Settings> {
  private final Provider<SettingsSource> configProvider;

  public ConfigProviderFactory(Provider<SettingsSource> configProvider) {
    this.configProvider = configProvider;
  }

  @Override
  public Settings get() {
    return provideSettings(configProvider.get());
  }

  public static ConfigProviderFactory create(Provider<SettingsSource> configProvider) {
    return new ConfigProviderFactory(configProvider);
  }

  public static Settings provideSettings(SettingsSource config) {
    // A null from ConfigModule fails here instead of reaching the code that injects Settings.
    return Preconditions.checkNotNullFromProvides(ConfigModule.provideSettings(config), "Cannot return null from a non-@Nullable @Provides method");
  }
}
