/*
 * Fetchers read the static service map by name, while SystemServiceRegistry's fetcher map is found
 * by reflection, whose failures become IllegalStateException.
 */
package android.app;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Board stand-in (run-time, for the start and the tests): makes the board's custom system services
 * reachable through Context.getSystemService(name), as the board's firmware does. Each name gets an
 * anonymous StaticServiceFetcher in SystemServiceRegistry's fetcher map, which answers the service
 * registered last under that name.
 */
public final class BoardServiceRegistry {

    private static final Map<String, Object> sServices = new HashMap<>();

    private BoardServiceRegistry() {
    }

    public static void register(String name, Object service) {
        sServices.put(name, service);
        fetchers().put(name, new SystemServiceRegistry.StaticServiceFetcher<Object>() {
            @Override
            public Object createService() {
                return sServices.get(name);
            }
        });
    }

    /** Takes the service away, as on a board that lacks it. */
    public static void unregister(String name) {
        sServices.remove(name);
        fetchers().remove(name);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> fetchers() {
        try {
            Field field = SystemServiceRegistry.class.getDeclaredField("SYSTEM_SERVICE_FETCHERS");
            field.setAccessible(true);
            return (Map<String, Object>) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
