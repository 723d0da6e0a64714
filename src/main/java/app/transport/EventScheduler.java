package app.transport;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import app.callback.ResultCallback;

import app.runtime.EventPayload;
import app.runtime.TransportContext;
import app.runtime.TransportRuntime;

import app.backends.BackendRegistry;
import app.backends.TransportBackend;

import app.scheduling.EventStorage;

import app.persistence.EventStore;

import app.sync.Dispatcher;

/**
 * Sends events asynchronously: the caller's thread only queues work on the executor, and the
 * callback receives the result on that worker.
 */
public class EventScheduler implements EventSender {
    private final EventStore eventStore;
    private final EventStorage storage;
    private final Dispatcher dispatcher;
    private final BackendRegistry backends;
    private final Executor executor;
    /**
     * Logs under TransportRuntime's logger name, so these messages appear with that class's
     * output.
     */
    private static final Logger LOG = Logger.getLogger(TransportRuntime.class.getName());

    public EventScheduler(Executor executor, BackendRegistry backends, EventStorage storage, EventStore eventStore, Dispatcher dispatcher) {
        this.executor = executor;
        this.backends = backends;
        this.storage = storage;
        this.eventStore = eventStore;
        this.dispatcher = dispatcher;
    }

    /**
     * Saves the payload first, then records the context with a count of 1. The null return is what
     * the dispatched lambda yields.
     */
    private Object persist(final TransportContext transportContext, final EventPayload eventPayload) {
        this.eventStore.save(transportContext, eventPayload);
        this.storage.record(transportContext, 1);
        return null;
    }

    /**
     * Calls the callback exactly once: with an error if no backend is registered under the
     * context's name or any step throws, otherwise with null.
     */
    private void scheduleEvent(TransportContext transportContext, final ResultCallback callback, EventPayload eventPayload) {
        try {
            TransportBackend backend = this.backends.get(transportContext.getBackendName());
            if (backend == null) {
                String format = String.format("Transport backend '%s' is not registered", transportContext.getBackendName());
                LOG.warning(format);
                callback.onComplete(new IllegalArgumentException(format));
                return;
            }
            EventPayload preparedPayload = backend.prepare(eventPayload);
            // The callback fires once persisting is handed to the dispatcher, so a null result
            // means queued, not yet saved.
            this.dispatcher.dispatch(() -> persist(transportContext, preparedPayload));
            callback.onComplete(null);
        } catch (Exception e) {
            LOG.warning("Error scheduling event " + e.getMessage());
            callback.onComplete(e);
        }
    }

    @Override
    public void send(TransportContext transportContext, EventPayload eventPayload, ResultCallback callback) {
        this.executor.execute(() -> scheduleEvent(transportContext, callback, eventPayload));
    }
}
