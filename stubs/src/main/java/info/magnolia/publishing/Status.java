package info.magnolia.publishing;

import java.util.Locale;

/** Stand-in for publishing-core's status of an operation. */
public enum Status {
    SUCCESS, FAILED;

    public String asString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
