/*
 * Checks the two calls that import a host folder onto BLUE1. keys() sets up BLUE1 once, logged in
 * as role 2. Each test builds a host folder with folder(), holding one file at the top and one in
 * sub. inputPathFile places the folder's contents directly under a chosen key path.
 * inputPathFileFormLocal places them under a path named after the folder. Both are read back as
 * type "1" files.
 */
package org.welravio.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.welravio.api.APIService;
import org.welravio.bean.req.PCFileInputReq;
import org.welravio.bean.rsp.FileNodeRsp;
import org.welravio.constant.SDKStatusImp;

/** Importing a host folder onto BLUE1 (role 2) as type "1" files. */
public class FileJobsImportTest {

    private static final byte[] TOP = "top".getBytes(StandardCharsets.UTF_8);
    private static final byte[] DEEP = "deep".getBytes(StandardCharsets.UTF_8);

    private static APIService api;
    private static String blue;

    @Rule
    public TemporaryFolder host = new TemporaryFolder();

    @BeforeClass
    public static void keys() throws Exception {
        api = StandInKeys.fresh();
        blue = StandInKeys.blueLoggedIn(api, StandInKeys.ids(), "BLUE1", 2);
    }

    /** A host folder name holding name.txt and sub/name-deep.txt. */
    private Path folder(String name) throws Exception {
        Path root = host.newFolder(name).toPath();
        Files.write(root.resolve(name + ".txt"), TOP);
        Files.createDirectories(root.resolve("sub"));
        Files.write(root.resolve("sub").resolve(name + "-deep.txt"), DEEP);
        return root;
    }

    @Test
    public void inputPathFileWritesTheFolderUnderThePathUpToFourLevels() throws Exception {
        PCFileInputReq req = new PCFileInputReq(folder("in").toString());
        // \in\a\b is three levels deep, and the folder's sub adds a fourth for in-deep.txt.
        assertEquals(Boolean.TRUE, api.inputPathFile(blue, "\\in\\a\\b", "1", req).getData());
        assertArrayEquals(TOP, api.readEncryptedFile(blue, "\\in\\a\\b", "in.txt", "1").getData());
        assertArrayEquals(DEEP, api.readEncryptedFile(blue, "\\in\\a\\b\\sub", "in-deep.txt", "1").getData());
        // sub makes a fifth level: the whole batch is refused, in.txt included
        assertEquals(SDKStatusImp.FILE_PATH_TOO_LONG, api.inputPathFile(blue, "\\x\\a\\b\\c", "1", req).getStatus());
        // in.txt itself would sit only four levels deep, yet it must be absent after the refused
        // batch.
        assertFalse(api.checkEncryptedExist(blue, "\\x\\a\\b\\c", "in.txt", "1", false).getData());
    }

    @Test
    public void inputPathFileFormLocalFilesAreReadableAndListedAtOnce() throws Exception {
        Path root = folder("local");
        assertEquals(Boolean.TRUE, api.inputPathFileFormLocal(blue, root.toString(), "1").getData());
        assertArrayEquals(TOP, api.readEncryptedFile(blue, "\\local", "local.txt", "1").getData());
        assertArrayEquals(DEEP, api.readEncryptedFile(blue, "\\local\\sub", "local-deep.txt", "1").getData());
        List<FileNodeRsp> list = api.readEncryptedFileList(blue, "\\local", "1").getData();
        // \local holds local.txt and the folder sub, and the listing must have exactly two
        // entries.
        assertEquals(2, list.size());
        // the temporary encrypted, info and sign folders beside the source are gone
        File[] beside = root.getParent().toFile().listFiles();
        assertEquals(1, beside.length);
        assertEquals("local", beside[0].getName());
    }
}
