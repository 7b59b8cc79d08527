/*
 * Tells whether a workspace is in use by trying an exclusive lock on its .metadata/.lock file,
 * keeping at most one held lock in static state. Probing a different path releases the previous
 * lock first, and any exception reports "not locked".
 */
package com.belmemex.installer.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class LockManager {
	private static String path = null;
	private static FileLock lock = null;
	
	public synchronized static boolean isLocked(String apath) {
		try {
			if (apath == null) {
				return false;
			}
			
			if (apath.equals(path)) {
				return lock == null;
			} else {
				if (lock != null) {
					lock.release();
					lock.channel().close();
					lock = null;
					path = null;
				}
				File lockFile = new File(apath + File.separator
						+ ".metadata" + File.separator + ".lock");
				RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
				FileChannel channel = raf.getChannel();
				lock = channel.tryLock();
				if (lock == null) {
					//file is locked
					channel.close();
					path = null;
					return true;
				}
				path = apath;
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
}
