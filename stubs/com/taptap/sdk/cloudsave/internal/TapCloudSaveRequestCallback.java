/*
 * Stand-in for the TapTap cloud-save SDK's request callback (see TapTapCloudSave): each request
 * answers through its own result method or through onRequestError.
 */
package com.taptap.sdk.cloudsave.internal;

import com.taptap.sdk.cloudsave.ArchiveData;

import java.util.List;

public interface TapCloudSaveRequestCallback {
    void onRequestError(int code, String message);

    void onArchiveListResult(List<ArchiveData> archiveList);

    void onArchiveCoverResult(byte[] coverBytes);

    void onArchiveCreated(ArchiveData archiveData);

    void onArchiveUpdated(ArchiveData archiveData);

    void onArchiveDeleted(ArchiveData archiveData);

    void onArchiveDataResult(byte[] archiveData);
}
