package org.welravio.event;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listener lists exist only for the event types passed to the constructor; any other type gives a
 * null list and a NullPointerException on use.
 */
public class EventManager {
    Map<Enum<EventType>, List<CusEventListener>> listenersMap = new HashMap<Enum<EventType>, List<CusEventListener>>();

    public EventManager(Enum<EventType>... operations) {
        for (Enum<EventType> operation : operations) {
            this.listenersMap.put(operation, new CopyOnWriteArrayList<>());
        }
    }

    /**
     * Subscribing twice with the same id keeps only the newest listener, so an event is delivered
     * once per id.
     */
    public void subscribe(EventType eventType, CusEventListener listener) {

        List<CusEventListener> subscriber = listenersMap.get(eventType);
        String id = listener.getId();
        // 当出发事件与要触发的事件返回的对象ID相等时,替换之前订阅的对象,否则会执行多次事件
        subscriber.removeIf(cusEventListener -> (cusEventListener.getId().equals(id)));
        subscriber.add(listener);
    }

    public void unsubscribe(Enum<EventType> eventType, CusEventListener listener) {
        List<CusEventListener> users = listenersMap.get(eventType);
        String id = listener.getId();
        users.removeIf(cusEventListener -> (cusEventListener.getId().equals(id)));
    }

    /**
     * Listeners run in subscription order on the caller's thread. The lists are copy-on-write, so
     * a listener may subscribe or unsubscribe, on any thread, while an event is delivered; the
     * delivery goes on over the listeners subscribed when it began.
     */
    public void notify(Enum<EventType> eventType, byte[] result) {
        List<CusEventListener> users = listenersMap.get(eventType);
        for (CusEventListener listener : users) {
            listener.doEvent(result);
        }
    }
}
