/*
 * Stand-in for the TapTap cloud-save SDK's archive record (see TapTapCloudSave): the metadata of
 * one stored archive with its uuid and the id of its file.
 */
package com.taptap.sdk.cloudsave;

public class ArchiveData {
    private final String uuid;
    private final String fileId;
    private final ArchiveMetadata metadata;

    ArchiveData(String uuid, String fileId, ArchiveMetadata metadata) {
        this.uuid = uuid;
        this.fileId = fileId;
        this.metadata = metadata;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return metadata.name;
    }

    public String getSummary() {
        return metadata.summary;
    }

    public String getFileId() {
        return fileId;
    }

    public int getPlaytime() {
        return metadata.playtime;
    }

    public String getExtra() {
        return metadata.extra;
    }
}
