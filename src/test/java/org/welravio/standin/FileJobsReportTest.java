package org.welravio.standin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.welravio.api.APIService;
import org.welravio.bean.rsp.FileNodeRsp;
import org.welravio.bean.rsp.VerifyInfoRsp;
import org.welravio.constant.SDKStatusImp;

/** The encrypted file jobs of type "1" (report) on BLUE1 as a record key (role 2). */
public class FileJobsReportTest {

    /**
     * Every write in this class uses these bytes, so reads and exports can be compared byte for
     * byte.
     */
    private static final byte[] DATA = "report data".getBytes(StandardCharsets.UTF_8);

    private static APIService api;
    private static Map<String, String> ids;
    private static String blue;

    /**
     * This runs once for the class, so all tests share one copy of the keys and one logged-in
     * BLUE1. Each test therefore works in a folder name of its own.
     */
    @BeforeClass
    public static void keys() throws Exception {
        api = StandInKeys.fresh();
        ids = StandInKeys.ids();
        blue = StandInKeys.blueLoggedIn(api, ids, "BLUE1", 2);
    }

    /**
     * With create=false this only looks the path up; a null name asks about the folder itself.
     */
    private static boolean exists(String path, String name) {
        return api.checkEncryptedExist(blue, path, name, "1", false).getData();
    }

    /**
     * Returns the first entry with that name, or null when there is none. The name must not be
     * null, because equals is called on it.
     */
    private static FileNodeRsp entry(List<FileNodeRsp> list, String name) {
        for (FileNodeRsp rsp : list) {
            if (name.equals(rsp.getName())) {
                return rsp;
            }
        }
        return null;
    }

    /**
     * Only the direct entries of path are searched, so a name further down gives null.
     */
    private static FileNodeRsp listed(String path, String name) {
        return entry(api.readEncryptedFileList(blue, path, "1").getData(), name);
    }

    /** BLUE1's HA tree as the stand-in keeps it (stubs/hafs/hafs.c). */
    private static Path tree() {
        return StandInKeys.home().resolve("BLUE1").resolve("ha").resolve("tree");
    }

    /** The number of files in the HA folder name of BLUE1. */
    private static long count(String name) throws IOException {
        try (Stream<Path> files = Files.list(tree().resolve(name))) {
            return files.count();
        }
    }

    /** Runs job while the HA folder name is moved out of BLUE1's tree, so that nothing in it is found. */
    private static <T> T without(String name, Callable<T> job) throws Exception {
        // The folder is moved rather than deleted so its files survive. The finally moves it back
        // even when an assertion in job fails, so later tests see the whole tree again.
        Path folder = tree().resolve(name);
        // resolveSibling puts the folder beside the tree, outside the part the jobs look in.
        Path away = tree().resolveSibling(name);
        Files.move(folder, away);
        try {
            return job.call();
        } finally {
            Files.move(away, folder);
        }
    }

    @Test
    public void createEncryptedDirMakesEveryLevel() {
        assertEquals(Boolean.TRUE, api.createEncryptedDir(blue, "\\made\\sub", "1").getData());
        assertTrue(exists("\\made", null));
        assertTrue(exists("\\made\\sub", null));
        assertTrue(listed("\\made", "sub").isDirectory());
    }

    @Test
    public void checkEncryptedExistLooksUpAndCreatesIfMissing() {
        assertFalse(exists("\\check", null));
        assertEquals(Boolean.TRUE, api.checkEncryptedExist(blue, "\\check", null, "1", true).getData());
        assertTrue(exists("\\check", null));
        assertFalse(exists("\\check", "c.txt"));
        assertEquals(Boolean.TRUE, api.checkEncryptedExist(blue, "\\check", "c.txt", "1", true).getData());
        assertTrue(exists("\\check", "c.txt"));
    }

