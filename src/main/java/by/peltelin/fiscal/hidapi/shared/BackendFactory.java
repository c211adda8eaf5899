package by.peltelin.fiscal.hidapi.shared;

/**
 * Creates a backend from the factory's settings.
 */
public abstract class BackendFactory {

    public abstract Backend createBackend();
}
