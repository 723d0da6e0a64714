/*
 * Immutable record of a dropped log event, holding a timestamp and a reason. It is built through a
 * Builder whose defaults are timestamp 0 and REASON_UNKNOWN. The reason enum implements ProtoEnum,
 * so its numbers serve as values for the Firebase proto encoder.
 */
package event.drop;

import com.google.firebase.encoders.proto.ProtoEnum;

public final class LogEventDropped {

    /**
     * Instance built with all builder defaults.
     */
    private static final LogEventDropped EMPTY = builder().build();

    private final long timestamp;
    private final DropReason reason;

    LogEventDropped(long timestamp, DropReason reason) {
        this.timestamp = timestamp;
        this.reason = reason;
    }


    public static Builder builder() {
        return new Builder();
    }


    public long getTimestamp() {
        return timestamp;
    }

    public DropReason getReason() {
        return reason;
    }

    public enum DropReason implements ProtoEnum {
        REASON_UNKNOWN(0),
        MESSAGE_TOO_OLD(1),
        CACHE_FULL(2),
        PAYLOAD_TOO_BIG(3),
        MAX_RETRIES_REACHED(4),
        INVALID_PAYLOD(5),
        SERVER_ERROR(6);

        private final int number;

        DropReason(int number) {
            this.number = number;
        }

        /**
         * Returns the number given in the constant's declaration, for example 2 for CACHE_FULL,
         * regardless of the constant's ordinal.
         */
        @Override
        public int getNumber() {
            return number;
        }
    }

    /**
     * The constructor is package-private, so code outside the package starts from builder().
     * Setters return the builder for chaining, and each build call creates a new instance from the
     * current values.
     */
    public static final class Builder {
        private long timestamp = 0;
        private DropReason reason = DropReason.REASON_UNKNOWN;

        Builder() {
        }

        public LogEventDropped build() {
            return new LogEventDropped(timestamp, reason);
        }

        public Builder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder setReason(DropReason reason) {
            this.reason = reason;
            return this;
        }
    }
}
