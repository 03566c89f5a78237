/*
 * Tracks the application's activities through lifecycle callbacks that register installs lazily,
 * the first time getActiveActivity or startActivity runs with an application available. The most
 * recently resumed activity is held weakly as the active one. Creating a WebActivity or
 * SocialRegistrationActivity calls Papaya.papaya.start(), and destroying the last such screen
 * starts the disconnect task. Overlay dialogs are built and removed on the handler thread and
 * keyed by id, while onDialogShown and onDialogHidden maintain the list of dialogs currently up.
 * openPRIALink and openHome build a WebActivity intent and pass it to startActivity.
 */
package com.jalvedex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.jalvedex.social.SocialRegistrationActivity;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.OverlayCustomDialog;
import com.jalvedex.web.WebActivity;
import com.jalvedex.web.WebConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Follows the application's activities (the game's too), keeps the SDK's own screens, which hold the
 * socket channel open, and the overlay dialogs shown over the active activity.
 */
public final class PPYActivityManager {
	/**
	 * Comparing against this keeps register from installing a second Callbacks for the same
	 * application.
	 */
	private static Application registeredApp;
	/**
	 * Volatile so that readers on other threads see the latest reference. Weak so that a destroyed
	 * activity is not held in memory.
	 */
	private static volatile WeakReference<Activity> active;
	private static final List<Activity> sdkActivities = new ArrayList<Activity>();
	/**
	 * synchronizedList makes each add, remove and contains atomic on its own.
	 */
	private static final List<OverlayCustomDialog> dialogs = Collections.synchronizedList(new ArrayList<OverlayCustomDialog>());
	/**
	 * Holds at most one dialog per id. An entry stays until removeOverlayDialog runs, even if its
	 * dialog was hidden some other way.
	 */
	private static final HashMap<Integer, OverlayCustomDialog> idDialogs = new HashMap<Integer, OverlayCustomDialog>();

	private PPYActivityManager() {
	}

	/** Registers the lifecycle callbacks once per application, as soon as one is known. */
	private static synchronized void register() {
		Application app = Papaya.getApplicationContext();
		// A null application registers nothing, and a later call tries again.
		if (app != null && app != registeredApp) {
			registeredApp = app;
			active = null; // an activity of an earlier application is not ours
			app.registerActivityLifecycleCallbacks(new Callbacks());
		}
	}

	private static boolean isSdkActivity(Activity a) {
		return a instanceof WebActivity || a instanceof SocialRegistrationActivity;
	}

	private static class Callbacks implements Application.ActivityLifecycleCallbacks {
		public void onActivityCreated(Activity a, Bundle b) {
			// Each SDK screen created calls start, including a second screen while the first is
			// still alive.
			if (isSdkActivity(a)) {
				sdkActivities.add(a);
				Papaya.papaya.start();
			}
		}

		public void onActivityResumed(Activity a) {
			active = new WeakReference<Activity>(a);
		}

		public void onActivityDestroyed(Activity a) {
			WeakReference<Activity> r = active;
			// Clears active only if it still points at this activity, so a later-resumed one is
			// kept. Example: A resumed, then B resumed, then A destroyed leaves B active.
			if (r != null && r.get() == a)
				active = null;
			// remove returns false for non-SDK activities. So only the destruction of the last
			// tracked SDK screen starts the disconnect task.
			if (sdkActivities.remove(a) && sdkActivities.isEmpty())
				Papaya.papaya.startDisconnectTask();
		}

		public void onActivityStarted(Activity a) {
		}

		public void onActivityPaused(Activity a) {
		}

		public void onActivityStopped(Activity a) {
		}

		public void onActivitySaveInstanceState(Activity a, Bundle b) {
		}
	}

	/** The last resumed activity that is not finishing, or null. */
	public static Activity getActiveActivity() {
		register();
		WeakReference<Activity> r = active;
		Activity a = r == null ? null : r.get();
		// An activity that is finishing is reported as null, even though it stays referenced until
		// destroyed.
		return a != null && !a.isFinishing() ? a : null;
	}

