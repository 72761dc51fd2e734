// Stand-in for Google Drive (a sign-in bound service, not rebuilt here): every call fails.
package com.google.android.gms.drive;

import java.util.Date;

public interface Metadata {
    Date getModifiedDate();

    DriveId getDriveId();
}
