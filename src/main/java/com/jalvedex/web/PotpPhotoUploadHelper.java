/*
 * Keeps one upload listener per integer key in a shared static map and passes each upload result
 * to the listener of the given key. The map is only touched under the class lock, but listeners
 * are called after that lock is released. onImageUploaded and onImageUploadFailed use DEFAULT_KEY,
 * while the fire methods take the key from the caller.
 */
package com.jalvedex.web;

import com.jalvedex.utils.LogUtils;

import java.util.HashMap;

/**
 * Routes photo upload results to listeners. Uploads named "hashCode-uploadId" go to the listener
 * registered under that hashCode; plain upload ids are the default kind, under DEFAULT_KEY.
 */
public final class PotpPhotoUploadHelper {
	public interface Listener {
		void onImageUploaded(int uploadId, int pid);

		void onImageUploadFailed(int uploadId);
	}

	public static final int DEFAULT_KEY = 0;
	private static final HashMap<Integer, Listener> listeners = new HashMap<Integer, Listener>();

	private PotpPhotoUploadHelper() {
	}

	public static synchronized void register(int hashCode, Listener listener) {
		// Registering under an existing key replaces its listener.
		listeners.put(hashCode, listener);
	}

	public static void onImageUploaded(int uploadId, int pid) {
		fireImageUploaded(DEFAULT_KEY, uploadId, pid);
	}

	public static void onImageUploadFailed(int uploadId) {
		fireImageUploadFailed(DEFAULT_KEY, uploadId);
	}

	public static void fireImageUploaded(int hashCode, int uploadId, int pid) {
		Listener l = get(hashCode);
		// A result for a key with no listener, including any result after clear, is only logged.
		if (l != null)
			l.onImageUploaded(uploadId, pid);
		else
			LogUtils.w("No upload listener %d for upload %d", hashCode, uploadId);
	}

	public static void fireImageUploadFailed(int hashCode, int uploadId) {
		Listener l = get(hashCode);
		if (l != null)
			l.onImageUploadFailed(uploadId);
		else
			LogUtils.w("No upload listener %d for failed upload %d", hashCode, uploadId);
	}

	private static synchronized Listener get(int hashCode) {
		return listeners.get(hashCode);
	}

	public static synchronized void clear() {
		listeners.clear();
	}
}
