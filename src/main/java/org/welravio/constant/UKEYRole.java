/*
 * Two roles, BLUE and RED, with no extra state.
 */
package org.welravio.constant;

/**
 * 控制最大限度的用户访问
 *
 */
public enum UKEYRole {

    BLUE, RED;

}
