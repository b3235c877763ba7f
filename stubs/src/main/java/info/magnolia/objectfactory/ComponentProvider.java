package info.magnolia.objectfactory;

import javax.inject.Inject;

import com.google.inject.Injector;

/** Stand-in for the host's component provider: arguments from the parameters where one fits, else the injector. */
public class ComponentProvider {

    private final Injector injector;

    @Inject
    public ComponentProvider(Injector injector) {
        this.injector = injector;
    }

    @SuppressWarnings("unchecked")
    public <T> T newInstance(Class<T> type, Object... parameters) {
        return injector.createChildInjector(binder -> {
            for (Object parameter : parameters) {
                binder.bind((Class<Object>) parameter.getClass()).toInstance(parameter);
            }
        }).getInstance(type);
    }
}
