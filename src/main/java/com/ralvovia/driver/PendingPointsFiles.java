/*
 * Holds the two offline queue paths in the no-backup directory, together with the one lock that
 * every deletion of them, including the plugin's own, holds.
 */
package com.ralvovia.driver;

import java.io.File;

/**
 * Chemins de la file hors-ligne et verrou commun à tous leurs accès.
 */
public final class PendingPointsFiles {
    public static final Object fileLock = new Object();

    public final File pendingPointsFile;
    public final File pendingTmpFile;

    public PendingPointsFiles(TripLocationService service) {
        final File dir = service.getApplicationContext().getNoBackupFilesDir();
        pendingPointsFile = new File(dir, "pending_points.jsonl");
        pendingTmpFile = new File(dir, "pending_points.jsonl.tmp");
    }

    public final void deleteFiles() {
        // Both files are deleted under fileLock.
        synchronized (fileLock) {
            pendingPointsFile.delete();
            pendingTmpFile.delete();
        }
    }
}
