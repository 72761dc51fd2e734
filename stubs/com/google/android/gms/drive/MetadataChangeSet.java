// Stand-in for Google Drive (a sign-in bound service, not rebuilt here): every call fails.
package com.google.android.gms.drive;

public class MetadataChangeSet {
    public static class Builder {
        public Builder setTitle(String title) { return this; }

        public Builder setMimeType(String mimeType) { return this; }

        public MetadataChangeSet build() { return new MetadataChangeSet(); }
    }
}
