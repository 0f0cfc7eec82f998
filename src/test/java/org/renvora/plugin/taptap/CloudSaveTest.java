/*
 * Checks CloudSave against the stubbed SDK and bridge. Each test starts GameActivity under
 * Robolectric for a fresh random account, with standard output captured, because the bridge stub
 * prints each script it is given. The test then calls the plug-in's public methods and checks
 * either the printed scripts or the latest toast. The stub keeps archives in static maps keyed by
 * account, so a new account gives each test an empty archive list.
 */
package org.renvora.plugin.taptap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvora.example.GameActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudSaveTest {
    /**
     * Kept so that restore can put standard output back; without that, later output would keep
     * going into the buffer.
     */
    private final PrintStream console = System.out;
    /**
     * Collects what the bridge stub prints, which is one script per line.
     */
    private final ByteArrayOutputStream bridge = new ByteArrayOutputStream();
    private final CloudSave cloudSave = CloudSave.getInstance();
    private GameActivity activity;

    @Before
    public void startSignedIn() {
        // Redirected before start, so any script sent while starting also lands in the buffer.
        System.setOut(new PrintStream(bridge, true, StandardCharsets.UTF_8));
        start(UUID.randomUUID().toString());
    }

    @After
    public void restore() {
        System.setOut(console);
        System.clearProperty("taptap.account");
    }

    /**
     * Null means signed out. The property must be set before the activity is built, because
     * onCreate starts xfxsdk and the plug-in, and these read the current account.
     */
    private void start(String account) {
        if (account == null) {
            System.clearProperty("taptap.account");
        } else {
            System.setProperty("taptap.account", account);
        }
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** The scripts the bridge received since the last call, and forgets them. */
    private String scripts() {
        String scripts = bridge.toString(StandardCharsets.UTF_8);
        // Emptied so that the next call to scripts() sees only newer output.
        bridge.reset();
        return scripts;
    }

    /** The archive JSON of the one script received, which must call the given function. */
    private JSONObject archive(String function) throws Exception {
        // Trimmed to drop the line break that println adds.
        String script = scripts().trim();
        String head = "azsdk.TapTap." + function + "('";
        assertTrue(script, script.startsWith(head) && script.endsWith("')"));
        // For the script azsdk.TapTap.jniSaveArchiveSuccess('{"name":"default"}'), the substring
        // drops the head and the trailing two characters, leaving the JSON.
        return new JSONObject(script.substring(head.length(), script.length() - 2));
    }

    @Test
    public void startMakesTheCacheFolderAndAsksToSignIn() {
        // Builds a second activity, this time signed out, after the @Before step has already
        // started one signed in.
        start(null);
        assertTrue(new File(activity.getCacheDir(), "tapcloudsave").isDirectory());
        assertEquals("云存档需要重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveCreatesTheDefaultArchiveThenUpdatesIt() throws Exception {
        cloudSave.saveArchive("{\"summary\":\"Lv3\",\"data\":\"a\",\"extra\":\"forest\",\"playtime\":60}");
        JSONObject created = archive("jniSaveArchiveSuccess");
        assertEquals("default", created.getString("name"));

        // The second save omits extra and playtime.
        cloudSave.saveArchive("{\"summary\":\"Lv4\",\"data\":\"b\"}");
        JSONObject updated = archive("jniSaveArchiveSuccess");
        // The same uuid shows that the second save updated the first archive instead of making
        // another.
        assertEquals(created.getString("uuid"), updated.getString("uuid"));
        assertEquals("Lv4", updated.getString("summary"));
        // The empty extra and the zero playtime show that an update replaces the metadata instead
        // of merging it with the old values.
        assertEquals("", updated.getString("extra"));
        assertEquals(0, updated.getInt("playtime"));
    }

    @Test
    public void createAnswersTheNewArchive() throws Exception {
        cloudSave.createArchive("{\"summary\":\"New\",\"data\":\"a\",\"extra\":\"x\",\"playtime\":7}");
        JSONObject created = archive("jniCreateArchiveSuccess");
        assertEquals("default", created.getString("name"));
        assertEquals("New", created.getString("summary"));
        assertEquals("x", created.getString("extra"));
        assertEquals(7, created.getInt("playtime"));
    }

    @Test
    public void updateReplacesTheArchiveByUuid() throws Exception {
        cloudSave.createArchive("{\"summary\":\"New\",\"data\":\"old\"}");
        String uuid = archive("jniCreateArchiveSuccess").getString("uuid");

        cloudSave.updateArchive("{\"archiveUuid\":\"" + uuid + "\",\"summary\":\"Lv1\",\"data\":\"new\"}");
        assertEquals(uuid, archive("jniUpdateArchiveSuccess").getString("uuid"));
        // Reads the only archive back, to show that the update replaced the file contents as well.
        cloudSave.getArchiveData("{}");
        assertEquals("azsdk.TapTap.jniArchiveDataResult('new')", scripts().trim());
    }

    @Test
    public void deleteRemovesTheDefaultArchive() throws Exception {
        cloudSave.saveArchive("{\"summary\":\"Lv3\",\"data\":\"a\"}");
        String uuid = archive("jniSaveArchiveSuccess").getString("uuid");

        cloudSave.deleteArchive("{}");
        assertEquals(uuid, archive("jniDeleteArchiveSuccess").getString("uuid"));
        cloudSave.getArchiveData("{}");
        assertEquals("获取存档失败: 未找到存档", ShadowToast.getTextOfLatestToast());
        // A failed load sends no script at all.
        assertEquals("", scripts());
    }

    @Test
    public void loadGivesTheSavedDataEscaped() throws Exception {
        // The data holds a single quote, a backslash, a non-ASCII letter and a newline.
        JSONObject request = new JSONObject().put("summary", "Lv3").put("data", "{\"n\":\"O'Neil\\é\"}\n");
        cloudSave.saveArchive(request.toString());
        // Drains the save's answer so that only the load's script remains.
        scripts();

        cloudSave.getArchiveData("{}");
        // Compared without trimming. The quote becomes \', the backslash is doubled, the newline
        // becomes the two characters \n, and é passes through unchanged.
        assertEquals("azsdk.TapTap.jniArchiveDataResult('{\"n\":\"O\\'Neil\\\\é\"}\\n')\n", scripts());
    }

    @Test
    public void everyCallNeedsASignedInAccount() {
        start(null);
        // Every field is present, so each failure below comes from being signed out.
        String request = "{\"archiveUuid\":\"u\",\"summary\":\"s\",\"data\":\"d\"}";
        cloudSave.saveArchive(request);
        assertEquals("保存存档失败: 未登录", ShadowToast.getTextOfLatestToast());
        cloudSave.createArchive(request);
        assertEquals("创建存档失败: 未登录", ShadowToast.getTextOfLatestToast());
        cloudSave.updateArchive(request);
        assertEquals("更新存档失败: 未登录", ShadowToast.getTextOfLatestToast());
        cloudSave.deleteArchive(request);
        assertEquals("删除存档失败: 未登录", ShadowToast.getTextOfLatestToast());
        cloudSave.getArchiveData(request);
        assertEquals("获取存档失败: 未登录", ShadowToast.getTextOfLatestToast());
        assertEquals("", scripts());
    }

    @Test
    public void missingRequiredFieldsSendNoScript() {
        // The summary is missing here.
        cloudSave.saveArchive("{\"data\":\"d\"}");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("保存存档失败: "));
        // The archiveUuid is missing here, although summary and data are given.
        cloudSave.updateArchive("{\"summary\":\"s\",\"data\":\"d\"}");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("更新存档失败: "));
        assertEquals("", scripts());
    }

    @Test
    public void sdkErrorsEndInAToast() {
        // The fresh account has no archive, so the plug-in reports that nothing was found.
        cloudSave.deleteArchive("{}");
        assertEquals("删除存档失败: 未找到存档", ShadowToast.getTextOfLatestToast());

        cloudSave.updateArchive("{\"archiveUuid\":\"nope\",\"summary\":\"s\",\"data\":\"d\"}");
        // The SDK's own error text is passed through after the prefix.
        assertEquals("更新存档失败: archive not found: nope", ShadowToast.getTextOfLatestToast());
        assertEquals("", scripts());
    }
}
