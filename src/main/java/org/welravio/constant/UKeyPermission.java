/*
 * Four operation kinds, WRITE, READ, UPDATE and DELETE, with no stored data.
 */
package org.welravio.constant;

public enum UKeyPermission {

    WRITE, READ, UPDATE, DELETE;
    
    
}
