/*
 * Decides file permissions from a key's role. bind records a role for each device string, and the
 * static block builds, once, a map from each role to per-path permission sets. hasPermission looks
 * up the role and then the path, so a device that was never bound is denied everything. All state
 * lives in process-wide HashMaps shared by every caller.
 */
package org.welravio.storage;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.welravio.constant.UKeyFileEnum;
import org.welravio.constant.UKeyPermission;
import org.welravio.constant.UKeyStatEnum;

public class AccessControl {

    // 角色与权限的映射表
    private static final Map<UKeyStatEnum, Map<String, Set<UKeyPermission>>> rolePermissions = new HashMap<>();

    // 用户与角色的映射表
    private static final Map<String, UKeyStatEnum> userRoles = new HashMap<>();


    static {
        // The same two set instances are shared by every role, so changing one set would change it
        // for all roles that use it.
        HashSet<UKeyPermission> readRights = new HashSet<>();
        readRights.add(UKeyPermission.READ);

        HashSet<UKeyPermission> readWriteRights = new HashSet<>();
        readWriteRights.add(UKeyPermission.READ);
        readWriteRights.add(UKeyPermission.WRITE);

        // KEY_RED_INITED gets READ only on the report dir and READ plus WRITE on the review dir.
        // The three blue states get READ plus WRITE on both.
        rolePermissions.put(UKeyStatEnum.KEY_RED_INITED, new HashMap<>());
        rolePermissions.get(UKeyStatEnum.KEY_RED_INITED).put(UKeyFileEnum.HAFS_UKEY_REPORT_DIR.getFileName(), readRights);
        rolePermissions.get(UKeyStatEnum.KEY_RED_INITED).put(UKeyFileEnum.HAFS_UKEY_REVIEW_DIR.getFileName(), readWriteRights);

        rolePermissions.put(UKeyStatEnum.KEY_BLUE_INITED, new HashMap<>());
        rolePermissions.get(UKeyStatEnum.KEY_BLUE_INITED).put(UKeyFileEnum.HAFS_UKEY_REPORT_DIR.getFileName(), readWriteRights);
        rolePermissions.get(UKeyStatEnum.KEY_BLUE_INITED).put(UKeyFileEnum.HAFS_UKEY_REVIEW_DIR.getFileName(), readWriteRights);

        rolePermissions.put(UKeyStatEnum.KEY_BLUE_REVIEW_INITED, new HashMap<>());
        rolePermissions.get(UKeyStatEnum.KEY_BLUE_REVIEW_INITED).put(UKeyFileEnum.HAFS_UKEY_REPORT_DIR.getFileName(), readWriteRights);
        rolePermissions.get(UKeyStatEnum.KEY_BLUE_REVIEW_INITED).put(UKeyFileEnum.HAFS_UKEY_REVIEW_DIR.getFileName(), readWriteRights);

        rolePermissions.put(UKeyStatEnum.KEY_BLUE_RECORD_REVIEW_INITED, new HashMap<>());
        rolePermissions.get(UKeyStatEnum.KEY_BLUE_RECORD_REVIEW_INITED).put(UKeyFileEnum.HAFS_UKEY_REPORT_DIR.getFileName(), readWriteRights);
        rolePermissions.get(UKeyStatEnum.KEY_BLUE_RECORD_REVIEW_INITED).put(UKeyFileEnum.HAFS_UKEY_REVIEW_DIR.getFileName(), readWriteRights);
    }

    // 检查用户是否有权限执行操作
    public static boolean hasPermission(String dev, String path, UKeyPermission permission) {
        UKeyStatEnum role = userRoles.get(dev);
        // Each missing level falls back to an empty result and so yields false. For example, a
        // device bound to KEY_RED_INITED asking WRITE on the report dir finds the set {READ} and
        // gets false.
        return role != null && rolePermissions.getOrDefault(role, Collections.emptyMap())
                .getOrDefault(path, Collections.emptySet())
                .contains(permission);
    }

    public static void bind(String dev, UKeyStatEnum role) {
        // Rebinding the same device replaces its earlier role.
        userRoles.put(dev, role);
    }

    /**
     * Requires both serial numbers to be bound. Beyond that, only an active key in KEY_BLUE_INITED
     * is refused, and the file key's role is not examined further.
     */
    public static boolean otherKeyHasPermission(String activeSerialNumber, String fileSerialNumber) {
        UKeyStatEnum activeRole = userRoles.get(activeSerialNumber);
        UKeyStatEnum fileRole = userRoles.get(fileSerialNumber);
        if (activeRole == null || fileRole == null) {
            return Boolean.FALSE;
        }
        if(activeRole == UKeyStatEnum.KEY_BLUE_INITED) {
            return  Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
}