    @Test
    public void createEncryptedFileHoldsOneSpaceAndIsNotMadeTwice() {
        api.createEncryptedDir(blue, "\\create", "1");
        assertEquals(Boolean.TRUE, api.createEncryptedFile(blue, "\\create", "new.txt", "1").getData());
        assertArrayEquals(" ".getBytes(StandardCharsets.UTF_8),
                api.readEncryptedFile(blue, "\\create", "new.txt", "1").getData());
        assertEquals(SDKStatusImp.FILE_HAVE_EXIST, api.createEncryptedFile(blue, "\\create", "new.txt", "1").getStatus());
    }

    @Test
    public void writeThenReadGivesTheBytesAndAnOverwriteKeepsCreateTime() throws Exception {
        api.createEncryptedDir(blue, "\\write", "1");
        assertEquals(Boolean.TRUE, api.writeEncryptedFile(blue, "\\write", "w.txt", "1", DATA).getData());
        assertArrayEquals(DATA, api.readEncryptedFile(blue, "\\write", "w.txt", "1").getData());
        FileNodeRsp first = listed("\\write", "w.txt");
        // Waiting more than a second lets the update time change even if times are kept to whole
        // seconds.
        Thread.sleep(1100);
        byte[] other = "second version".getBytes(StandardCharsets.UTF_8);
        assertEquals(Boolean.TRUE, api.writeEncryptedFile(blue, "\\write", "w.txt", "1", other).getData());
        assertArrayEquals(other, api.readEncryptedFile(blue, "\\write", "w.txt", "1").getData());
        FileNodeRsp second = listed("\\write", "w.txt");
        assertEquals(first.getCreateTime(), second.getCreateTime());
        assertNotEquals(first.getUpdateTime(), second.getUpdateTime());
    }

    @Test
    public void writePlainFileIsReadUntilAnEncryptedWrite() {
        api.createEncryptedDir(blue, "\\plain", "1");
        api.writeEncryptedFile(blue, "\\plain", "p.txt", "1", DATA);
        byte[] plain = "plain copy".getBytes(StandardCharsets.UTF_8);
        assertEquals(Boolean.TRUE, api.writePlainFile(blue, "\\plain", "p.txt", "1", plain).getData());
        assertArrayEquals(plain, api.readEncryptedFile(blue, "\\plain", "p.txt", "1").getData());
        api.writeEncryptedFile(blue, "\\plain", "p.txt", "1", DATA);
        assertArrayEquals(DATA, api.readEncryptedFile(blue, "\\plain", "p.txt", "1").getData());
    }

    @Test
    public void jobsOnAnotherKeyAreRefused() {
        String other = ids.get("BLUE2");
        // BLUE2 has no session in this class, so the write is refused as not logged in.
        assertEquals(SDKStatusImp.UKEY_NOT_LOGGED_IN, api.writePlainFile(other, "\\p", "p.txt", "1", DATA).getStatus());
        // BLUE2 is not initialised: its unformatted HA is formatted on the first try
        assertFalse(api.readEncryptedFileList(other, "\\", "1").getResult());
        // Even after the first try has formatted the HA, a second try still reports the key as not
        // initialised.
        assertEquals(SDKStatusImp.UKEY_NOT_INITIALIZED, api.readEncryptedFileList(other, "\\", "1").getStatus());
    }

    @Test
    public void deleteEncryptedFileLeavesNothingToRead() {
        api.createEncryptedDir(blue, "\\delete", "1");
        api.writeEncryptedFile(blue, "\\delete", "d.txt", "1", DATA);
        assertEquals(Boolean.TRUE, api.deleteEncryptedFile(blue, "\\delete", "d.txt", "1").getData());
        assertEquals(SDKStatusImp.FILE_NOT_FOUND, api.readEncryptedFile(blue, "\\delete", "d.txt", "1").getStatus());
        assertFalse(exists("\\delete", "d.txt"));
        assertEquals(SDKStatusImp.FILE_NOT_FOUND, api.deleteEncryptedFile(blue, "\\delete", "d.txt", "1").getStatus());
    }

