/*
 * Accepts events for delivery without blocking the caller. schedule hands each event to the
 * executor, which finds the backend named by the transport context and lets it decorate the event.
 * It then stores the event and requests upload work inside the guard's critical section. The
 * callback gets null on success, or the exception that stopped the work.
 */
package app.transport;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import com.google.android.datatransport.TransportScheduleCallback;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.TransportRuntime;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.backends.TransportBackend;

import com.google.android.datatransport.runtime.scheduling.Scheduler;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

public class EventScheduler implements Scheduler {
    private final EventStore eventStore;
    private final WorkScheduler storage;
    private final SynchronizationGuard dispatcher;
    private final BackendRegistry backends;
    private final Executor executor;
    private static final Logger LOG = Logger.getLogger(TransportRuntime.class.getName());

    public EventScheduler(Executor executor, BackendRegistry backends, WorkScheduler storage, EventStore eventStore, SynchronizationGuard dispatcher) {
        this.executor = executor;
        this.backends = backends;
        this.storage = storage;
        this.eventStore = eventStore;
        this.dispatcher = dispatcher;
    }

    /**
     * Storing comes before scheduling so that the requested work can find the event; the null
     * return only gives the critical section a value.
     */
    private Object persist(final TransportContext transportContext, final EventInternal eventPayload) {
        this.eventStore.persist(transportContext, eventPayload);
        this.storage.schedule(transportContext, 1);
        return null;
    }

    private void scheduleEvent(TransportContext transportContext, final TransportScheduleCallback callback, EventInternal eventPayload) {
        try {
            TransportBackend backend = this.backends.get(transportContext.getBackendName());
            // An unregistered backend name reaches the callback as an IllegalArgumentException,
            // and nothing is stored.
            if (backend == null) {
                String format = String.format("Transport backend '%s' is not registered", transportContext.getBackendName());
                LOG.warning(format);
                callback.onSchedule(new IllegalArgumentException(format));
                return;
            }
            EventInternal preparedPayload = backend.decorate(eventPayload);
            // Running both steps under the guard keeps the store write and the work request
            // together in one critical section.
            this.dispatcher.runCriticalSection(() -> persist(transportContext, preparedPayload));
            callback.onSchedule(null);
        } catch (Exception e) {
            LOG.warning("Error scheduling event " + e.getMessage());
            callback.onSchedule(e);
        }
    }

    @Override
    public void schedule(TransportContext transportContext, EventInternal eventPayload, TransportScheduleCallback callback) {
        // Returns at once; lookup, storage and the callback all run on the executor's thread.
        this.executor.execute(() -> scheduleEvent(transportContext, callback, eventPayload));
    }
}
