/*
 * Exercises cache file descriptors for web-cache content URLs and for an Android asset URL in one
 * pass. It covers making a directory, writing and reading back, copy and move with their refusals,
 * and listing. It also checks that the asset side refuses writes, and that setting a media data
 * source many times leaves no file descriptors open.
 */
package com.jalvedex.utils;

import static org.junit.Assert.*;

import android.media.MediaPlayer;

import com.jalvedex.*;
import com.jalvedex.social.internal.SocialInternal;
import com.jalvedex.web.WebConstants;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

/** Cache files and assets. */
public class CacheFileDescriptorTest extends SdkTestBase {
	@Test
	public void writeReadCopyMoveListAndRefusals() {
		SocialInternal.getInstance().initialize(host, config("test-key", 3));
		// Each name is relative to the web cache, so "d/a" is the file a inside directory d.
		CacheFileDescriptor dir = fd("d"), a = fd("d/a"), b = fd("d/b"), c = fd("d/c");
		CacheFileDescriptor asset = CacheFileDescriptor.fromPriaContentUrl("file:///android_asset/x");
		byte[] data = {1, 2, 3};
		assertTrue(dir.mkdir(0));
		// The directory now exists, so a second mkdir reports false instead of succeeding again.
		assertFalse(dir.mkdir(0));
		assertTrue(a.writeData(data));
		assertArrayEquals(data, IOUtils.dataFromStream(a.openInput()));
		assertTrue(CacheFileDescriptor.copy(a, b));
		// The copy just created b, and move refuses an existing target. Only the move to the free
		// name c goes through, which leaves a missing.
		assertFalse(CacheFileDescriptor.move(a, b));
		assertTrue(CacheFileDescriptor.move(a, c));
		// A missing file reports length -1, not 0.
		assertEquals(-1, a.length());
		assertEquals(3, c.length());
		// After the move, d holds exactly b and c.
		assertEquals(2, dir.subFiles().size());
		assertFalse(CacheFileDescriptor.copy(a, b)); // a is gone: b stays as it was
		assertEquals(3, b.length());
		// A copy whose source is missing must not leave an empty target behind, as the next line
		// checks.
		assertFalse(CacheFileDescriptor.copy(a, fd("d/e")));
		assertEquals(-1, fd("d/e").length());
		// The asset URL accepts no copy, move or write, so these three calls are all expected to
		// fail.
		assertFalse(CacheFileDescriptor.copy(c, asset));
		assertFalse(CacheFileDescriptor.move(c, asset));
		assertFalse(asset.writeData(data));
		Vector images = CacheFileDescriptor.fromPriaContentUrl("file:///android_asset/images").subFiles();
		assertFalse(images.isEmpty()); // the platform's own assets: each child opens under its folder
		for (Object image : images)
			assertNotNull(IOUtils.dataFromStream(((CacheFileDescriptor) image).openInput()));
		// On Linux, /proc/self/fd lists the descriptors this process has open. With 100 calls and
		// a margin of 50, one leaked descriptor per call would fail the check.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 100; i++)
			c.setMediaDataSource(new MediaPlayer());
		assertTrue(new File("/proc/self/fd").list().length < open + 50); // no descriptor left open
	}

	private static CacheFileDescriptor fd(String name) {
		return CacheManager.getWebCache().fdFromContentUrl(WebConstants.CONTENT_WEB_CACHE_PREFIX + name);
	}
}
