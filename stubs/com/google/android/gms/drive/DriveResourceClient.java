// Stand-in for Google Drive (a sign-in bound service, not rebuilt here): every call fails.
package com.google.android.gms.drive;

import com.google.android.gms.drive.query.Query;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveResourceClient {
    /**
     * Each task fails at once, where the real client would call Drive.
     */
    private static <T> Task<T> unavailable() {
        return Tasks.forException(new IllegalStateException("Google Drive is not available"));
    }

    public Task<MetadataBuffer> query(Query query) { return unavailable(); }

    public Task<DriveContents> openFile(DriveFile file, int mode) { return unavailable(); }

    public Task<Void> delete(DriveResource resource) { return unavailable(); }

    public Task<DriveFolder> getAppFolder() { return unavailable(); }

    public Task<DriveContents> createContents() { return unavailable(); }

    public Task<DriveFile> createFile(DriveFolder folder, MetadataChangeSet changes, DriveContents contents) { return unavailable(); }
}
