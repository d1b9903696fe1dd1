import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alibaba.fastjson.JSON;
import org.welravio.api.APIService;
import org.welravio.api.impl.APIServiceImpl;
import org.welravio.bean.req.UserInfoReq;
import org.welravio.bean.rsp.FileNodeRsp;
import org.welravio.common.rsp.BaseResult;
import org.welravio.init.skf.InitSKFService;

/**
 * The SDK on the stand-in keys: the red key becomes the admin key, issues BLUE1 as a record key,
 * and BLUE1 stores an encrypted file. Run it with example/run.sh.
 */
public class Example {

    /**
     * Prints the step with the whole result as JSON and returns that same result, so a call can be
     * logged and still used.
     */
    private static <T extends BaseResult<?, ?>> T show(String step, T result) {
        System.out.println(step + ": " + JSON.toJSONString(result));
        return result;
    }

    /**
     * Only the name differs between users; the department and identity number are the same for
     * every user made here.
     */
    private static UserInfoReq user(String name) {
        UserInfoReq user = new UserInfoReq();
        user.setUserName(name);
        user.setUserDepartment("Records");
        user.setUserIdentityNumber("110101199001011234");
        return user;
    }

    public static void main(String[] args) {
        APIService api = APIServiceImpl.getInstance();
        show("getDeviceList", api.getDeviceList());
        // the API names a key by its serial number; InitSKFService gives it for a device name
        String red = InitSKFService.getInstance().getKeySerialNumber("RED1").getData();
        String blue = InitSKFService.getInstance().getKeySerialNumber("BLUE1").getData();

        show("login RED1", api.login(red, "12345678"));
        show("adminKeyInitialize RED1", api.adminKeyInitialize(red, user("admin")));
        // RED1 logs in again after adminKeyInitialize, and BLUE1 is issued while RED1 is logged
        // in; RED1 logs out only after that.
        show("login RED1", api.login(red, "12345678"));
        show("recordKeyInitialize BLUE1", api.recordKeyInitialize(blue, user("alice")));
        show("logout RED1", api.logout(red));

        show("login BLUE1", api.login(blue, "12345678"));
        byte[] data = "Quarterly report".getBytes(StandardCharsets.UTF_8);
        // The directory must start with a backslash and the file type must be "1" or "2"; the same
        // "1" is used to write, read and list.
        show("writeEncryptedFile \\docs\\q1.txt", api.writeEncryptedFile(blue, "\\docs", "q1.txt", "1", data));
        BaseResult<byte[], ?> read = api.readEncryptedFile(blue, "\\docs", "q1.txt", "1");
        // Decoded as UTF-8, the charset the data was written with, so the text reads back
        // unchanged.
        System.out.println("readEncryptedFile \\docs\\q1.txt: " + read.getResult() + " \""
                + new String(read.getData(), StandardCharsets.UTF_8) + "\"");
        BaseResult<List<FileNodeRsp>, ?> list = api.readEncryptedFileList(blue, "\\docs", "1");
        System.out.println("readEncryptedFileList \\docs: " + list.getResult());
        for (FileNodeRsp file : list.getData()) {
            System.out.println("  " + file.getName() + " by " + file.getUserName() + " (" + file.getUserDepartment()
                    + "), " + file.getUpdateTime() + ", signed P7 of " + file.getDataSign().length + " bytes");
        }
        show("logout BLUE1", api.logout(blue));
        // the SDK's device-monitor thread is not a daemon
        System.exit(0);
    }
}
