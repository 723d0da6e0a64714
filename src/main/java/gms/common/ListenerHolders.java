/*
 * Keeps a weak-keyed set, so being in the set never keeps a listener reachable. Also names two
 * marker interfaces over the Play services connection callbacks that add no members.
 */
package gms.common;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class ListenerHolders {
    private static final Set activeListeners = Collections.newSetFromMap(new WeakHashMap());

    public interface ConnectionListener extends ConnectionCallbacks {
    }

    public interface FailureListener extends OnConnectionFailedListener {
    }
}
