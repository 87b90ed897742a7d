package simple.http.connect;

/**
 * Supplies the <code>Configurator</code> used on accepted sockets.
 */
public class ConfiguratorFactory {

    public static Configurator getInstance() {
        // A new instance on each call, so callers share no configurator state.
        return new CustomConfigurator();
    }
}
