/*
 * Checks that a listener on UKEY_STATE can unsubscribe itself from inside doEvent. The first
 * notify calls it once and it removes itself, so the second notify reaches no listener and the
 * counter ends at 1.
 */
package org.welravio.event;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class EventManagerTest {

    @Test
    public void aListenerMayUnsubscribeWhileAnEventIsDelivered() {
        EventManager manager = new EventManager(EventType.values());
        AtomicInteger calls = new AtomicInteger();
        manager.subscribe(EventType.UKEY_STATE, new CusEventListener() {
            @Override
            public void doEvent(byte[] data) {
                calls.incrementAndGet();
                // a one-shot listener
                manager.unsubscribe(EventType.UKEY_STATE, this);
            }

            @Override
            public String getId() {
                return "once";
            }
        });
        manager.notify(EventType.UKEY_STATE, new byte[0]);
        // If the unsubscribe made inside doEvent had no effect, this second notify would raise the
        // count to 2.
        manager.notify(EventType.UKEY_STATE, new byte[0]);
        assertEquals(1, calls.get());
    }
}
