/*
 * Stand-in for the TapTap cloud-save SDK's status listener (see TapTapCloudSave).
 */
package com.taptap.sdk.cloudsave.internal;

public interface TapCloudSaveCallback {
    void onResult(int status);
}
