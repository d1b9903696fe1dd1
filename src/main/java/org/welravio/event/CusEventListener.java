/*
 * Receives event payloads as bytes; getId lets EventManager replace or remove a subscriber.
 */
package org.welravio.event;

public interface CusEventListener {
    void doEvent(byte[] data);

    String getId();
}
