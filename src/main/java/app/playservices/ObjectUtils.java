/*
 * Small null-aware helpers for writing equals, hashCode and toString methods.
 */
package app.playservices;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.google.android.gms.common.internal.Preconditions;

/**
 * オブジェクト用の共通ユーティリティ。
 */
public abstract class ObjectUtils {

    /**
     * Returns true when both arguments are the same reference, including when both are null. A
     * null first argument with a non-null second gives false without calling equals.
     */
    public static boolean equal(Object obj1, Object obj2) {
        return obj1 == obj2 || obj1 != null && obj1.equals(obj2);
    }

    /**
     * Argument order changes the result, and an empty argument list hashes to 1.
     */
    public static int hashCode(Object... objs) {
        return Arrays.hashCode(objs);
    }

    public static ToStringHelper toStringHelper(Object obj) {
        return new ToStringHelper(obj);
    }

    public static final class ToStringHelper {

        private final Object object;
        private final List values;

        ToStringHelper(Object object) {
            Preconditions.checkNotNull(object);
            this.object = object;
            values = new ArrayList();
        }

        public ToStringHelper add(String name, Object value) {
            Preconditions.checkNotNull(name);
            // The value is turned into text when add is called, not when toString runs. A null
            // value appears as null.
            values.add(name + "=" + value);
            return this;
        }

        @Override
        public String toString() {
            // For example, an object of class Foo given add("a", 1) and then add("b", null) prints
            // Foo{a=1, b=null}. With no entries it prints Foo{}.
            StringBuilder sb = new StringBuilder(100);
            sb.append(object.getClass().getSimpleName());
            sb.append('{');
            int size = values.size();
            for (int i = 0; i < size; i++) {
                sb.append((String) values.get(i));
                if (i < size - 1) {
                    sb.append(", ");
                }
            }
            return sb.append('}').toString();
        }

    }

}
