/*
 * Wraps either an app asset path or a filesystem File behind one set of operations: opening input,
 * length, writing, deleting, moving, copying, listing and feeding a MediaPlayer. The asset flag,
 * fixed by the constructor used, chooses which field every method reads. Writing, deleting, mkdir
 * and moving return false for assets. fromPriaContentUrl maps a content URL either to a bundled
 * asset or to a file under the web cache directory.
 */
package com.jalvedex.utils;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.jalvedex.CacheManager;
import com.jalvedex.Papaya;
import com.jalvedex.web.WebConstants;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * CacheFileDescriptor can represent a real File or an Asset and unifies the
 * interfaces
 * 
 */
public class CacheFileDescriptor {
	/**
	 * When true only assetName is set; when false only file is set.
	 */
	private boolean asset;
	private String assetName;
	private File file;

	@NonNull
	public static CacheFileDescriptor fromPriaContentUrl(@NonNull String url) {
		// A bundle-prefixed URL becomes an asset path with the prefix stripped; any other URL has
		// the cache prefix's length cut off and is resolved under the web cache directory.
		if(url.startsWith(WebConstants.CONTENT_WEB_BUNDLE_PREFIX)) {
			return new CacheFileDescriptor(url.substring(WebConstants.CONTENT_WEB_BUNDLE_PREFIX.length()));
		} else {
			return new CacheFileDescriptor(new File(CacheManager.getWebCache().getCacheDir(),
					url.substring(WebConstants.CONTENT_WEB_CACHE_PREFIX.length())));
		}
	}

	public CacheFileDescriptor(String path) {
		assetName = path;
		asset = true;
	}

	public CacheFileDescriptor(File f) {
		file = f;
		asset = false;
	}

	public CacheFileDescriptor(File parent, String name) {
		file = new File(parent, name);
		asset = false;
	}

	@CheckForNull
	private InputStream openAssetInput() {
		InputStream input = null;
		if (asset && assetName != null) {
			try {
				input = Papaya.getApplicationContext().getAssets().open(assetName);
			} catch (IOException e) {
				LogUtils.w(e, "Failed to openAssetInput %s", assetName);
			}
		} else {
			LogUtils.w("not an asset fd");
		}
		return input;
	}

	@CheckForNull
	private InputStream openFileInput() {
		if (!asset && file != null) {
			try {
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				LogUtils.w(e, "failed to open input");
			}
		} else {
			LogUtils.w("not a valid file fd");
		}
		return null;
	}

	@CheckForNull
	public InputStream openInput() {
		return asset ? openAssetInput() : openFileInput();
	}

	/**
	 * Returns -1 for a non-asset or when the asset cannot be opened as a descriptor; the
	 * descriptor is always closed in the finally block.
	 */
	public int assetLength() {
		if (asset && assetName != null) {
			AssetFileDescriptor afd = null;
			try {
				afd = Papaya.getApplicationContext().getAssets().openFd(assetName);
				return (int) afd.getLength();
			} catch (Exception e) {
				LogUtils.e(e, "Failed to get assetLength %s", assetName);
			} finally {
				if (afd != null) {
					try {
						afd.close();
					} catch (IOException e) {
						LogUtils.w(e, "Failed to close fd");
					}
				}
			}
		}
		return -1;
	}

	public int length() {
		// A missing file gives -1; the long length is cast to int.
		return asset ? assetLength() : (file.exists() ? (int) file.length() : -1);
	}

	public boolean writeData(byte[] data) {
		// we do not write to asset, and with no data nothing is created or written
		boolean success = false;
		if (!asset && data != null) {
			// create the file first if it does not exist
			if (!file.exists()) {
				try {
					// If createNewFile reports the file was not created, nothing is written and
					// false is returned.
					if (!file.createNewFile()) {
						return false;
					}
				} catch (IOException e) {
					LogUtils.e("create new file %s failed", file.getAbsolutePath());
					return false;
				}
			}
			success = IOUtils.writeBytesToFile(file, data);
		}
		return success;
	}

	public boolean remove() {
		// Always false for assets; delete runs only for files.
		return !asset && file.delete();
	}

	/**
	 * move file, asset <-> file not supported
	 * 
	 * @param src
	 * @param target
	 */
	public static boolean move(CacheFileDescriptor src, CacheFileDescriptor target) {
		// Fails without renaming if either side is an asset or the target already exists.
		return !src.asset && !target.asset && !target.file.exists() && src.file
				.renameTo(target.file);
	}

	/**
	 * copy file, the source could be asset, the target dest must not be in
	 * assets
	 * 
	 * @param src
	 * @param target
	 */
	public static boolean copy(CacheFileDescriptor src, CacheFileDescriptor target) {
		// Reads the whole source into memory and writes it to the target; an asset target is
		// refused before reading.
		return !target.asset && target.writeData(IOUtils.dataFromStream(src.openInput()));
	}

	/**
	 * Any mkdirs value above zero also creates missing parents; an existing path gives false.
	 */
	public boolean mkdir(int mkdirs) {
		if (asset) {
			return false;
		} else {
			if (file.exists()) {
				return false;
			} else {
				if (mkdirs > 0) {
					return file.mkdirs();
				} else {
					return file.mkdir();
				}
			}
		}
	}

	/**
	 * Plain files give an empty list; a child asset path joins with "/" except at the root, so
	 * "web" and "a.png" give "web/a.png".
	 */
	public Vector subFiles() {
		Vector ret = new Vector();
		if (!asset) {
			String subs[] = file.list();
			if (subs != null) {
				for (int i = 0; i < subs.length; i++) {
					ret.add(new CacheFileDescriptor(file, subs[i]));
				}
			}
		} else {
			try {
				String subs[] = Papaya.getApplicationContext().getAssets().list(assetName);
				if (subs != null) {
					for (int i = 0; i < subs.length; i++) {
						ret.add(new CacheFileDescriptor(assetName.length() == 0 ? subs[i]
								: assetName + "/" + subs[i]));
					}
				}
			} catch (IOException e) {
			}
		}
		return ret;
	}

	/**
	 * set media data source to a MediaPlayer
	 */
	public boolean setMediaDataSource(MediaPlayer player) {
		boolean success = true;
		if (!asset) {
			InputStream input = openInput();
			if (input != null) {
				try {
					// The cast holds because openInput returns a FileInputStream for non-asset
					// descriptors.
					player.setDataSource(((FileInputStream) input).getFD());

				} catch (IllegalArgumentException e) {
					LogUtils.e("failed to set media player data source");
					success = false;
				} catch (IllegalStateException e) {
					LogUtils.e("failed to set media player data source");
					success = false;
				} catch (Exception e) {
					LogUtils.e("failed to set media player data source");
					success = false;
				} finally {
					// The player keeps its own copy of the descriptor, so the stream is closed here.
					try {
						input.close();
					} catch (IOException e) {
						LogUtils.w(e, "Failed to close input");
					}
				}
			} else {
				success = false;
			}
		} else {
			AssetFileDescriptor afd = null;
			try {
				afd = Papaya.getApplicationContext().getAssets().openFd(assetName);
				// Assets need the offset and length because an asset descriptor can cover a slice
				// of a larger file.
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} catch (Exception e) {
				LogUtils.e(e, "Failed to get asset filedescriptor %s", assetName);
				success = false;
			} finally {
				if (afd != null) {
					try {
						afd.close();
					} catch (IOException e) {
						LogUtils.w(e, "Failed to close fd");
					}
				}
			}
		}
		return success;
	}
}
