/*
 * Robolectric tests for ImageSyncManager's image sync. Each test writes image folders into the
 * server's bundles directory, hands syncImages a map shaped like a server response, and waits on a
 * listener for the run to end. It then checks the static and dynamic image folders and the version
 * and state keys in PreferenceStore. The last test calls the unzip and delete-list helpers
 * directly on a hand-built archive, checking that entries land flat inside the target folder and
 * that delete lists can't reach outside it.
 */
package branotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import branotia.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ImageSyncManagerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Activity activity;
    private PreferenceStore prefs;
    private StubServer server;
    private File staticDir;
    private File dynamicDir;

    @Before
    public void setUp() throws IOException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        prefs = new PreferenceStore(activity);
        // Each test gets its own server and bundles folder under the temporary root, so bundles
        // don't carry over between tests.
        server = new StubServer(0, temp.newFolder("bundles"));
        staticDir = new File(activity.getFilesDir(), "branotia_static_images");
        dynamicDir = new File(activity.getFilesDir(), "branotia_dynamic_images");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Makes a bundle folder on the server; each file holds its own name. */
    private String bundle(String name, String... files) throws IOException {
        // Only a folder is written here; the assertions depend on the server delivering its files
        // at the .zip address returned below.
        File folder = new File(server.bundlesDir, name);
        folder.mkdir();
        for (String file : files) {
            Files.write(new File(folder, file).toPath(), file.getBytes(StandardCharsets.UTF_8));
        }
        return server.url() + "/images/" + name + ".zip";
    }

    private Map<String, Object> response(String staticVersion, String staticUrl, String dynamicVersion, HashMap<String, String> dynamicUrls) {
        // Version values are strings, and the dynamic list maps version-number strings to bundle
        // URLs.
        Map<String, Object> response = new HashMap<>();
        response.put("mk_static_l_version", staticVersion);
        response.put("mk_img_static_url", staticUrl);
        response.put("mk_dyn_l_version", dynamicVersion);
        response.put("mk_img_dyn_url_list", dynamicUrls);
        return response;
    }

    /**
     * Blocks until the listener fires or 20 seconds pass. The listener is removed in finally
     * because the manager is a shared singleton and would otherwise keep it for later tests.
     */
    private void sync(Map<String, Object> response) throws InterruptedException {
        CountDownLatch ended = new CountDownLatch(1);
        ImageSyncManager.ImageSyncListener listener = (status, metaInfo) -> {
            ended.countDown();
            return null;
        };
        ImageSyncManager.getInstance().addListener(listener);
        try {
            ImageSyncManager.getInstance().syncImages(activity, prefs, response);
            assertTrue("listener called", ended.await(20, TimeUnit.SECONDS));
        } finally {
            ImageSyncManager.getInstance().removeListener(listener);
        }
    }

    @Test
    public void syncBringsBundlesInAppliesDeleteListAndRecordsVersions() throws Exception {
        HashMap<String, String> dynamicUrls = new HashMap<>();
        // There are two dynamic versions: version 2's delete list should remove offer.png brought
        // by version 1, so deletes are expected to apply after the earlier bundle lands.
        dynamicUrls.put("1", bundle("dyn1", "offer.png", "banner.png"));
        dynamicUrls.put("2", bundle("dyn2", "festival.png", "delete_list.txt"));
        Files.write(new File(server.bundlesDir, "dyn2/delete_list.txt").toPath(), "offer.png\n".getBytes(StandardCharsets.UTF_8));

        sync(response("s1", bundle("static", "logo.png", "fingerprint.png", "pin.png"), "2", dynamicUrls));

        for (String name : RequiredImageFiles.NAMES) {
            assertTrue(name, new File(staticDir, name).isFile());
        }
        assertTrue(new File(dynamicDir, "banner.png").isFile());
        assertTrue(new File(dynamicDir, "festival.png").isFile());
        assertFalse(new File(dynamicDir, "offer.png").exists());
        assertEquals("s1", prefs.getString("branotia_img_static_version_number", ""));
        assertEquals("2", prefs.getString("branotia_img_dyn_version_number", ""));
        assertEquals("synced", prefs.getString("branotia_img_sync_state", ""));
        // The downloaded static archive is expected to be removed once it has been unpacked.
        assertFalse(new File(activity.getFilesDir(), "static_images.zip").exists());
    }

    @Test
    public void staticBundleLackingRequiredFileLeavesVersionUnrecorded() throws Exception {
        // fingerprint.png is left out: the files that do arrive are kept, but no static version is
        // stored.
        sync(response("s1", bundle("static", "logo.png", "pin.png"), null, null));

        assertTrue(new File(staticDir, "logo.png").isFile());
        assertEquals("", prefs.getString("branotia_img_static_version_number", ""));
    }

    @Test
    public void failedDownloadLeavesThingsAsTheyWereAndEndsTheRun() throws Exception {
        prefs.putString("branotia_img_static_version_number", "s0");
        HashMap<String, String> dynamicUrls = new HashMap<>();
        dynamicUrls.put("1", server.url() + "/images/missing.zip");

        // Neither absent.zip nor missing.zip has a folder on this test's server, so both downloads
        // fail.
        sync(response("s1", server.url() + "/images/absent.zip", "1", dynamicUrls));

        assertEquals("s0", prefs.getString("branotia_img_static_version_number", ""));
        assertEquals("", prefs.getString("branotia_img_dyn_version_number", ""));
        // Even after failures the state ends as synced, and the static folder exists but is empty.
        assertEquals("synced", prefs.getString("branotia_img_sync_state", ""));
        assertEquals(0, staticDir.list().length);
        assertFalse(new File(activity.getFilesDir(), "static_images.zip").exists());
        assertFalse(new File(activity.getFilesDir(), "dynamic_images.zip").exists());
    }

    @Test
    public void dynamicVersionsApplyInNumericOrderAndStopAtFirstFailure() throws Exception {
        HashMap<String, String> dynamicUrls = new HashMap<>();
        // Keys run from 9 to 12: sorted as numbers, 9 comes before 10, whereas as strings 10 would
        // come first. Version 11 fails, so 12 is never applied and 10 is recorded.
        dynamicUrls.put("9", bundle("dyn9", "nine.png"));
        dynamicUrls.put("10", bundle("dyn10", "ten.png"));
        dynamicUrls.put("11", server.url() + "/images/missing.zip");
        dynamicUrls.put("12", bundle("dyn12", "twelve.png"));
        // Set beforehand; a run that stops on a failure is expected to leave this flag true.
        prefs.putBoolean("branotia_img_dyn_missing_file_state", true);

        sync(response(null, null, "12", dynamicUrls));

        assertTrue(new File(dynamicDir, "nine.png").isFile());
        assertTrue(new File(dynamicDir, "ten.png").isFile());
        assertFalse(new File(dynamicDir, "twelve.png").exists());
        assertEquals("10", prefs.getString("branotia_img_dyn_version_number", ""));
        assertTrue(prefs.getBoolean("branotia_img_dyn_missing_file_state", false));
    }

    @Test
    public void staleInProgressSyncRunsAnyway() throws Exception {
        prefs.putString("branotia_img_sync_state", "in_progress");
        // A run marked in progress but started four minutes ago must not block a new sync.
        prefs.putLong("branotia_img_start_time", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(4));

        sync(response("s1", bundle("static", "logo.png", "fingerprint.png", "pin.png"), null, null));

        assertEquals("s1", prefs.getString("branotia_img_static_version_number", ""));
        assertEquals("synced", prefs.getString("branotia_img_sync_state", ""));
    }

    @Test
    public void zipEntriesLandFlatAndDeleteListStaysInsideFolder() throws Exception {
        File folder = temp.newFolder("images");
        File outside = temp.newFile("outside.png");
        File zip = temp.newFile("bundle.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // There are three entries: one in a subfolder, one with a parent-directory path, and a
            // delete list naming a file outside the folder, a blank line and inner.png.
            for (String[] entry : new String[][]{{"sub/inner.png", "inner"}, {"../escape.png", "escape"},
                    {"delete_list.txt", "../outside.png\n\ninner.png\n"}}) {
                out.putNextEntry(new ZipEntry(entry[0]));
                out.write(entry[1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }

        assertTrue(ImageSyncManager.unzipArchive(zip.getPath(), folder.getPath()));
        ImageSyncManager.deleteListedFiles(folder.getPath());

        // Entry paths are cut to their last name, so ../escape.png lands inside the folder and
        // sub/inner.png lands as inner.png, which the list then deletes.
        assertTrue(new File(folder, "escape.png").isFile());
        assertFalse(new File(temp.getRoot(), "escape.png").exists());
        assertFalse(new File(folder, "sub").exists());
        assertFalse(new File(folder, "inner.png").exists());
        // The ../outside.png line is not followed out of the folder, and deleting the listed files
        // leaves the folder itself in place.
        assertTrue(outside.exists());
        assertTrue(folder.isDirectory());
    }
}
