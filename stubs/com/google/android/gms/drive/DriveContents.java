// Stand-in for Google Drive (a sign-in bound service, not rebuilt here): every call fails.
package com.google.android.gms.drive;

import java.io.InputStream;
import java.io.OutputStream;

public interface DriveContents {
    InputStream getInputStream();

    OutputStream getOutputStream();
}
