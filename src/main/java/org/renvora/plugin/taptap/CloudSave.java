/*
 * Bridges a Cocos2d-x game's JavaScript layer to the TapTap cloud-save SDK, built around one
 * archive named "default" per logged-in account. Each public entry point first checks for a
 * current TapTap account, parses its JSON request where it takes one, writes the payload to a
 * UTF-8 temp file and passes that path with metadata to the SDK. SDK callbacks delete the temp
 * file and report success by evaluating an azsdk.TapTap.jni... call on the GL thread, with the
 * result embedded as an escaped single-quoted JS string. Failures are logged and shown as a toast
 * on the UI thread, and no JS callback is made. init sets cacheDir; until it runs, cacheDir is
 * null and File.createTempFile falls back to the default temporary-file directory.
 */
package org.renvora.plugin.taptap;

import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.taptap.sdk.cloudsave.ArchiveData;
import com.taptap.sdk.cloudsave.ArchiveMetadata;
import com.taptap.sdk.cloudsave.TapTapCloudSave;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveCallback;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;
import com.taptap.sdk.login.TapTapLogin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;
import org.renvora.sdk.xfxsdk;

/**
 * Lazily created singleton whose only per-instance state is the temp-file directory set by init.
 */
public class CloudSave {
    private static final String TAG = "xfxsdk";
    private static CloudSave instance = null;

    private CloudSave() {
    }

    /**
     * Synchronized so that two threads calling this at the same time cannot each see null and
     * build separate instances.
     */
    public static synchronized CloudSave getInstance() {
        if (instance == null) {
            instance = new CloudSave();
        }
        return instance;
    }

    /**
     * Subdirectory of the app cache that holds upload temp files until each SDK request finishes.
     */
    private File cacheDir;

