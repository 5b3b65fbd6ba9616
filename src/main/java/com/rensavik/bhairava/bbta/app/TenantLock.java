package com.rensavik.bhairava.bbta.app;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Keeps one tenant from being run twice at once.
 *
 * <p>Two installations may share a laptop, each running a different tenant.
 * Two installations running the <em>same</em> tenant would act on its devices
 * at the same time, so the lock is taken on the tenant's number, in a file
 * per tenant in the given folder.
 *
 * <p>The lock belongs to the process that took it and is released with it, so
 * it cannot be left behind by a crash.
 */
public final class TenantLock {

    private final File dir;
    private RandomAccessFile file;
    private FileChannel channel;
    private FileLock lock;
    private long held;

    public TenantLock(File dir) { this.dir = dir; }

    /** The tenant this instance holds, or zero. */
    public synchronized long held() { return held; }

    /**
     * Take this tenant's lock, releasing the one held before.
     *
     * @param tenant the tenant; anything at or below one is not locked
     * @return false when another holder already has this tenant's lock
     */
    public synchronized boolean acquire(long tenant) {
        // A tenant at or below one never touches a file, and neither does asking again for the
        // tenant already held.
        if (tenant <= 1 || dir == null || held == tenant) return true;
        RandomAccessFile f = null;
        FileChannel c = null;
        FileLock l = null;
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                // No folder to lock in; say nothing rather than refuse to run.
                return true;
            }
            // Only the lock on the file matters. The file itself stays in the folder after
            // release.
            f = new RandomAccessFile(new File(dir, "tenant-" + tenant + ".lock"), "rw");
            c = f.getChannel();
            // Also fails with OverlappingFileLockException when this same process already locks
            // that file through another channel.
            l = c.tryLock();
        } catch (IOException | OverlappingFileLockException e) {
            l = null;
        }
        if (l == null) {
            try {
                if (c != null) c.close();
                if (f != null) f.close();
            } catch (IOException ignored) { }
            return false;
        }
        // The old lock is dropped only once the new one is held. A refused switch therefore keeps
        // the tenant already held.
        release(); // the other lock first, then this one
        this.file = f;
        this.channel = c;
        this.lock = l;
        this.held = tenant;
        return true;
    }

    public synchronized void release() {
        try { if (lock != null) lock.release(); } catch (IOException ignored) { }
        lock = null;
        // Zero here means held() reports that nothing is held.
        held = 0;
        close();
    }

    private void close() {
        try {
            if (channel != null) channel.close();
            if (file != null) file.close();
        } catch (IOException ignored) { }
        channel = null;
        file = null;
    }
}
