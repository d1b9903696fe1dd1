package org.welravio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.welravio.api.impl.APIServiceImpl;
import org.welravio.bean.req.UserInfoReq;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.impl.BaseStatusImp;

/**
 * The argument rules of the API proxy: each bad argument is answered PARAM_ERROR with the
 * annotation's message before any device is touched.
 */
public class ApiValidationTest {

    private final APIService api = APIServiceImpl.getInstance();

    private static void assertParamError(BaseResult<?, ?> result, String msg) {
        assertFalse(result.getResult());
        assertEquals(BaseStatusImp.PARAM_ERROR, result.getStatus());
        assertEquals(msg, result.getMsg());
    }

    @Test
    public void nullOrEmptyDeviceIdIsRefused() {
        assertParamError(api.checkDeviceState(null), "参数不能为空");
        assertParamError(api.login("", "12345678"), "参数不能为空");
    }

    @Test
    public void invalidPathIsRefused() {
        assertParamError(api.createEncryptedDir("ID", "docs", "1"), "请输入合法路径！");
        assertParamError(api.createEncryptedDir("ID", "\\do/cs", "1"), "请输入合法路径！");
        assertParamError(api.deleteEncryptedDir("ID", "\\", "1"), "请输入合法路径！不允许删除根路径");
    }

    @Test
    public void fileTypeOtherThanOneOrTwoIsRefused() {
        assertParamError(api.createEncryptedDir("ID", "\\docs", "3"), "请输入1（上报文件）或者2（阅签文件）");
    }

    @Test
    public void beanFieldsAreChecked() {
        UserInfoReq req = new UserInfoReq();
        req.setUserName("");
        req.setUserDepartment("dept");
        req.setUserIdentityNumber("1");
        assertParamError(api.adminKeyInitialize("ID", req), "参数不能为空");
        req.setUserName("user");
        req.setExtendInfo(new String(new char[51201]).replace('\0', 'x'));
        assertParamError(api.adminKeyInitialize("ID", req), "字段[extendInfo]输入的字符过长");
    }
}
