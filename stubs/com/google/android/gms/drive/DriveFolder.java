// Stand-in for Google Drive (a sign-in bound service, not rebuilt here): every call fails.
package com.google.android.gms.drive;

public interface DriveFolder extends DriveResource {
}
