package app.transport;

import android.content.Context;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.SchedulingModule_WorkSchedulerFactory;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import com.google.android.datatransport.runtime.time.Clock;

/**
 * Supplies WorkScheduler from four providers. Note that dataProvider yields the EventStore and
 * eventProvider yields the SchedulerConfig.
 */
public final class StorageFactory implements Factory<WorkScheduler> {
  private final Provider<Context> contextProvider;

  private final Provider<EventStore> dataProvider;

  private final Provider<SchedulerConfig> eventProvider;

  private final Provider<Clock> configProvider;

  public StorageFactory(Provider<Context> contextProvider, Provider<EventStore> dataProvider,
      Provider<SchedulerConfig> eventProvider, Provider<Clock> configProvider) {
    this.contextProvider = contextProvider;
    this.dataProvider = dataProvider;
    this.eventProvider = eventProvider;
    this.configProvider = configProvider;
  }

  @Override
  public WorkScheduler get() {
    // Each call resolves all four providers again and asks SchedulingModule (through its public generated factory) for a new storage.
    return provideStorage(contextProvider.get(), dataProvider.get(), eventProvider.get(), configProvider.get());
  }

  public static StorageFactory create(Provider<Context> contextProvider,
      Provider<EventStore> dataProvider, Provider<SchedulerConfig> eventProvider,
      Provider<Clock> configProvider) {
    return new StorageFactory(contextProvider, dataProvider, eventProvider, configProvider);
  }

  public static WorkScheduler provideStorage(Context context, EventStore data, SchedulerConfig event,
      Clock config) {
    // A null from SchedulingModule.workScheduler is rejected here rather than returned to the code
    // that injects it.
    return Preconditions.checkNotNull(SchedulingModule_WorkSchedulerFactory.workScheduler(context, data, event, config), "Cannot return null from a non-@Nullable @Provides method");
  }
}
