/*
 * Downloads zipped image sets into two folders under the app's files directory, one static and one
 * dynamic, and tells registered listeners when a sync pass ends. syncImages reads versions and
 * URLs from a response map and decides for each set whether a download is due. On a background
 * thread it runs applyImageUpdate, which downloads through ConsentService, unpacks with
 * unzipArchive and copyStream, then removes the files named in a delete list. Sync state, start
 * time and saved versions live in PreferenceStore keys, and a recent in_progress state keeps a
 * second pass from starting. Adding, removing and snapshotting listeners all share the lock
 * object.
 */
package branotia;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ImageSyncManager {

    /**
     * Guards the listeners set; notifyListeners copies the set under it so callbacks run outside
     * the lock.
     */
    public final Object lock = new Object();
    /**
     * Created lazily on the first addListener and null until then, which notifyListeners treats as
     * having no listeners.
     */
    public Set<ImageSyncListener> listeners;
    public static final String LOG_TAG = ImageSyncManager.class.getSimpleName() + "-Minkasu";

    /**
     * The holder's own construction runs while InstanceHolder is still initializing, so
     * getInstance() there sees INSTANCE as null and passes; any later construction finds the
     * instance and throws.
     */
    public ImageSyncManager() {
        if (getInstance() != null) {
            throw new RuntimeException("Use getInstance() method to get the single instance of this class");
        }
    }

    /**
     * INSTANCE is built on first access to this class, and the JVM runs that initialization once
     * under its class-initialization lock.
     */
    public static class InstanceHolder {
        public static final ImageSyncManager INSTANCE = new ImageSyncManager();

        public static ImageSyncManager get() {
            return INSTANCE;
        }
    }

    public static ImageSyncManager getInstance() {
        return InstanceHolder.get();
    }

    /**
     * Null is ignored, and adding the same listener twice keeps one entry because listeners is a
     * HashSet.
     */
    public void addListener(ImageSyncListener imageSyncListener) {
        if (imageSyncListener == null) {
            return;
        }
        synchronized (lock) {
            if (listeners == null) {
                listeners = new HashSet<>();
            }
            listeners.add(imageSyncListener);
        }
    }

    /**
     * A null or unregistered listener, or a set never created, leaves everything unchanged.
     */
    public void removeListener(ImageSyncListener imageSyncListener) {
        if (imageSyncListener == null) {
            return;
        }
        synchronized (lock) {
            if (listeners != null) {
                listeners.remove(imageSyncListener);
            }
        }
    }

    /**
     * Only the thread start is synchronized; the guard against overlapping passes is the
     * in_progress state in prefs, checked inside the thread. The four paths are fixed names under
     * getFilesDir(), so every pass reuses and overwrites the same zip files and folders.
     */
    public synchronized void syncImages(final Activity context, final PreferenceStore prefs, final Map<String, Object> response) {
        //Use the image file paths from response and start syncing the images in a separate thread
        final String staticImgZipPath = context.getFilesDir().getAbsolutePath() + File.separator + "static_images.zip";
        final String staticImagesDir = context.getFilesDir().getAbsolutePath() + File.separator + "branotia_static_images";

        final String dynamicImgZipPath = context.getFilesDir().getAbsolutePath() + File.separator + "dynamic_images.zip";
        final String dynamicImagesDir = context.getFilesDir().getAbsolutePath() + File.separator + "branotia_dynamic_images";

        new Thread() {
            @Override
            public void run() {
                // Returning here skips the try and its finally block, so listeners are not
                // notified and the stored state is left as it was.
                if (prefs == null || response == null) {
                    return;
                }
                String imgInProgress = prefs.getString("branotia_img_sync_state", "synced");
                //an in-progress sync started more than 3 minutes ago is treated as stale
                if ("in_progress".equals(imgInProgress)) {
                    long startTime = prefs.getLong("branotia_img_start_time", 0L);
                    long currentTime = new Date().getTime();
                    long differenceMs = (currentTime - startTime);
                    // toMinutes truncates: a sync started 3 minutes 59 seconds ago gives 3 and
                    // still blocks, while 4 minutes gives 4 and is treated as stale. A missing
                    // start time reads as 0, so the difference is huge and the state is cleared.
                    long differenceMinutes = TimeUnit.MILLISECONDS.toMinutes(differenceMs);
                    if (differenceMinutes > 3) {
                        //reset imgInProgress
                        imgInProgress = "";
                    }
                }
                if ("in_progress".equals(imgInProgress)) {
                    return;
                }
                try {
                    // State and start time are written before any download so a later pass sees
                    // in_progress; the finally block resets the state even when a cast or download
                    // throws.
                    prefs.putString("branotia_img_sync_state", "in_progress");
                    prefs.putLong("branotia_img_start_time", new Date().getTime());
                    String staticVersion = (String) response.get("mk_static_l_version");
                    String dynamicVersion = (String) response.get("mk_dyn_l_version");
                    String staticUrl = (String) response.get("mk_img_static_url");
                    // These casts are unchecked; a value of another type throws
                    // ClassCastException, which the outer catch logs before the pass ends.
                    HashMap<String, String> dynamicUrls = (HashMap<String, String>) response.get("mk_img_dyn_url_list");
                    String savedStaticMinorVersion = prefs.getString("branotia_img_static_version_number", "");
                    String savedDynamicMinorVersion = prefs.getString("branotia_img_dyn_version_number", "");
                    boolean checkForStaticImages = true, checkForDynamicImages = true;
                    File staticDir = new File(staticImagesDir);
                    boolean isStaticFolderExists = staticDir.exists();
                    if (!isStaticFolderExists || !staticDir.isDirectory()) {
                        isStaticFolderExists = staticDir.mkdir();
                    }

                    boolean staticMissingFileState = prefs.getBoolean("branotia_img_static_missing_file_state", false);
                    // checkForStaticImages false means the folder is flagged, empty, unreadable or
                    // missing required files, and a download is then forced even when the saved
                    // version matches.
                    if (staticMissingFileState || staticDir.list() == null || Objects.requireNonNull(staticDir.list()).length == 0 || !ImageSyncManager.isImageDirValid(staticImagesDir)) {
                        checkForStaticImages = false;
                    }

                    // Example: saved version "5" with response "5" and a valid folder skips the
                    // download; response "6", or "5" with an empty folder, downloads. Versions
                    // compare ignoring case.
                    if (CommonUtils.isNotEmpty(staticVersion) && CommonUtils.isNotEmpty(staticUrl) && isStaticFolderExists && (!checkForStaticImages || !staticVersion.equalsIgnoreCase(savedStaticMinorVersion))) {
                        boolean imageDownloaded = ImageSyncManager.applyImageUpdate(staticUrl, staticImgZipPath, staticImagesDir);
                        if (imageDownloaded) {
                            // A download only counts once the unpacked folder passes
                            // isImageDirValid; otherwise the saved version stays unchanged and the
                            // next pass tries again.
                            imageDownloaded = ImageSyncManager.isImageDirValid(staticImagesDir);
                        }
                        if (imageDownloaded) {
                            prefs.putBoolean("branotia_img_static_missing_file_state", false);
                            prefs.putString("branotia_img_static_version_number", staticVersion);
                        }
                    }

                    File dir = new File(dynamicImagesDir);
                    boolean isDynamicFolderExists = dir.exists();
                    if (!isDynamicFolderExists || !dir.isDirectory()) {
                        isDynamicFolderExists = dir.mkdir();
                    }

                    boolean dynamicMissingFileState = prefs.getBoolean("branotia_img_dyn_missing_file_state", false);
                    // Unlike the static set, the dynamic folder is never checked with
                    // isImageDirValid.
                    if (dynamicMissingFileState || dir.list() == null || Objects.requireNonNull(dir.list()).length == 0) {
                        checkForDynamicImages = false;
                    }
                    if (CommonUtils.isNotEmpty(dynamicVersion) && dynamicUrls != null && dynamicUrls.size() > 0 && isDynamicFolderExists && (!checkForDynamicImages || !dynamicVersion.equalsIgnoreCase(savedDynamicMinorVersion))) {
                        ArrayList<String> keyList = new ArrayList<>(dynamicUrls.keySet());
                        // Keys are version numbers, applied in ascending numeric order, so "9"
                        // comes before "10". Each successful key is saved as the dynamic version
                        // at once, which records partial progress.
                        Collections.sort(keyList, new Comparator<String>() {
                            @Override
                            public int compare(String item1, String item2) {
                                // Long.parseLong throws NumberFormatException for a non-numeric
                                // key, which ends the whole pass through the outer catch before
                                // any dynamic download.
                                return Long.compare(Long.parseLong(item1), Long.parseLong(item2));
                            }
                        });
                        boolean isSuccess = false;
                        // Every key uses the same zip path and folder, so later archives overwrite
                        // earlier files with the same name. A failure leaves the last good key
                        // saved; the next pass then sees a version mismatch and applies every key
                        // again from the lowest.
                        for (String key : keyList) {
                            isSuccess = ImageSyncManager.applyImageUpdate(dynamicUrls.get(key), dynamicImgZipPath, dynamicImagesDir);
                            if (isSuccess) {
                                prefs.putString("branotia_img_dyn_version_number", key);
                            } else {
                                break;
                            }
                        }
                        // Reached only when every key succeeded, since any failure breaks out with
                        // isSuccess false; the overall response version then replaces the last
                        // key.
                        if (isSuccess) {
                            prefs.putBoolean("branotia_img_dyn_missing_file_state", false);
                            prefs.putString("branotia_img_dyn_version_number", dynamicVersion);
                        }
                    }
                } catch (Exception e) {
                    CommonUtils.logException(getLogTag(), e);
                } finally {
                    //Update preference to synced
                    prefs.putString("branotia_img_sync_state", "synced");
                    // Runs for every pass that got past the in_progress check, whether it
                    // succeeded, failed or threw.
                    notifyListeners();
                }
            }
        }.start();
    }

    /**
     * Gives the same result as applyUpdate with the same arguments.
     */
    public static boolean applyImageUpdate(String url, String zipFileAbsPath, String folderPath) {
        return applyUpdate(url, zipFileAbsPath, folderPath);
    }

    /**
     * Empty arguments return false without downloading. Otherwise the result is true when
     * downloadFile returned a path and, if that file exists, it unpacked; the delete list runs
     * even after a failed unpack, and the downloaded zip is deleted either way.
     */
    public static boolean applyUpdate(String url, String toFilePath, String folderPath) {
        boolean isSuccess = false;
        ConsentService consentService = ConsentService.getInstance();

        if (CommonUtils.isNotEmpty(url) && CommonUtils.isNotEmpty(toFilePath) && CommonUtils.isNotEmpty(folderPath)) {
            String imgZipFileAbsPath = consentService.downloadFile(url, toFilePath);
            if (imgZipFileAbsPath != null) {
                isSuccess = true;
                try {
                    File imgZipFile = new File(imgZipFileAbsPath);
                    if (isSuccess && imgZipFile.exists()) {
                        isSuccess = unzipArchive(imgZipFileAbsPath, folderPath);
                        deleteListedFiles(folderPath);
                    }
                    CommonUtils.delete(imgZipFile);
                } catch (Exception e) {
                    CommonUtils.logException(LOG_TAG, e);
                }
            } else {
                // A null path from downloadFile counts as a failed download, and any partial file
                // at the target path is removed.
                File toFile = new File(toFilePath);
                CommonUtils.delete(toFile);
            }
        }
        return isSuccess;
    }

    /**
     * Matches by exact name ignoring case when fileName is set, otherwise by lowercase suffix;
     * with both null it matches nothing.
     */
    public static class FileNameFilter implements FilenameFilter {

        public final String fileName;

        /**
         * Defines the extension of the files that need to be filtered
         */
        public final String suffix;

        /**
         * @param filename The name of the file that needs to be filtered
         * @param suffix   The extension of the files that needs to be filtered
         */
        public FileNameFilter(String filename, String suffix) {
            this.fileName = filename;
            // Lowercased once here so accept only has to lowercase the candidate name.
            this.suffix = (suffix != null ? suffix.toLowerCase() : null);
        }

        @Override
        public boolean accept(File dir, String name) {
            if (this.fileName != null) {
                return fileName.equalsIgnoreCase(name);
            } else if (this.suffix != null) {
                return name.toLowerCase().endsWith(this.suffix);
            }
            return false;
        }
    }

    /**
     * Returns true only when the destination folder and the zip exist, the zip holds at least one
     * file entry and every copy succeeded. An archive with only directory entries leaves result at
     * -1 and returns false, and any exception is logged and returns false.
     */
    public static boolean unzipArchive(String fromFilePath, String toFolderPath) {
        try {
            File destination = new File(toFolderPath);
            if (destination.exists()) {
                File zipFile = new File(fromFilePath);
                if (zipFile.exists()) {
                    ZipFile zip = new ZipFile(zipFile);
                    int fileSize = zip.size();
                    int result = -1;
                    try {
                        if (fileSize > 0) {
                            InputStream inputStream;
                            Enumeration<? extends ZipEntry> zipEntries = zip.entries();
                            while (zipEntries.hasMoreElements()) {
                                ZipEntry entry = zipEntries.nextElement();
                                if (entry != null && !entry.isDirectory()) {
                                    File f = new File(destination, entry.getName());
                                    // Only the last name component is kept, so entry "icons/a.png"
                                    // becomes destination/a.png; entries with the same base name
                                    // in different folders overwrite each other, and no subfolders
                                    // are created.
                                    File file = new File(destination, f.getName());
                                    inputStream = zip.getInputStream(entry);
                                    // copyStream closes both streams, this FileOutputStream
                                    // included.
                                    result = ImageSyncManager.copyStream(inputStream, new FileOutputStream(file));
                                    // The first failed copy stops the loop with result -1, so the
                                    // method returns false even though earlier files were already
                                    // written.
                                    if (result == -1) {
                                        break;
                                    }
                                }
                            }
                        }
                    } finally {
                        zip.close();
                    }
                    if (result > -1) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            CommonUtils.log(Log.ERROR, "Unzip Image", "Unzip Image exception: " + CommonUtils.valueOrDefault(e.getMessage(), ""));
        }
        return false;
    }

    /**
     * Returns 1 after copying to the end of input, and -1 when either stream is null or reading or
     * writing throws an IOException, which is logged. Non-null streams are closed in both cases,
     * and an IOException from the final closes reaches the caller.
     */
    public static int copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        int result = -1;
        if (inputStream == null || outputStream == null) {
            return result;
        }
        BufferedInputStream bufferedInputStream;
        BufferedOutputStream bufferedOutputStream;
        int b;
        try {
            bufferedInputStream = new BufferedInputStream(inputStream);
            bufferedOutputStream = new BufferedOutputStream(outputStream);
            try {
                // Copies one byte per call; the buffered wrappers keep each call from reaching the
                // underlying streams directly.
                while ((b = bufferedInputStream.read()) != -1) {
                    bufferedOutputStream.write(b);
                }
                result = 1;
            } finally {
                // Closing the buffered output flushes it; the later close of outputStream alone
                // would not write the bytes still held in this buffer.
                bufferedOutputStream.close();
                bufferedInputStream.close();
            }
        } catch (final IOException e) {
            CommonUtils.logException(LOG_TAG, e);
        } finally {
            inputStream.close();
            outputStream.close();
        }
        return result;
    }

    /**
     * Each listener gets status 1 and null meta info. The snapshot lets a callback add or remove
     * listeners without disturbing this loop.
     */
    public void notifyListeners() {
        if (listeners == null) {
            return;
        }
        Set<ImageSyncListener> listenersCloneSet;
        synchronized (lock) {
            listenersCloneSet = new HashSet<>(listeners);
        }
        for (ImageSyncListener listener : listenersCloneSet) {
            listener.onSyncEvent(1, null);
        }
    }

    public interface ImageSyncListener {
        /**
         * Called when synchronization events occur
         *
         * @param downloadStatus status of image synchronization
         */
        Object onSyncEvent(final int downloadStatus, Object metaInfo);
    }

    /**
     * Gives the same result as hasRequiredFiles.
     */
    public static boolean isImageDirValid(String dirPath) {
        return hasRequiredFiles(dirPath);
    }

    /**
     * A folder is valid when every name in RequiredImageFiles.NAMES is a regular file directly
     * inside it; names match exactly, case included, and subfolders are not searched.
     */
    public static boolean hasRequiredFiles(String path) {
        // nothing required: any folder is valid
        if (RequiredImageFiles.NAMES.size() == 0) {
            return true;
        }
        // Only reached when something is required, so an empty path or a missing folder fails.
        if (!CommonUtils.isNotEmpty(path)) {
            return false;
        }

        File folder = new File(path);
        if (!folder.exists()) {
            return false;
        }

        ArrayList<String> filesFound = new ArrayList<>();

        File[] files = folder.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isFile()) {
                    filesFound.add(file.getName());
                }
            }
        }

        // A folder with no regular files fails before any name is checked.
        if (filesFound.size() > 0) {
            for (String f : RequiredImageFiles.NAMES) {
                if (!filesFound.contains(f)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Reads delete_list.txt from the folder (name matched ignoring case), one file name per
     * trimmed line, and deletes each named file that resolves inside the folder. A missing or
     * unreadable list deletes nothing, and a read error keeps the lines read so far.
     */
    public static void deleteListedFiles(String path) {
        if (CommonUtils.isNotEmpty(path)) {
            File folder = new File(path);
            if (folder.exists() && folder.isDirectory()) {
                File[] files = folder.listFiles(new FileNameFilter("delete_list.txt", null));
                if (files != null && files.length > 0) {
                    File file = files[0];
                    if (file != null && file.exists()) {
                        BufferedReader reader = null;
                        List<String> deleteList = new ArrayList<>();
                        try {
                            reader = new BufferedReader(new FileReader(file));
                        } catch (FileNotFoundException e) {
                            CommonUtils.logException(LOG_TAG, e);
                        }

                        if (reader != null) {
                            String line = null;
                            while (true) {
                                try {
                                    if ((line = reader.readLine()) == null) break;
                                } catch (IOException e) {
                                    CommonUtils.logException(LOG_TAG, e);
                                    break;
                                }
                                deleteList.add(line.trim());
                            }
                            try {
                                reader.close();
                            } catch (IOException e) {
                                CommonUtils.logException(LOG_TAG, e);
                            }
                        }

                        if (deleteList.size() > 0) {
                            for (String fileName : deleteList) {
                                // Names resolve relative to the folder; an empty line resolves to
                                // the folder itself and "../x" to a path outside it, and
                                // isInsideFolder rejects both.
                                File fileToDelete = new File(path + File.separator + fileName);
                                if (isInsideFolder(folder, fileToDelete)) {
                                    CommonUtils.delete(fileToDelete);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check;
     * an IOException counts as outside, so nothing is deleted.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String basePath = folder.getCanonicalPath();
            String targetPath = file.getCanonicalPath();
            // The trailing separator stops a sibling folder that shares the prefix, for example
            // "branotia_static_images2", from being counted as inside.
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            CommonUtils.logException(LOG_TAG, e);
            return false;
        }
    }

    public static String getLogTag() {
        return LOG_TAG;
    }
}
