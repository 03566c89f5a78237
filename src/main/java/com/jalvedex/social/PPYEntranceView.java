/*
 * Shows a banner whose text switcher cycles through news items fetched for the signed-in user,
 * next to the user's avatar and tinted ring, circle and lower-panel images. Construction inflates
 * the layout, tints the images and registers a social delegate. If a session is already connected,
 * it also loads the avatar and starts the banner request, and the delegate repeats those steps
 * when the session or account changes. A successful response fills bannerItems and starts a
 * handler loop that advances _count every four seconds, and a click opens a link chosen from the
 * item at _count. req_count keeps a second request start from being issued while one is pending,
 * and handle marks the one live rotation loop.
 */
package com.jalvedex.social;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfig;
import com.jalvedex.base.RR;
import com.jalvedex.social.internal.SocialInternal;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.utils.WebUtils;
import com.jalvedex.view.LazyImageView;
import com.jalvedex.web.UrlConnection;
import com.jalvedex.web.UrlRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PPYEntranceView extends FrameLayout implements ViewSwitcher.ViewFactory { 

	private ImageView _ring;
	private ImageView _circle;
	private ImageView _papaya;
	private TextSwitcher bannerSwitcher;
    private LinearLayout bannerLayout;
    private LinearLayout lowerLayout;
    
    private int textA = 0;
    private boolean _enableRun = true;
    
    /**
     * MULTIPLY tints each image by multiplying its pixels with the chosen color, so the image's
     * own shading is kept.
     */
    PorterDuff.Mode filterMode = PorterDuff.Mode.MULTIPLY; 
    
    private UrlRequest bannerRequest;
	/**
	 * 0 when no banner request is pending; set to 1 right after each start and reset to 0 by both
	 * outcomes in bannerDelegate.
	 */
	private int req_count = 0;

    private LazyImageView _avaImage = null;

    private int _back_color = 0xffe8d2a6;
    private int _cirColor = 0xffa36d2c;
    private int _textColor = 0xff000000;
    private String _text = Papaya.getString("papaya_welcome");
    
	/**
	 * Stays null until a non-empty array arrives, so null means nothing has been fetched yet, and
	 * it gates new requests.
	 */
	private JSONObject[] bannerItems = null;
	/**
	 * Index of the entry whose message is shown; the modulo in runHandle keeps it within
	 * 0..length-1, and the click listener uses it to pick the link.
	 */
	private int _count = 0;


	public int getBackColor() {
		return _back_color;
	}
	
	/**
	 * The null checks let this run before the views are looked up; the same color tints both the
	 * circle and the lower panel's background.
	 */
	public void setBackColor(int back_color) {
		_back_color = back_color;
		if(_circle != null){
			_circle.setColorFilter(back_color, filterMode);
		}
		if(lowerLayout != null){
			lowerLayout.getBackground().setColorFilter(back_color, filterMode);
		}
	}
	
	public int getCirColor() {
		return _cirColor;
	}
	
	public void setCirColor(int cirColor) {
		_cirColor = cirColor;
		if(_ring != null){
			_ring.setColorFilter(cirColor, filterMode);
		}
	}
	
	public int getTextColor() {
		return _textColor;
	}
	
	/**
	 * Both switcher children are recolored because the switcher alternates between them; views
	 * built by makeView read _textColor.
	 */
	public void setTextColor(int txtColor) {
		_textColor = txtColor;
		if(bannerSwitcher != null){
			((TextView)bannerSwitcher.getCurrentView()).setTextColor(txtColor);
			((TextView)bannerSwitcher.getNextView()).setTextColor(txtColor);
		}
	}
	
	public PPYEntranceView(Context context) {
	    super(context);
	    _initBannerView(context, null, 0);
	}
	
	public PPYEntranceView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    _initBannerView(context, attrs, 0);
	}
	
	public PPYEntranceView(Context context, AttributeSet attrs,
            int defStyle) {
    	super(context, attrs);
    	_initBannerView(context, attrs, defStyle);
    }

    /**
     * Fills every view field, so it must run before any other use; setFactory must come before
     * setText so the switcher has its two TextViews.
     */
    private void _initBannerView(Context con, AttributeSet att, int def){	    	    	    
	    inflate(getContext(), RR.layoutID("banner"), this);
	    bannerLayout = (LinearLayout)findViewById(RR.layoutID("banner"));

	    _ring = (ImageView) findViewById(RR.id("ring"));
	    _ring.setColorFilter(_cirColor, filterMode);	    
	    _circle = (ImageView) findViewById(RR.id("circle"));
	    _circle.setColorFilter(_back_color, filterMode);	       
	    _papaya = (ImageView) findViewById(RR.id("ppyicon"));
	    
	    lowerLayout = (LinearLayout) findViewById(RR.id("lowlinear"));
	    lowerLayout.getBackground().setColorFilter(_back_color, filterMode);	    

	    _avaImage = (LazyImageView) findViewById(RR.id("avaicon"));

	    bannerSwitcher = (TextSwitcher) findViewById(RR.id("bantext"));
	    bannerSwitcher.setFactory(this);
	    bannerSwitcher.setText(_text);

		// A forced welcome wins. Otherwise, with items loaded, index 0 still showing the welcome
		// text goes home, an empty tabname opens the item's url and any other tabname opens that
		// tab; with no items it goes home. E.g. _count 2 with tabname "" opens bannerItems[2]'s
		// url.
		bannerSwitcher.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {						
						if (SocialInternal.getInstance().isForceShowWelcome()) {
							try {
								SocialInternal.getInstance().showWelcome(Papaya.getApplicationContext());
							} catch (Exception e) {
								
								LogUtils.e(e,"Failed to showWelcome");
							}
						} else if(bannerItems != null){
							try {

								// _count is 0 both before the first rotation and after wrapping,
								// so the text check tells the welcome text apart from item 0's
								// message.
								if(_count == 0 && (((TextView)bannerSwitcher.getCurrentView()).getText().equals(Papaya.getString("papaya_welcome")))){
									PPYActivityManager.openPRIALink(getContext(), "static_home", "home");
								} else if (("").equals(bannerItems[_count].getString("tabname"))) {
									PPYActivityManager.openPRIALink(getContext(), bannerItems[_count].getString("url"));
								} else {
									PPYActivityManager.openPRIALink(getContext(), "static_home", bannerItems[_count].getString("tabname"));							
								}
							} catch (JSONException e) {									
								LogUtils.e("failed openPRIALink error: %s", e);
							}							
						} else {
							PPYActivityManager.openPRIALink(getContext(), "static_home", "home");
						}											
					}
				});
	    
	    Animation in = AnimationUtils.loadAnimation(getContext(),
                RR.animID("fade_in"));
	    Animation out = AnimationUtils.loadAnimation(getContext(),
                RR.animID("fade_out"));
	    bannerSwitcher.setInAnimation(in);
	    bannerSwitcher.setOutAnimation(out);
	    
	    // Registering socialDelegate lets session and account changes redo the avatar and banner
	    // loading below.
	    SocialInternal.getInstance().addDelegate(socialDelegate, true);
	    
	    if(_avaImage.getDrawable() == null && SocialSessionInternal.getInstance().isConnected()){
    		String url = PPYSocial.getAvatarUrlString(PPYSession.getInstance().getUID());
    		_avaImage.setImageUrl(url);
    	}
	    
		// Skipped once items have loaded; the request object is created once and reused.
		if(bannerItems == null && SocialSessionInternal.getInstance().isConnected()){
    		String bannerUrl = PapayaConfig.DEFAULT_WEB_HOST + "bannernews?uid="+PPYSession.getInstance().getUID();
	    	if(bannerRequest == null){
	    		bannerRequest = new UrlRequest(WebUtils.createURL(bannerUrl), false);
	    	}
			bannerRequest.setDelegate(bannerDelegate);
    		if(req_count == 0){
    			bannerRequest.start(true);
    			req_count++;
    		}
		} 
	}

    private UrlConnection.Delegate bannerDelegate = new UrlConnection.MainThreadDelegate() {
    	
    	
		@Override
		public void connectionFinished(UrlConnection con) {
			// A body that is not a JSON array, or an empty array, leaves bannerItems as it was;
			// runHandle still runs and does nothing when there are no items.
			String content = LangUtils.utf8String(con.getData(), null);
			JSONArray items = null;
			try {
				items = new JSONArray(content);
			} catch (Exception e) {
			}
			if(items != null && (items.length() != 0)){
				bannerItems = new JSONObject[items.length()];
				for(int i = 0; i < items.length(); i++){
					bannerItems[i] = WebUtils.getJsonObject(items, i);
				}
			}
			// Reset before runHandle so a later account change can start another request.
			req_count = 0;	
			runHandle();
		}
		@Override
		public void connectionFailed(UrlConnection con, int statusCode) {
			LogUtils.w("failed to get data");
			// Retries after 15000 ms, but only if req_count is still 0 then, which the reset just
			// below makes true unless another start happens meanwhile.
			ViewUtils.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(req_count == 0 ){
	    			bannerRequest.start(true);
	    			req_count++;
	    		}	
			}
			}, 15000);
			req_count = 0;
		};
	};

	/**
	 * Identifies the live rotation loop: each runHandle replaces it, and a loop whose captured
	 * handler no longer equals it stops at its next tick.
	 */
	private Handler handle = null;
	
	/**
	 * Starts a rotation loop on a fresh Handler bound to the calling thread's Looper. It runs at
	 * once and then every 4000 ms, advancing _count modulo the item count. E.g. with 3 items
	 * _count goes 0→1→2→0, so the first tick already shows item 1.
	 */
	private void runHandle(){
		if(bannerItems != null && bannerItems.length != 0){
			final Handler h = handle = new Handler();
			h.post(new Runnable() {			
			public void run() {	
				// A loop whose handler has been replaced or dropped stops, so only one runs.
				if(_enableRun && h == handle && ((bannerItems == null) || (bannerItems.length != 0))){
					// Rescheduling before the text update keeps the loop alive even if getString
					// throws below.
					h.postDelayed(this, 4000);
					if(_enableRun){
						try {
							if(bannerItems != null && bannerItems.length > 0){

								_count++;
								_count = _count % bannerItems.length;
								bannerSwitcher.setText(bannerItems[_count].getString("message"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			});
		}
	}
    
	/**
	 * Called by the switcher after setFactory to build each of its two TextViews: 12sp text,
	 * left-aligned and vertically centered, ellipsized at the end.
	 */
	public View makeView() {	

	    TextView t = new TextView(getContext());
	    t.setTextColor(_textColor);
	    t.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
	    t.setLayoutParams(new TextSwitcher.LayoutParams(LayoutParams.MATCH_PARENT,
	            LayoutParams.MATCH_PARENT));
	    t.setEllipsize(TextUtils.TruncateAt.END);
	    t.setTextSize(12);

	    return t;
	}
	
	/**
	 * With true and a switcher present, it drops any current loop and starts a new one; otherwise
	 * it only clears handle, so the running loop stops at its next tick.
	 */
	public void setRunThread(boolean ani){
		_enableRun = ani;
		if (_enableRun && (bannerSwitcher != null)) {
			if(handle == null){
				runHandle();	
			} else {
				handle = null;
				runHandle();	
			}
		} else {
			handle = null;
		}
	}
	
	/**
	 * Null animations make later text changes switch instantly.
	 */
	public void removeAnimation(){
		if(bannerSwitcher != null){
			bannerSwitcher.setInAnimation(null);
			bannerSwitcher.setOutAnimation(null);
		} 
	}

	 /**
	  * onSessionUpdated repeats the constructor's loading steps, while onAccountChanged reloads
	  * the avatar even if one is shown and may fetch banners even when items are loaded.
	  */
	 private PPYSocial.Delegate socialDelegate = new PPYSocial.Delegate() {
			
			@Override
			public void onSessionUpdated() { 
				if (_avaImage.getDrawable() == null && SocialSessionInternal.getInstance().isConnected()) {
		    		String url = PPYSocial.getAvatarUrlString(PPYSession.getInstance().getUID());
		    		_avaImage.setImageUrl(url);
		    	}
							
				if(bannerItems == null && SocialSessionInternal.getInstance().isConnected()){
		    		String bannerUrl = PapayaConfig.DEFAULT_WEB_HOST + "bannernews?uid="+PPYSession.getInstance().getUID();
			    	if(bannerRequest == null){
			    		bannerRequest = new UrlRequest(WebUtils.createURL(bannerUrl), false);
			    	}
					bannerRequest.setDelegate(bannerDelegate);
		    		if(req_count == 0){
		    			bannerRequest.start(true);
		    			req_count++;
		    		}
				}
			}
			
			@Override
			public void onScoreUpdated() {
				
			}
			
			@Override
			public void onAccountChanged(int oldUID, int newUID) {
		    	if (SocialSessionInternal.getInstance().isConnected()) {
		    		String url = PPYSocial.getAvatarUrlString(PPYSession.getInstance().getUID());
		    		_avaImage.setImageUrl(url);
		    	}
		    
				if (SocialSessionInternal.getInstance().isConnected()) {
		    		String bannerUrl = PapayaConfig.DEFAULT_WEB_HOST + "bannernews?uid="+PPYSession.getInstance().getUID();
			    	// A new UID needs a new request because the uid is part of the URL; otherwise
			    	// the existing request is reused.
			    	if(bannerRequest == null || oldUID != newUID){
			    		bannerRequest = new UrlRequest(WebUtils.createURL(bannerUrl), false);
			    	}
					bannerRequest.setDelegate(bannerDelegate);
		    		if(req_count == 0){
		    			bannerRequest.start(true);
		    			req_count++;
		    		}
				}
			}
		};
}
