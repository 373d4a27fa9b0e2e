// Stand-in for firebase-storage's StorageMetadata: the metadata sent with an upload; none of it is kept.
package com.google.firebase.storage;

public class StorageMetadata {
    private StorageMetadata() {
    }

    public static class Builder {
        public Builder() {
        }

        public Builder setContentType(String contentType) {
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata();
        }
    }
}
