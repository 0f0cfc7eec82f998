/*
 * Stand-in for the TapTap cloud-save SDK (a game's server, not served by any registry). It keeps
 * each signed-in account's archives and their files in memory, archives in the order they were
 * created, and answers each request at once on the caller's thread.
 */
package com.taptap.sdk.cloudsave;

import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;
import com.taptap.sdk.login.TapTapLogin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each request finds the current account's list through archives(). indexOf and readFile send the
 * error to the callback themselves, so a request just returns when they give -1 or null. This stub
 * ignores the cover path passed to createArchive and updateArchive and stores no cover, whereas
 * the SDK takes that path as the archive's cover.
 */
public class TapTapCloudSave {
    private static final int STATUS_READY = 200000;
    private static final int STATUS_NEED_LOGIN = 300001;
    private static final int ERROR_BAD_FILE = 400;
    private static final int ERROR_NOT_FOUND = 404;

    private static final Map<String, List<ArchiveData>> archivesByAccount = new HashMap<>();
    private static final Map<String, byte[]> filesById = new HashMap<>();

    public static void registerCloudSaveCallback(TapCloudSaveCallback callback) {
        callback.onResult(TapTapLogin.getCurrentTapAccount() == null ? STATUS_NEED_LOGIN : STATUS_READY);
    }

    public static void getArchiveList(TapCloudSaveRequestCallback callback) {
        callback.onArchiveListResult(new ArrayList<>(archives()));
    }

    public static void createArchive(ArchiveMetadata metadata, String archiveFilePath, String archiveCoverPath,
                                     TapCloudSaveRequestCallback callback) {
        byte[] bytes = readFile(archiveFilePath, callback);
        if (bytes == null) {
            return;
        }
        ArchiveData archive = new ArchiveData(UUID.randomUUID().toString(), UUID.randomUUID().toString(), metadata);
        archives().add(archive);
        filesById.put(archive.getFileId(), bytes);
        callback.onArchiveCreated(archive);
    }

    public static void updateArchive(String archiveUuid, ArchiveMetadata metadata, String archiveFilePath,
                                     String archiveCoverPath, TapCloudSaveRequestCallback callback) {
        int index = indexOf(archiveUuid, callback);
        byte[] bytes = index < 0 ? null : readFile(archiveFilePath, callback);
        if (bytes == null) {
            return;
        }
        ArchiveData archive = new ArchiveData(archiveUuid, archives().get(index).getFileId(), metadata);
        archives().set(index, archive);
        filesById.put(archive.getFileId(), bytes);
        callback.onArchiveUpdated(archive);
    }

    public static void deleteArchive(String archiveUuid, TapCloudSaveRequestCallback callback) {
        int index = indexOf(archiveUuid, callback);
        if (index < 0) {
            return;
        }
        ArchiveData archive = archives().remove(index);
        filesById.remove(archive.getFileId());
        callback.onArchiveDeleted(archive);
    }

    public static void getArchiveData(String archiveUuid, String archiveFileId, TapCloudSaveRequestCallback callback) {
        int index = indexOf(archiveUuid, callback);
        if (index < 0) {
            return;
        }
        if (!archives().get(index).getFileId().equals(archiveFileId)) {
            callback.onRequestError(ERROR_NOT_FOUND, "archive file not found: " + archiveFileId);
            return;
        }
        callback.onArchiveDataResult(filesById.get(archiveFileId));
    }

    private static List<ArchiveData> archives() {
        return archivesByAccount.computeIfAbsent(TapTapLogin.getCurrentTapAccount(), account -> new ArrayList<>());
    }

    /** The archive's place in the list, or -1 after answering the callback with an error. */
    private static int indexOf(String archiveUuid, TapCloudSaveRequestCallback callback) {
        List<ArchiveData> archives = archives();
        for (int i = 0; i < archives.size(); i++) {
            if (archives.get(i).getUuid().equals(archiveUuid)) {
                return i;
            }
        }
        callback.onRequestError(ERROR_NOT_FOUND, "archive not found: " + archiveUuid);
        return -1;
    }

    /** The file's bytes, or null after answering the callback with an error. */
    private static byte[] readFile(String path, TapCloudSaveRequestCallback callback) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            callback.onRequestError(ERROR_BAD_FILE, "cannot read archive file: " + path);
            return null;
        }
    }
}
