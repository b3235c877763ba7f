package info.magnolia.cms.security;

/** Stand-in for the host's user. */
public interface User {

    String getName();
}
