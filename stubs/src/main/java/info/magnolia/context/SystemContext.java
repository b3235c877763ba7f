package info.magnolia.context;

/** Stand-in for the host's system context. */
public interface SystemContext extends Context {
}
