/*
 * Checks lookup of resources by name once the SDK is initialized. A missing string gives an empty
 * string, every missing drawable gives one shared sentinel that differs from a real drawable, and
 * bitmaps are reused between lookups.
 */
package com.jalvedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.BitmapDrawable;

import com.jalvedex.social.internal.SocialInternal;

import org.junit.Test;

/** Resources by name after the SDK has started, sentinels on a miss. */
public class ResourcesTest extends SdkTestBase {
	@Test
	public void findsResourcesByNameAndGivesSentinelsOnMiss() {
		SocialInternal.getInstance().initialize(host, config("test-key", 3));
		assertEquals("Close", Papaya.getString("close"));
		assertEquals("", Papaya.getString("no_such_string"));
		assertNotSame(Papaya.getDrawable("no_such_drawable"), Papaya.getDrawable("papaya"));
		assertSame(Papaya.getDrawable("no_such_drawable"), Papaya.getDrawable("other_missing"));
		BitmapDrawable icon = Papaya.getBitmapDrawable("papaya");
		assertEquals(32, icon.getBitmap().getWidth());
		assertSame(icon.getBitmap(), Papaya.getBitmapDrawable("papaya").getBitmap());
		// A missing bitmap still returns a drawable, backed by a bitmap one pixel wide.
		assertEquals(1, Papaya.getBitmapDrawable("no_such_bitmap").getBitmap().getWidth());
	}
}
