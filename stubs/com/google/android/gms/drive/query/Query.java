// Stand-in for Google Drive (a sign-in bound service, not rebuilt here): every call fails.
package com.google.android.gms.drive.query;

public class Query {
    public static class Builder {
        public Builder addFilter(Filter filter) { return this; }

        public Query build() { return new Query(); }
    }
}
