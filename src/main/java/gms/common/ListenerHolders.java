package gms.common;

import c3.k_2;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class ListenerHolders {
    /**
     * Weak keys let listeners be collected once nothing else references them.
     */
    private static final Set activeListeners = Collections.newSetFromMap(new WeakHashMap());

    public interface ConnectionListener extends k_2 {
    }

    public interface FailureListener extends c3.d_2 {
    }
}