    @Test
    public void readEncryptedFileListGivesTheTreeWithWriterAndSignature() {
        api.createEncryptedDir(blue, "\\list\\sub", "1");
        api.writeEncryptedFile(blue, "\\list\\sub", "l.txt", "1", DATA);
        List<FileNodeRsp> list = api.readEncryptedFileList(blue, "\\list", "1").getData();
        // Only "sub" is at this level; l.txt appears as its child, so the listing is a tree rather
        // than a flat list.
        assertEquals(1, list.size());
        FileNodeRsp sub = entry(list, "sub");
        assertTrue(sub.isDirectory());
        FileNodeRsp file = entry(sub.getChildren(), "l.txt");
        assertFalse(file.isDirectory());
        assertNull(file.getData());
        assertNotNull(file.getDataSign());
        // Role 2 and "user2" come from blueLoggedIn, which names the user after its role.
        assertEquals(2, file.getRole());
        assertEquals("user2", file.getUserName());
        assertEquals("QA", file.getUserDepartment());
        assertNotNull(file.getCreateTime());
    }

    @Test
    public void exportFileDecryptsAndSignsOnlyWhenAsked() {
        api.createEncryptedDir(blue, "\\export", "1");
        api.writeEncryptedFile(blue, "\\export", "e.txt", "1", DATA);
        FileNodeRsp signed = entry(api.exportFile(blue, "\\export", null, "1", true).getData(), "e.txt");
        assertArrayEquals(DATA, signed.getData());
        assertNotNull(signed.getDataSign());
        assertEquals("user2", signed.getUserName());
        FileNodeRsp unsigned = entry(api.exportFile(blue, "\\export", null, "1", false).getData(), "e.txt");
        assertArrayEquals(DATA, unsigned.getData());
        assertNull(unsigned.getDataSign());
    }

    @Test
    public void deleteEncryptedDirDropsTheWholeSubtree() {
        api.createEncryptedDir(blue, "\\gone\\sub", "1");
        api.writeEncryptedFile(blue, "\\gone\\sub", "g.txt", "1", DATA);
        // The root also holds the other tests' folders, so only a drop of exactly one is checked.
        int before = api.readEncryptedFileList(blue, "\\", "1").getData().size();
        assertEquals(Boolean.TRUE, api.deleteEncryptedDir(blue, "\\gone", "1").getData());
        List<FileNodeRsp> root = api.readEncryptedFileList(blue, "\\", "1").getData();
        assertEquals(before - 1, root.size());
        assertNull(entry(root, "gone"));
        assertFalse(exists("\\gone", null));
        assertFalse(exists("\\gone\\sub", null));
        assertEquals(SDKStatusImp.FILE_NOT_FOUND, api.readEncryptedFile(blue, "\\gone\\sub", "g.txt", "1").getStatus());
    }

    @Test
    public void verifyFileChecksDataAgainstTheListedSignature() {
        api.createEncryptedDir(blue, "\\verify", "1");
        api.writeEncryptedFile(blue, "\\verify", "v.txt", "1", DATA);
        byte[] sign = listed("\\verify", "v.txt").getDataSign();
        VerifyInfoRsp good = api.verifyFile(blue, DATA, sign).getData();
        assertTrue(good.isVerify());
        assertEquals("user2", good.getUserName());
        assertEquals(2, good.getRole());
        assertFalse(api.verifyFile(blue, "altered".getBytes(StandardCharsets.UTF_8), sign).getData().isVerify());
    }

