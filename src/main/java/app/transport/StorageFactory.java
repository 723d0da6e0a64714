package app.transport;

import android.content.Context;

import app.inject.Provider;

import app.factory.Factory;
import app.factory.Preconditions;

import app.scheduling.EventStorage;
import app.scheduling.Settings;

import app.persistence.EventStore;

import app.config.SettingsSource;

/**
 * Supplies EventStorage from four providers. Note that dataProvider yields the EventStore and
 * eventProvider yields the Settings.
 */
public final class StorageFactory implements Factory<EventStorage> {
  private final Provider<Context> contextProvider;

  private final Provider<EventStore> dataProvider;

  private final Provider<Settings> eventProvider;

  private final Provider<SettingsSource> configProvider;

  public StorageFactory(Provider<Context> contextProvider, Provider<EventStore> dataProvider,
      Provider<Settings> eventProvider, Provider<SettingsSource> configProvider) {
    this.contextProvider = contextProvider;
    this.dataProvider = dataProvider;
    this.eventProvider = eventProvider;
    this.configProvider = configProvider;
  }

  @Override
  public EventStorage get() {
    // Each call resolves all four providers again and asks StorageModule for a new storage.
    return provideStorage(contextProvider.get(), dataProvider.get(), eventProvider.get(), configProvider.get());
  }

  public static StorageFactory create(Provider<Context> contextProvider,
      Provider<EventStore> dataProvider, Provider<Settings> eventProvider,
      Provider<SettingsSource> configProvider) {
    return new StorageFactory(contextProvider, dataProvider, eventProvider, configProvider);
  }

  public static EventStorage provideStorage(Context context, EventStore data, Settings event,
      SettingsSource config) {
    // A null from StorageModule.provideStorage is rejected here rather than returned to the code
    // that injects it.
    return Preconditions.checkNotNullFromProvides(StorageModule.provideStorage(context, data, event, config), "Cannot return null from a non-@Nullable @Provides method");
  }
}
