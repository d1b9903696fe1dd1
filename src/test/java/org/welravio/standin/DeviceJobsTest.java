/*
 * Checks listing, presence and user information on the three keys just after StandInKeys.fresh(),
 * with none of them initialised. keys() runs once, so all three tests see the same key state. Keys
 * are looked up by the ids that StandInKeys.ids() gives for RED1, BLUE1 and BLUE2. The id "00"
 * serves as a key that is not present.
 */
package org.welravio.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welravio.api.APIService;
import org.welravio.base.CryptUtilManagement;
import org.welravio.bean.rsp.DeviceInfoRsp;
import org.welravio.bean.rsp.UserInfoRsp;
import org.welravio.common.rsp.BaseResult;
import org.welravio.constant.SDKStatusImp;

/** Listing, state and user information of the keys as issued. */
public class DeviceJobsTest {

    private static APIService api;
    private static Map<String, String> ids;

    @BeforeClass
    public static void keys() throws Exception {
        api = StandInKeys.fresh();
        ids = StandInKeys.ids();
    }

    @Test
    public void getDeviceListShowsTheThreeKeys() {
        List<DeviceInfoRsp> list = api.getDeviceList().getData();
        assertEquals(3, list.size());
        // Entries are indexed by device name, which is the id that ids maps each key name to.
        Map<String, DeviceInfoRsp> byId = new HashMap<>();
        list.forEach(d -> byId.put(d.getDeviceName(), d));
        // Role -1 with label KEY_RED_NOT_INIT marks the uninitialised red key, and role -2 with
        // KEY_BLUE_NOT_INIT the blue ones.
        assertEquals(-1, byId.get(ids.get("RED1")).getRole());
        assertEquals("KEY_RED_NOT_INIT", byId.get(ids.get("RED1")).getLabel());
        assertEquals(-2, byId.get(ids.get("BLUE1")).getRole());
        assertEquals("KEY_BLUE_NOT_INIT", byId.get(ids.get("BLUE2")).getLabel());
        assertEquals(1, byId.get(ids.get("BLUE2")).getManufacturerId());
        // Ids are 64 upper-case hex characters, so "00" below cannot match a present key.
        assertTrue(ids.get("RED1").matches("[0-9A-F]{64}"));
    }

    @Test
    public void checkDeviceStateKnowsOnlyPresentKeys() {
        assertEquals(Boolean.TRUE, api.checkDeviceState(ids.get("BLUE1")).getData());
        // An unknown id is not an error here: the call succeeds and its data is FALSE.
        BaseResult<Boolean, ?> unknown = api.checkDeviceState("00");
        assertTrue(unknown.getResult());
        assertEquals(Boolean.FALSE, unknown.getData());
    }

    @Test
    public void getUserInfoGivesBothCertificatesOfTheKey() throws Exception {
        UserInfoRsp info = api.getUserInfo(ids.get("RED1")).getData();
        CryptUtilManagement crypt = CryptUtilManagement.getInstance();
        X509Certificate sign = crypt.getCertificateFromBase64Str(info.getSignCert());
        X509Certificate enc = crypt.getCertificateFromBase64Str(info.getEncryptCert());
        // Different serial numbers show the sign and encrypt certificates are two separate
        // certificates.
        assertFalse(sign.getSerialNumber().equals(enc.getSerialNumber()));
        assertNull(info.getOwnerInfo());
        assertEquals(-1, info.getRole());
        // Unlike checkDeviceState, getUserInfo reports an unknown id with UKEY_NOT_FOUND.
        assertEquals(SDKStatusImp.UKEY_NOT_FOUND, api.getUserInfo("00").getStatus());
    }
}