    @Test
    public void aFileWhoseSignCannotBeWrittenIsNeitherCreatedNorWritten() throws Exception {
        api.createEncryptedDir(blue, "\\unsigned", "1");
        api.writeEncryptedFile(blue, "\\unsigned", "o.txt", "1", DATA);
        // The report-info files are counted first, so a failed create or write must leave no info
        // file behind.
        long infos = count("report-info");
        // With report-sign gone no signature can be written. A new file, a new write and an
        // overwrite of o.txt must all fail, and o.txt must keep its first bytes.
        without("report-sign", () -> {
            assertEquals(SDKStatusImp.FILE_WRITE_ERROR, api.createEncryptedFile(blue, "\\unsigned", "c.txt", "1").getStatus());
            assertFalse(api.writeEncryptedFile(blue, "\\unsigned", "w.txt", "1", DATA).getResult());
            assertFalse(api.writeEncryptedFile(blue, "\\unsigned", "o.txt", "1", "other".getBytes(StandardCharsets.UTF_8)).getResult());
            return null;
        });
        assertEquals(infos, count("report-info"));
        assertArrayEquals(DATA, api.readEncryptedFile(blue, "\\unsigned", "o.txt", "1").getData());
    }

    @Test
    public void aFileWhoseMacCannotBeWrittenIsNeitherCreatedNorWritten() throws Exception {
        api.createEncryptedDir(blue, "\\nomac", "1");
        api.writeEncryptedFile(blue, "\\nomac", "first.txt", "1", DATA);
        long infos = count("report-info");
        // properties.txt is swapped for a directory of the same name, so writing it as a file
        // fails.
        Path mac = tree().resolve("properties.txt");
        Path away = tree().resolveSibling("properties.txt");
        Files.move(mac, away);
        Files.createDirectory(mac);
        try {
            assertFalse(api.createEncryptedFile(blue, "\\nomac", "c.txt", "1").getResult());
            assertFalse(api.writeEncryptedFile(blue, "\\nomac", "w.txt", "1", DATA).getResult());
        } finally {
            // The directory is removed before the move, because Files.move without
            // REPLACE_EXISTING fails on an existing target.
            Files.delete(mac);
            Files.move(away, mac);
        }
        assertEquals(infos, count("report-info"));
    }

    @Test
    public void aMacFileThatCannotBeDecryptedFailsTheJob() throws Exception {
        api.createEncryptedDir(blue, "\\badmac", "1");
        api.writeEncryptedFile(blue, "\\badmac", "b.txt", "1", DATA);
        Path mac = tree().resolve("properties.txt");
        // The bytes are saved so the finally can restore the file for the tests that run later.
        byte[] saved = Files.readAllBytes(mac);
        Files.write(mac, "broken".getBytes(StandardCharsets.UTF_8));
        try {
            // the new folder makes the next job read the MAC file again
            api.createEncryptedDir(blue, "\\badmac\\sub", "1");
            assertFalse(api.readEncryptedFileList(blue, "\\badmac", "1").getResult());
        } finally {
            Files.write(mac, saved);
        }
        // Once the file is restored the folder lists again, so the failure came only from the
        // broken file.
        assertNotNull(listed("\\badmac", "b.txt"));
    }

    @Test
    public void exportFileReportsAFileThatCannotBeReadAndListsTheFolderWithoutIt() throws Exception {
        api.createEncryptedDir(blue, "\\unread", "1");
        api.writeEncryptedFile(blue, "\\unread", "u.txt", "1", DATA);
        // Without report-info the named file is reported as not found, and the folder export
        // leaves it out and returns an empty list.
        without("report-info", () -> {
            assertEquals(SDKStatusImp.FILE_NOT_FOUND, api.exportFile(blue, "\\unread", "u.txt", "1", false).getStatus());
            assertTrue(api.exportFile(blue, "\\unread", null, "1", false).getData().isEmpty());
            return null;
        });
    }

    @Test
    public void writePlainFileFailsWhenTheCopyCannotBeWritten() throws Exception {
        // without returns the job's result, so getResult is checked after need-review has been put
        // back.
        assertFalse(without("need-review", () -> api.writePlainFile(blue, "\\p", "p.txt", "1", DATA)).getResult());
    }
}
