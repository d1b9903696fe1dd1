/*
 * Calls the shared APIService with bad arguments and checks each answer for a false result, status
 * PARAM_ERROR and the rule's exact message. Device ids such as "ID" name no device, so these tests
 * pass only if the checks run first. The class also builds its own proxy with ValidatorFactory to
 * check a bean rule on a class that has a primitive field.
 */
package org.welravio.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.welravio.api.impl.APIServiceImpl;
import org.welravio.bean.req.UserInfoReq;
import org.welravio.common.rsp.BaseResult;
import org.welravio.common.rsp.IBaseStatus;
import org.welravio.common.rsp.impl.BaseStatusImp;
import org.welravio.common.validate.ValidatorFactory;
import org.welravio.common.validate.annotation.CustomBeanPattern;
import org.welravio.common.validate.annotation.ParamNotNull;

/**
 * The argument rules of the API proxy: each bad argument is answered PARAM_ERROR with the
 * annotation's message before any device is touched.
 */
public class ApiValidationTest {

    private final APIService api = APIServiceImpl.getInstance();

    /**
     * Compares the message text exactly, so rewording a validation message breaks these
     * assertions.
     */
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
        // This path is a single backslash, the root, which delete refuses with a message of its
        // own.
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
        // The char array starts filled with '\0', so replace yields 51201 'x' characters, which
        // the extendInfo length rule refuses.
        req.setExtendInfo(new String(new char[51201]).replace('\0', 'x'));
        assertParamError(api.adminKeyInitialize("ID", req), "字段[extendInfo]输入的字符过长");
    }

    public static class AgedInfo {
        private int age;
        @ParamNotNull
        private String name;
    }

    public interface AgedService {
        BaseResult<Boolean, IBaseStatus> save(@CustomBeanPattern AgedInfo info);
    }

    @Test
    public void beanWithIntFieldHasItsStringFieldsChecked() {
        // The lambda target answers true, so a true result shows the proxy let the call through.
        AgedService service = ValidatorFactory.createValidator(AgedService.class, info -> BaseResult.okData(true));
        AgedInfo info = new AgedInfo();
        assertParamError(service.save(info), "参数不能为空");
        info.name = "user";
        assertTrue(service.save(info).getResult());
    }
}
