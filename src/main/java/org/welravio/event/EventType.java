/*
 * Event kinds keyed in EventManager; UKEY_STATE carries device insert and removal notices.
 */
package org.welravio.event;

public enum EventType {
    UKEY_STATE
}
