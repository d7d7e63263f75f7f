/* Stand-in for ML Kit's document scanner options, which no registry here serves. */
package com.google.mlkit.vision.documentscanner;

/**
 * Unlike ML Kit, only the page limit is kept; other builder settings are ignored.
 */
public class GmsDocumentScannerOptions {
    public static final int RESULT_FORMAT_JPEG = 101;
    public static final int SCANNER_MODE_FULL = 1;

    final int pageLimit;

    GmsDocumentScannerOptions(int pageLimit) { this.pageLimit = pageLimit; }

    public static class Builder {
        private int pageLimit = 1;

        public Builder setGalleryImportAllowed(boolean allowed) { return this; }

        public Builder setPageLimit(int limit) { pageLimit = limit; return this; }

        public Builder setResultFormats(int... formats) { return this; }

        public Builder setScannerMode(int mode) { return this; }

        public GmsDocumentScannerOptions build() { return new GmsDocumentScannerOptions(pageLimit); }
    }
}