    public void init() {
        cacheDir = new File(xfxsdk.getContext().getCacheDir(), "tapcloudsave");
        if (!cacheDir.exists()) {
            // If the directory cannot be created, later File.createTempFile calls throw
            // IOException, writeTempFile returns null and every save path stops with a toast.
            cacheDir.mkdirs();
        }

        // Global status listener: the two status codes below each get a toast, and any other
        // status is only logged.
        TapTapCloudSave.registerCloudSaveCallback(new TapCloudSaveCallback() {
            @Override
            public void onResult(int status) {
                Log.v(TAG, "CloudSave status: " + status);
                switch (status) {
                    case 300001:
                        showToast("云存档需要重新登录");
                        break;
                    case 300002:
                        showToast("云存档初始化失败，需要重新初始化");
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Save archive: find "default" slot; if exists update, otherwise create.
     */
    public void saveArchive(final String jsonStr) {
        try {
            // The login check runs before parsing, so a logged-out call ends with a toast and
            // never reaches the SDK or JS.
            if (TapTapLogin.getCurrentTapAccount() == null) {
                showToast("保存存档失败: 未登录");
                return;
            }
            // summary and data are required (getString throws JSONException, caught below); extra
            // and playtime are optional, so {"summary":"Lv3","data":"x"} gives extra "" and
            // playtime 0.
            JSONObject json = new JSONObject(jsonStr);
            final String summary = json.getString("summary");
            final String extra = json.optString("extra", "");
            final int playtime = json.optInt("playtime", 0);
            final String data = json.getString("data");

            // The archive list is fetched first to decide between update and create, so the actual
            // save runs later inside the SDK callback.
            TapTapCloudSave.getArchiveList(new BaseRequestCallback() {
                @Override
                public void onArchiveListResult(@NonNull List<ArchiveData> archives) {
                    ArchiveData defaultArchive = null;
                    // The first archive named "default" in list order is chosen; any later ones
                    // with that name are ignored.
                    for (ArchiveData archive : archives) {
                        if ("default".equals(archive.getName())) {
                            defaultArchive = archive;
                            break;
                        }
                    }
                    if (defaultArchive != null) {
                        // Default archive exists, update it
                        doSaveUpdate(defaultArchive.getUuid(), summary, extra, playtime, data);
                    } else {
                        // No default archive, create one
                        doSaveCreate(summary, extra, playtime, data);
                    }
                }

                @Override
                public void onRequestError(int code, @NonNull String message) {
                    onCloudSaveError("保存存档", code, message);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "saveArchive parse error: " + e.getMessage());
            showToast("保存存档失败: " + e.getMessage());
        }
    }

    /**
     * Both the create and update branches report through jniSaveArchiveSuccess, so the JS side
     * receives the same callback either way.
     */
    private void doSaveCreate(String summary, String extra, int playtime, String data) {
        // createTempFile adds a random part after the millisecond prefix, so two saves in the same
        // millisecond still get distinct files.
        final File tempFile = writeTempFile("save_" + System.currentTimeMillis(), data);
        if (tempFile == null) {
            showToast("保存存档失败: 写入临时文件失败");
            return;
        }
        ArchiveMetadata metadata = new ArchiveMetadata.Builder()
                .setName("default")
                .setSummary(summary)
                .setExtra(extra)
                .setPlaytime(playtime)
                .build();
        // Both the success and error callbacks delete the temp file, since the SDK no longer needs
        // the path once the request has finished.
        TapTapCloudSave.createArchive(metadata, tempFile.getAbsolutePath(), null, new BaseRequestCallback() {
            @Override
            public void onArchiveCreated(@NonNull ArchiveData archiveData) {
                deleteFile(tempFile);
                String result = archiveToJson(archiveData);
                // The archive JSON contains quotes, so it is escaped before being placed inside
                // the single-quoted JS argument.
                runOnGLThread("azsdk.TapTap.jniSaveArchiveSuccess('" + escape(result) + "')");
            }

            @Override
            public void onRequestError(int code, @NonNull String message) {
                deleteFile(tempFile);
                onCloudSaveError("保存存档", code, message);
            }
        });
    }

    /**
     * The archive is replaced by uuid and its name is kept as "default", so later list lookups
     * still find it.
     */
    private void doSaveUpdate(String uuid, String summary, String extra, int playtime, String data) {
        final File tempFile = writeTempFile("save_" + System.currentTimeMillis(), data);
        if (tempFile == null) {
            showToast("保存存档失败: 写入临时文件失败");
            return;
        }
        ArchiveMetadata metadata = new ArchiveMetadata.Builder()
                .setName("default")
                .setSummary(summary)
                .setExtra(extra)
                .setPlaytime(playtime)
                .build();
        TapTapCloudSave.updateArchive(uuid, metadata, tempFile.getAbsolutePath(), null, new BaseRequestCallback() {
            @Override
            public void onArchiveUpdated(@NonNull ArchiveData archiveData) {
                deleteFile(tempFile);
                String result = archiveToJson(archiveData);
                runOnGLThread("azsdk.TapTap.jniSaveArchiveSuccess('" + escape(result) + "')");
            }

            @Override
            public void onRequestError(int code, @NonNull String message) {
                deleteFile(tempFile);
                onCloudSaveError("保存存档", code, message);
            }
        });
    }

    /**
     * Create a new archive with metadata and file data.
     * @param jsonStr JSON: {"summary":"...","extra":"...","playtime":120,"data":"..."}
     */
    public void createArchive(final String jsonStr) {
        // Unlike saveArchive, no list lookup happens here, so a second archive named "default" can
        // be created; lookups elsewhere then take whichever comes first in the list.
        try {
            if (TapTapLogin.getCurrentTapAccount() == null) {
                showToast("创建存档失败: 未登录");
                return;
            }
            JSONObject json = new JSONObject(jsonStr);
            final String summary = json.getString("summary");
            final String extra = json.optString("extra", "");
            final int playtime = json.optInt("playtime", 0);
            final String data = json.getString("data");

            // The payload is written to disk before the metadata is built; a write failure returns
            // here with a toast and no SDK call.
            final File tempFile = writeTempFile("create_" + System.currentTimeMillis(), data);
            if (tempFile == null) {
                showToast("创建存档失败: 写入临时文件失败");
                return;
            }

            ArchiveMetadata metadata = new ArchiveMetadata.Builder()
                    .setName("default")
                    .setSummary(summary)
                    .setExtra(extra)
                    .setPlaytime(playtime)
                    .build();

            TapTapCloudSave.createArchive(metadata, tempFile.getAbsolutePath(), null, new BaseRequestCallback() {
                @Override
                public void onArchiveCreated(@NonNull ArchiveData archiveData) {
                    deleteFile(tempFile);
                    String result = archiveToJson(archiveData);
                    // Reports through jniCreateArchiveSuccess, a different JS entry point from the
                    // one saveArchive uses.
                    runOnGLThread("azsdk.TapTap.jniCreateArchiveSuccess('" + escape(result) + "')");
                }

                @Override
                public void onRequestError(int code, @NonNull String message) {
                    deleteFile(tempFile);
                    onCloudSaveError("创建存档", code, message);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "createArchive parse error: " + e.getMessage());
            showToast("创建存档失败: " + e.getMessage());
        }
    }

    /**
     * Delete the default archive.
     */
    public void deleteArchive(final String jsonStr) {
        // Deleting takes two chained async requests, a list lookup and then a delete by uuid, and
        // each has its own error handler.
        if (TapTapLogin.getCurrentTapAccount() == null) {
            showToast("删除存档失败: 未登录");
            return;
        }
        TapTapCloudSave.getArchiveList(new BaseRequestCallback() {
            @Override
            public void onArchiveListResult(@NonNull List<ArchiveData> archives) {
                ArchiveData defaultArchive = null;
                for (ArchiveData archive : archives) {
                    if ("default".equals(archive.getName())) {
                        defaultArchive = archive;
                        break;
                    }
                }
                // With no "default" archive the user only gets a toast; JS receives no callback.
                if (defaultArchive == null) {
                    showToast("删除存档失败: 未找到存档");
                    return;
                }
                TapTapCloudSave.deleteArchive(defaultArchive.getUuid(), new BaseRequestCallback() {
                    @Override
                    public void onArchiveDeleted(@NonNull ArchiveData archive) {
                        String result = archiveToJson(archive);
                        // The deleted archive's metadata, as returned by the SDK, is passed back
                        // to JS.
                        runOnGLThread("azsdk.TapTap.jniDeleteArchiveSuccess('" + escape(result) + "')");
                    }

                    @Override
                    public void onRequestError(int code, @NonNull String message) {
                        onCloudSaveError("删除存档", code, message);
                    }
                });
            }

            @Override
            public void onRequestError(int code, @NonNull String message) {
                onCloudSaveError("删除存档", code, message);
            }
        });
    }

    /**
     * Get the default archive's file data.
     */
    public void getArchiveData(final String jsonStr) {
        // Download path: list lookup for "default", then a fetch by that archive's uuid and
        // fileId.
        if (TapTapLogin.getCurrentTapAccount() == null) {
            showToast("获取存档失败: 未登录");
            return;
        }
        TapTapCloudSave.getArchiveList(new BaseRequestCallback() {
            @Override
            public void onArchiveListResult(@NonNull List<ArchiveData> archives) {
                ArchiveData defaultArchive = null;
                for (ArchiveData archive : archives) {
                    Log.v(TAG,archive.getName());
                    if ("default".equals(archive.getName())) {
                        defaultArchive = archive;
                        break;
                    }
                }
                Log.v(TAG,"找到存档");
                if (defaultArchive == null) {
                    showToast("获取存档失败: 未找到存档");
                    return;
                }
                TapTapCloudSave.getArchiveData(defaultArchive.getUuid(), defaultArchive.getFileId(), new BaseRequestCallback() {
                    @Override
                    public void onArchiveDataResult(@NonNull byte[] data) {
                        Log.v(TAG,"获取存档了");
                        // The bytes are decoded as UTF-8, matching writeTempFile's encoding, so a
                        // saved data string "é" comes back to JS unchanged.
                        String content = new String(data, StandardCharsets.UTF_8);
                        // Escaping here matters because saved game data is often JSON full of
                        // quotes and may contain backslashes or newlines.
                        runOnGLThread("azsdk.TapTap.jniArchiveDataResult('" + escape(content) + "')");
                    }

                    @Override
                    public void onRequestError(int code, @NonNull String message) {
                        Log.v(TAG,message);
                        onCloudSaveError("获取存档", code, message);
                    }
                });
            }

            @Override
            public void onRequestError(int code, @NonNull String message) {
                Log.v(TAG,message);
                // The separate "list" label in the log and toast tells a failed lookup apart from
                // a failed download.
                onCloudSaveError("获取存档列表", code, message);
            }
        });
    }

    /**
     * Update an existing archive's metadata and file data.
     * @param jsonStr JSON: {"archiveUuid":"...","summary":"...","extra":"...","playtime":120,"data":"..."}
     */
    public void updateArchive(final String jsonStr) {
        // The caller must supply the target archiveUuid, for example the uuid field from an
        // earlier success callback's JSON.
        try {
            if (TapTapLogin.getCurrentTapAccount() == null) {
                showToast("更新存档失败: 未登录");
                return;
            }
            JSONObject json = new JSONObject(jsonStr);
            // A missing archiveUuid, summary or data throws JSONException, which is caught below
            // before any temp file is written.
            final String archiveUuid = json.getString("archiveUuid");
            final String summary = json.getString("summary");
            final String extra = json.optString("extra", "");
            final int playtime = json.optInt("playtime", 0);
            final String data = json.getString("data");

            final File tempFile = writeTempFile("update_" + System.currentTimeMillis(), data);
            if (tempFile == null) {
                showToast("更新存档失败: 写入临时文件失败");
                return;
            }

            ArchiveMetadata metadata = new ArchiveMetadata.Builder()
                    .setName("default")
                    .setSummary(summary)
                    .setExtra(extra)
                    .setPlaytime(playtime)
                    .build();

            // The metadata name is always set to "default", so an archive updated by uuid can
            // afterwards be found by the name lookups.
            TapTapCloudSave.updateArchive(archiveUuid, metadata, tempFile.getAbsolutePath(), null, new BaseRequestCallback() {
                @Override
                public void onArchiveUpdated(@NonNull ArchiveData archiveData) {
                    deleteFile(tempFile);
                    String result = archiveToJson(archiveData);
                    runOnGLThread("azsdk.TapTap.jniUpdateArchiveSuccess('" + escape(result) + "')");
                }

                @Override
                public void onRequestError(int code, @NonNull String message) {
                    deleteFile(tempFile);
                    onCloudSaveError("更新存档", code, message);
                }
            });
        } catch (JSONException e) {
            Log.e(TAG, "updateArchive parse error: " + e.getMessage());
            showToast("更新存档失败: " + e.getMessage());
        }
    }

    // --- Internal helpers ---

    private static abstract class BaseRequestCallback implements TapCloudSaveRequestCallback {
        /**
         * Base callback that implements every SDK callback as a no-op, so each anonymous subclass
         * overrides only the result it expects plus onRequestError, and other callbacks are
         * ignored.
         */
        @Override
        public void onRequestError(int code, @NonNull String message) {}

        @Override
        public void onArchiveListResult(@NonNull List<ArchiveData> archiveList) {}

        @Override
        public void onArchiveCoverResult(@NonNull byte[] coverBytes) {}

        @Override
        public void onArchiveCreated(@NonNull ArchiveData archiveData) {}

        @Override
        public void onArchiveUpdated(@NonNull ArchiveData archiveData) {}

        @Override
        public void onArchiveDeleted(@NonNull ArchiveData archiveData) {}

        @Override
        public void onArchiveDataResult(@NonNull byte[] archiveData) {}
    }

    /**
     * Scripts are queued onto the Cocos2d-x GL thread, where evalString runs them; the cast throws
     * ClassCastException if the context is not a Cocos2dxActivity.
     */
    private void runOnGLThread(final String js) {
        Cocos2dxActivity activity = (Cocos2dxActivity) xfxsdk.getContext();
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString(js);
            }
        });
    }

    /**
     * Toasts are posted to the UI thread so that callers on any thread, including SDK callback
     * threads, can use this method.
     */
    private void showToast(final String msg) {
        xfxsdk.getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(xfxsdk.getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The numeric code goes only to the log; the user sees the operation label and the SDK
     * message.
     */
    private void onCloudSaveError(String operation, int code, String message) {
        Log.e(TAG, operation + " error: " + code + ", " + message);
        showToast(operation + "失败: " + message);
    }

    /**
     * A null extra becomes "" so that the key is always present; org.json's put with a null value
     * removes the key instead, and "{}" is returned if serialization fails.
     */
    private String archiveToJson(ArchiveData archiveData) {
        try {
            JSONObject json = new JSONObject();
            json.put("uuid", archiveData.getUuid());
            json.put("name", archiveData.getName());
            json.put("summary", archiveData.getSummary());
            json.put("fileId", archiveData.getFileId());
            json.put("playtime", archiveData.getPlaytime());
            json.put("extra", archiveData.getExtra() != null ? archiveData.getExtra() : "");
            return json.toString();
        } catch (JSONException e) {
            Log.e(TAG, "archiveToJson error: " + e.getMessage());
            return "{}";
        }
    }

    /** Write string data as UTF-8 to a temp file in the cache directory. */
    private File writeTempFile(String prefix, String content) {
        File file = null;
        try {
            // The file name is the prefix plus random characters plus ".json", created under
            // cacheDir; every prefix used here meets createTempFile's three-character minimum.
            file = File.createTempFile(prefix, ".json", cacheDir);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(content.getBytes(StandardCharsets.UTF_8));
            }
            return file;
        } catch (IOException e) {
            Log.e(TAG, "writeTempFile error: " + e.getMessage());
            // A partly written file is removed from the cache.
            deleteFile(file);
            // A null return tells each caller to abort with a toast before it builds metadata or
            // calls the SDK.
            return null;
        }
    }

    /** Delete a temp file if it exists. */
    private void deleteFile(File file) {
        if (file != null && file.exists()) {
            // The result of delete is ignored, so a file that cannot be removed stays in the cache
            // directory.
            file.delete();
        }
    }

    /** Escape a string for embedding in a single-quoted JS string literal. */
    private String escape(String s) {
        // Null becomes an empty string, so the generated call gets '' rather than the text null.
        if (s == null) return "";
        // Backslashes are doubled first so that the backslashes added for quotes and newlines are
        // not doubled again: a'b becomes a\'b, and a\b becomes a\\b.
        return s.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
