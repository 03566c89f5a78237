package com.jalvedex.base;

import android.content.Context;

import com.jalvedex.social.internal.SocialInternal;
import com.jalvedex.utils.LogUtils;

/**
 * Resolves resource names to ids through the host's R class (PPYSocial.Config.getRClass()); without
 * one, or for a name it lacks, the package's resources are searched by name. 0 means not found.
 */
public class RR {
	private static Context context;
	private static Class<?> rClass;

	public static void setup(Context ctx) {
		context = ctx;
		rClass = SocialInternal.getInstance().getSocialConfig() == null ? null
				: SocialInternal.getInstance().getSocialConfig().getRClass();
	}

	private static int find(String type, String name) {
		if (rClass != null) {
			try {
				return Class.forName(rClass.getName() + "$" + type, true, rClass.getClassLoader())
						.getField(name).getInt(null);
			} catch (Exception e) {
				LogUtils.d("%s.%s is not in %s", type, name, rClass);
			}
		}
		return context == null ? 0 : context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int stringID(String name) {
		return find("string", name);
	}

	public static int drawableID(String name) {
		return find("drawable", name);
	}

	public static int layoutID(String name) {
		return find("layout", name);
	}

	public static int id(String name) {
		return find("id", name);
	}

	public static int animID(String name) {
		return find("anim", name);
	}
}
