package com.jalvedex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalvedex.CacheManager;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.web.UrlConnection;
import com.jalvedex.web.UrlRequest;
import com.jalvedex.web.WebCache;

import java.net.URL;

/** An ImageView whose image comes from a URL: the web cache, the bitmap cache or a download. */
public class LazyImageView extends ImageView {
	private UrlRequest request;
	/** Held here because requests keep their delegate weakly. */
	private final UrlConnection.Delegate delegate = new UrlConnection.MainThreadDelegate() {
		public void connectionFinished(UrlConnection con) {
			if (con.getRequest() == request) {
				request = null;
				setImageBitmap(con.getBitmap());
			}
		}

		public void connectionFailed(UrlConnection con, int code) {
			if (con.getRequest() == request)
				request = null;
		}
	};

	public LazyImageView(Context context) {
		super(context);
	}

	public LazyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Null or empty clears the image; a relative url is resolved against the web host. */
	public void setImageUrl(String url) {
		if (request != null) {
			request.cancel();
			request = null;
		}
		setImageDrawable(null);
		if (LangUtils.isEmpty(url))
			return;
		if (WebCache.isContentUrl(url)) {
			setImageBitmap(ViewUtils.bitmapFromFD(CacheManager.getWebCache().fdFromContentUrl(url)));
			return;
		}
		URL u = WebUtils.createURL(url);
		if (u == null)
			return;
		Bitmap bm = UrlConnection.getCachedBitmap(u);
		if (bm != null) {
			setImageBitmap(bm);
		} else {
			request = new UrlRequest(u, true);
			request.setRequireSid(false);
			request.setDelegate(delegate);
			request.start(false);
		}
	}
}
