/*
 * Dependency-injection factory for EventScheduler. It keeps one provider for each constructor
 * dependency. On every get it pulls a value from each provider and builds a new scheduler, so it
 * never caches an instance itself.
 */
package app.transport;

import java.util.concurrent.Executor;

import javax.inject.Provider;

import com.google.android.datatransport.runtime.dagger.internal.Factory;

import com.google.android.datatransport.runtime.backends.BackendRegistry;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public final class EventSchedulerFactory implements Factory<EventScheduler> {
  /**
   * The providers are stored unresolved, and each is asked for its value only when get runs, so
   * their own scoping decides whether the collaborators are shared.
   */
  private final Provider<Executor> executorProvider;

  private final Provider<BackendRegistry> backendsProvider;

  private final Provider<WorkScheduler> storageProvider;

  private final Provider<EventStore> eventStoreProvider;

  private final Provider<SynchronizationGuard> dispatcherProvider;

  public EventSchedulerFactory(Provider<Executor> executorProvider,
      Provider<BackendRegistry> backendsProvider, Provider<WorkScheduler> storageProvider,
      Provider<EventStore> eventStoreProvider, Provider<SynchronizationGuard> dispatcherProvider) {
    this.executorProvider = executorProvider;
    this.backendsProvider = backendsProvider;
    this.storageProvider = storageProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public EventScheduler get() {
    // Arguments are evaluated left to right, so the providers are resolved in this order:
    // executor, backends, storage, event store, dispatcher.
    return newInstance(executorProvider.get(), backendsProvider.get(), storageProvider.get(), eventStoreProvider.get(), dispatcherProvider.get());
  }

  public static EventSchedulerFactory create(Provider<Executor> executorProvider,
      Provider<BackendRegistry> backendsProvider, Provider<WorkScheduler> storageProvider,
      Provider<EventStore> eventStoreProvider, Provider<SynchronizationGuard> dispatcherProvider) {
    // Only wraps the providers; nothing is resolved until get is called.
    return new EventSchedulerFactory(executorProvider, backendsProvider, storageProvider, eventStoreProvider, dispatcherProvider);
  }

  /**
   * Builds a scheduler directly from ready values, skipping the providers; get also goes through
   * here.
   */
  public static EventScheduler newInstance(Executor executor, BackendRegistry backends,
      WorkScheduler storage, EventStore eventStore, SynchronizationGuard dispatcher) {
    return new EventScheduler(executor, backends, storage, eventStore, dispatcher);
  }
}
