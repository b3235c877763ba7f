package info.magnolia.publishing.exception;

/** Stand-in for publishing-core's failed publication. */
public class PublicationException extends Exception {

    public PublicationException(String message) {
        super(message);
    }
}
