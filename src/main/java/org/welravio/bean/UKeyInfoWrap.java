/*
 * Pairs an OwnerInfo with a role given as a UKeyStatEnum. DeviceWrap keeps its role as an int, so
 * moving between the two needs a conversion. Both fields can be replaced through setters.
 */
package org.welravio.bean;

import org.welravio.constant.UKeyStatEnum;
import org.welravio.init.bean.OwnerInfo;

public class UKeyInfoWrap {

    private OwnerInfo skfOwnerInfo;

    private UKeyStatEnum role;

    public UKeyInfoWrap(OwnerInfo skfOwnerInfo, UKeyStatEnum role) {
        this.skfOwnerInfo = skfOwnerInfo;
        this.role = role;
    }

    public OwnerInfo getSkfOwnerInfo() {
        return skfOwnerInfo;
    }

    public void setSkfOwnerInfo(OwnerInfo skfOwnerInfo) {
        this.skfOwnerInfo = skfOwnerInfo;
    }

    public UKeyStatEnum getRole() {
        return role;
    }

    public void setRole(UKeyStatEnum role) {
        this.role = role;
    }
}
