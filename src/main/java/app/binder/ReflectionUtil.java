/*
 * Invokes a static method by name through reflection. Only a call with no arguments reaches the
 * lookup, which finds a declared zero-parameter method and calls it with a null receiver.
 */
package app.binder;

import com.google.android.gms.internal.common.zzj;

public abstract class ReflectionUtil {
    public static Object invokeStatic(Class cls, String methodName, zzj... args) {
        return invokeMethod(cls, methodName, null, false, args);
    }

    private static Object invokeMethod(Class cls, String methodName, Object target, boolean flag, zzj... args) {
        try {
            int length = args.length;
            Class[] parameterTypes = new Class[length];
            Object[] values = new Object[length];
            // any argument ends in a NullPointerException
            if (args.length > 0) {
                zzj first = args[0];
                ((Object) null).getClass();
                throw null;
            }
            return cls.getDeclaredMethod(methodName, parameterTypes).invoke(null, values);
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Any Throwable, checked ones included, is rethrown unchanged. The cast to the erased type T
     * lets it escape without a throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable th) throws T {
        throw (T) th;
    }
}
