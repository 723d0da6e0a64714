/*
 * Models whether a piece of work may run as a closed set of two states: one shared ConstraintsMet
 * object, and ConstraintsNotMet values that carry an int reason.
 */
package app.constraints;

/** Whether the constraints of a piece of work are met. */
public abstract class WorkConstraintState {
    /**
     * The private constructor means only the classes nested here can extend this type, so these
     * two states are the only ones.
     */
    private WorkConstraintState() {}

    /**
     * The constraints are met.
     */
    public static final class ConstraintsMet extends WorkConstraintState {
        public static final ConstraintsMet INSTANCE = new ConstraintsMet();
        private ConstraintsMet() {}
    }

    /**
     * The constraints are not met; {@code reason} tells why.
     */
    public static final class ConstraintsNotMet extends WorkConstraintState {
        private final int reason;

        public ConstraintsNotMet(int reason) {
            this.reason = reason;
        }

        public final int getReason() {
            return reason;
        }

        /**
         * Equality and hashCode both depend on the reason alone, so new ConstraintsNotMet(3)
         * equals any other ConstraintsNotMet with reason 3.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ConstraintsNotMet)) return false;
            ConstraintsNotMet that = (ConstraintsNotMet) o;
            return reason == that.reason;
        }

        @Override
        public int hashCode() {
            return Integer.hashCode(reason);
        }

        @Override
        public String toString() {
            return "ConstraintsNotMet(reason=" + reason + ")";
        }
    }
}