	public static void onDialogShown(OverlayCustomDialog dialog) {
		// Showing the same dialog twice leaves a single entry.
		if (!dialogs.contains(dialog))
			dialogs.add(dialog);
	}

	public static void onDialogHidden(OverlayCustomDialog dialog) {
		dialogs.remove(dialog);
	}

	/** 4 = connecting, 6 = connection lost (its retry resumes the socket thread). */
	public static void showOverlayDialog(final int id) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				OverlayCustomDialog d = idDialogs.get(id);
				// A duplicate is skipped only while the earlier dialog for this id is still in the
				// shown list. Otherwise a fresh dialog replaces it in idDialogs.
				if (d != null && dialogs.contains(d))
					return;
				d = new OverlayCustomDialog(Papaya.getApplicationContext());
				if (id == 4) {
					d.setMessage(Papaya.getString("base_entry_wait"));
					d.showLoading();
				} else if (id == 6) {
					d.setMessage("Connection lost");
					d.setButton(DialogInterface.BUTTON_POSITIVE, "Retry", new OverlayCustomDialog.OnClickListener() {
						public void onClick(OverlayCustomDialog dialog, int which) {
							removeOverlayDialog(6);
							Papaya.papaya.setPaused(false);
						}
					});
				} else {
					// Unknown ids return here, before anything is stored or shown.
					return;
				}
				idDialogs.put(id, d);
				d.show();
			}
		});
	}

	public static void removeOverlayDialog(final int id) {
		ViewUtils.runInHandlerThread(new Runnable() {
			public void run() {
				// Removing the map entry first means a later showOverlayDialog for the same id
				// builds a new dialog.
				OverlayCustomDialog d = idDialogs.remove(id);
				if (d != null)
					d.hide();
			}
		});
	}

	public static void hideAllOverlayDialogs() {
		// Iterates a copy, so the list can change while each dialog is hidden.
		for (OverlayCustomDialog d : new ArrayList<OverlayCustomDialog>(dialogs))
			d.hide();
	}

	public static void showInfo(String info) {
		ViewUtils.showToast(info, Toast.LENGTH_LONG);
	}

	public static void finishAllActivities() {
		// Iterates a copy because onActivityDestroyed removes entries from sdkActivities.
		for (Activity a : new ArrayList<Activity>(sdkActivities))
			a.finish();
	}

	public static void clear() {
		// Forgets the tracked screens and dialogs without finishing or hiding them. Registration
		// and the active reference stay in place.
		sdkActivities.clear();
		dialogs.clear();
		idDialogs.clear();
	}

	public static void openPRIALink(Context ctx, String uri) {
		openPRIALink(ctx, uri, null);
	}

	public static void openPRIALink(Context ctx, String uri, String tab) {
		openPRIALink(ctx, uri, tab, true, null);
	}

	/** Opens the SDK's web screen; a null ctx means the application context. */
	public static void openPRIALink(Context ctx, String uri, String tab, boolean online, String hintedTitle) {
		// The intent is built from the application context, so a null ctx still works. Null extras
		// are put as they are.
		Intent intent = new Intent(Papaya.getApplicationContext(), WebActivity.class);
		intent.putExtra(WebConstants.Extras.ACTIVE_TAB, tab);
		intent.putExtra(WebConstants.Extras.ACTIVE_TAB_URL, uri);
		intent.putExtra(WebConstants.Extras.HINTED_TITLE, hintedTitle);
		intent.putExtra("online", online);
		startActivity(ctx, intent);
	}

	public static void openHome(Activity activity, int userID) {
		// Example: userID 42 opens static_home?uid=42 on the home tab, online, with no hinted
		// title.
		openPRIALink(activity, "static_home?uid=" + userID, "home");
	}

	public static void startActivity(Context ctx, Intent intent) {
		register();
		if (ctx == null)
			ctx = Papaya.getApplicationContext();
		// A context that is not an Activity, such as the application, needs FLAG_ACTIVITY_NEW_TASK
		// to start an activity.
		if (!(ctx instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
}
