package app.transport;

import java.util.concurrent.Executor;

import app.inject.Provider;

import app.factory.Factory;

import app.backends.BackendRegistry;

import app.scheduling.EventStorage;

import app.persistence.EventStore;

import app.sync.Dispatcher;

/**
 * Builds EventScheduler from providers. Each get() calls every provider again and constructs a new
 * scheduler, so nothing is cached here.
 */
public final class EventSchedulerFactory implements Factory<EventScheduler> {
  private final Provider<Executor> executorProvider;

  private final Provider<BackendRegistry> backendsProvider;

  private final Provider<EventStorage> storageProvider;

  private final Provider<EventStore> eventStoreProvider;

  private final Provider<Dispatcher> dispatcherProvider;

  public EventSchedulerFactory(Provider<Executor> executorProvider,
      Provider<BackendRegistry> backendsProvider, Provider<EventStorage> storageProvider,
      Provider<EventStore> eventStoreProvider, Provider<Dispatcher> dispatcherProvider) {
    this.executorProvider = executorProvider;
    this.backendsProvider = backendsProvider;
    this.storageProvider = storageProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public EventScheduler get() {
    return newInstance(executorProvider.get(), backendsProvider.get(), storageProvider.get(), eventStoreProvider.get(), dispatcherProvider.get());
  }

  /**
   * Static entry point with the same effect as the constructor.
   */
  public static EventSchedulerFactory create(Provider<Executor> executorProvider,
      Provider<BackendRegistry> backendsProvider, Provider<EventStorage> storageProvider,
      Provider<EventStore> eventStoreProvider, Provider<Dispatcher> dispatcherProvider) {
    return new EventSchedulerFactory(executorProvider, backendsProvider, storageProvider, eventStoreProvider, dispatcherProvider);
  }

  /**
   * Builds a scheduler directly from resolved dependencies, without providers. The argument order
   * matches EventScheduler's constructor, which takes executor, backends, storage, event store and
   * dispatcher.
   */
  public static EventScheduler newInstance(Executor executor, BackendRegistry backends,
      EventStorage storage, EventStore eventStore, Dispatcher dispatcher) {
    return new EventScheduler(executor, backends, storage, eventStore, dispatcher);
  }
}
