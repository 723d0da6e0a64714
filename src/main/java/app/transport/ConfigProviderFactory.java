package app.transport;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule_ConfigFactory;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import com.google.android.datatransport.runtime.time.Clock;

/**
 * Supplies SchedulerConfig built by SchedulingConfigModule (through its public generated factory) from the provided Clock.
 */
public final class ConfigProviderFactory implements Factory<SchedulerConfig> {
  private final Provider<Clock> configProvider;

  public ConfigProviderFactory(Provider<Clock> configProvider) {
    this.configProvider = configProvider;
  }

  @Override
  public SchedulerConfig get() {
    return provideSettings(configProvider.get());
  }

  public static ConfigProviderFactory create(Provider<Clock> configProvider) {
    return new ConfigProviderFactory(configProvider);
  }

  public static SchedulerConfig provideSettings(Clock config) {
    // A null from SchedulingConfigModule fails here instead of reaching the code that injects SchedulerConfig.
    return Preconditions.checkNotNull(SchedulingConfigModule_ConfigFactory.config(config), "Cannot return null from a non-@Nullable @Provides method");
  }
}
