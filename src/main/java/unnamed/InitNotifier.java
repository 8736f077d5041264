package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The bus the app runs on, after bus/SimpleEventBus: listeners are kept per key, a listener is held
 * once per key, and post calls them on the posting thread in the order they registered. Listeners may
 * register or unregister while an event is being delivered; that takes effect from the next post.
 */
public class InitNotifier extends EventBus {

    private final Map<Processor.Result<?>, List<?>> listeners = new HashMap<>();

    @Override
    public void post(Processor<?> event) {
        if (event != null) {
            deliver(event);
        }
    }

    @Override
    public <H> void register(Processor.Result<H> key, H listener) {
        if (key == null || listener == null) {
            return;
        }
        synchronized (listeners) {
            @SuppressWarnings("unchecked")
            List<H> list = (List<H>) listeners.get(key);
            if (list == null) {
                list = new ArrayList<>();
                listeners.put(key, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    @Override
    public <H> void unregister(Processor.Result<H> key, H listener) {
        if (key == null || listener == null) {
            return;
        }
        synchronized (listeners) {
            List<?> list = listeners.get(key);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    private <H> void deliver(Processor<H> event) {
        List<H> copy;
        synchronized (listeners) {
            @SuppressWarnings("unchecked")
            List<H> list = (List<H>) listeners.get(event.createResult());
            if (list == null || list.isEmpty()) {
                return;
            }
            copy = new ArrayList<>(list);
        }
        for (H listener : copy) {
            dispatchEvent(event, listener);
        }
    }
}
