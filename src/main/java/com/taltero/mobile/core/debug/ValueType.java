/*
 * Tags a preference value by its exact class, and uses the class's simple name as the display
 * text.
 */
package com.taltero.mobile.core.debug;

enum ValueType {
    INTEGER(Integer.class),
    LONG(Long.class),
    FLOAT(Float.class),
    BOOLEAN(Boolean.class),
    STRING(String.class),
    OBJECT(Object.class);

    private Class valueClass;

    private ValueType(Class clazz) {
        valueClass = clazz;
    }

    static ValueType fromValue(Object value) {
        ValueType[] types = values();
        // Stops before the last constant, so OBJECT is only the fallback. Matching uses the exact
        // class, so any other class, such as a Set, gives OBJECT.
        for (int i = 0; i < types.length - 1; i++) {
            ValueType type = types[i];
            if (value.getClass().equals(type.valueClass)) {
                return type;
            }
        }
        return OBJECT;
    }

    @Override
    public String toString() {
        return valueClass.getSimpleName();
    }
}
