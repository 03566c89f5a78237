/*
 * Shows a purchase confirmation overlay for one PPYPayment and runs the purchase from it. The
 * constructor builds the whole view tree, hides the user row and submits a papayas query.
 * onQueryResponse reveals the row and stores the user's balance in credit, which onClick checks
 * before sending a PPYUrlPaymentRequest with the dialog itself as delegate. The payment callbacks
 * hide the dialog and pass the result on to the payment's own delegate, and the Close and More
 * buttons report onPaymentClosed to it.
 */
package com.jalvedex.social.internal.purchase;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.PPYActivityManager;
import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.purchase.PPYPaymentDelegate;
import com.jalvedex.social.PPYSession;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.internal.SocialInternal;
import com.jalvedex.social.internal.SocialSessionInternal;
import com.jalvedex.utils.LangUtils;
import com.jalvedex.utils.LogUtils;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.view.LazyImageView;
import com.jalvedex.view.OverlayCustomDialog;
import com.jalvedex.view.UserImageView;

import org.json.JSONObject;

public class PaymentOverlayDialog extends OverlayCustomDialog implements OverlayCustomDialog.OnClickListener, PPYSocialQuery.QueryDelegate, PPYPaymentDelegate {
    private PPYPayment payment;
    /**
     * -1 means the balance is unknown, because the query has not answered or has failed; purchases
     * are not blocked in that state.
     */
    private int credit = -1;
    private UserImageView userImageView;
    private ImageView separatorView;
    private LinearLayout userInfoView;
    private TextView usernameView;
    private TextView creditView;

    public PaymentOverlayDialog(Context context, PPYPayment payment) {
        super(context);
        this.payment = payment;
        LinearLayout custom = new LinearLayout(context);
        custom.setOrientation(LinearLayout.VERTICAL);
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        custom.addView(ll, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        LazyImageView iv = new LazyImageView(context);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The icon source is chosen in order: a positive resource id, then a drawable, then a URL.
        // With none of them the 45x45 image view is hidden.
        if (payment.getIconID() > 0) {
            iv.setImageResource(payment.getIconID());
        } else if (payment.getIconDrawable() != null) {
            iv.setImageDrawable(payment.getIconDrawable());
        } else if (payment.getIconURL() != null) {
            iv.setImageUrl(payment.getIconURL());
        } else {
            iv.setVisibility(View.GONE);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewUtils.rp(45), ViewUtils.rp(45));
        ll.addView(iv, lp);
        LinearLayout vl = new LinearLayout(context);
        vl.setOrientation(LinearLayout.VERTICAL);
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = ViewUtils.rp(5);
        ll.addView(vl, lp);
        TextView titleView = new TextView(context);
        titleView.setText(payment.getName());
        titleView.setTextColor(Color.parseColor("#eca337"));
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextSize(16);
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        vl.addView(titleView, lp);
        // The description sits in a ScrollView so a long text scrolls inside the dialog.
        ScrollView sv = new ScrollView(context);
        vl.addView(sv, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TextView descView = new TextView(context);
        descView.setText(payment.getDescription());
        descView.setTextColor(Color.DKGRAY);
        sv.addView(descView);
        separatorView = new ImageView(context);
        lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, ViewUtils.rp(1));
        lp.topMargin = ViewUtils.rp(2);
        lp.bottomMargin = ViewUtils.rp(5);
        separatorView.setBackgroundResource(RR.drawableID("line"));
        custom.addView(separatorView, lp);
        userInfoView = new LinearLayout(context);
        userInfoView.setOrientation(LinearLayout.HORIZONTAL);
        custom.addView(userInfoView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        userImageView = new UserImageView(context);
        userInfoView.addView(userImageView, new LinearLayout.LayoutParams(ViewUtils.rp(45), ViewUtils.rp(45)));
        LinearLayout right = new LinearLayout(context);
        right.setOrientation(LinearLayout.VERTICAL);
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
        lp.leftMargin = ViewUtils.rp(5);
        userInfoView.addView(right, lp);
        usernameView = new TextView(context);
        usernameView.setTextColor(Color.BLACK);
        usernameView.setTypeface(Typeface.DEFAULT_BOLD);
        usernameView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        right.addView(usernameView, lp);
        creditView = new TextView(context);
        creditView.setTextColor(Color.BLACK);
        lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        right.addView(creditView, lp);
        setView(custom);
        setIcon(RR.drawableID("papaya"));
        // The title shows the price, for example 50 followed by the localized papayas word.
        setTitle(payment.getPapayas()+" "+Papaya.getString("papayas"));
        // All three buttons share this dialog as listener, and onClick tells them apart by their
        // DialogInterface constant.
        setButton(DialogInterface.BUTTON_NEGATIVE, Papaya.getString("close"), this);
        setButton(DialogInterface.BUTTON_NEUTRAL, ViewUtils.prefixWithDrawable(Papaya.getDrawable("morepapayas"), " "+Papaya.getString("button_more"), ViewUtils.rp(16), ViewUtils.rp(16)), this);
        setButton(DialogInterface.BUTTON_POSITIVE, ViewUtils.prefixWithDrawable(Papaya.getDrawable("purchase"), " "+Papaya.getString("button_purchase"), ViewUtils.rp(16), ViewUtils.rp(16)), this);
        // The separator and user row stay hidden until onQueryResponse, so if the query fails they
        // are never shown.
        separatorView.setVisibility(View.GONE);
        userInfoView.setVisibility(View.GONE);
        SocialInternal.getInstance().submitQuery(new PPYSocialQuery("papayas", this));
    }

    private void showMorePapayasTips() {
        ViewUtils.showToast(Papaya.getString("tip_get_more_papayas"), Toast.LENGTH_SHORT);
    }

    /**
     * Both Close and More end here, so the payment's delegate hears onPaymentClosed; the dialog's
     * own onPaymentClosed is not involved.
     */
    private void hideCallDelegate() {
        hide();
        PPYPaymentDelegate d = payment.getDelegate();
        if (d != null) {
            d.onPaymentClosed(payment);
        }
    }

    @Override
    public void onClick(OverlayCustomDialog dlg, int button) {
        if (button == DialogInterface.BUTTON_POSITIVE) {
            // With a known balance below the price, such as credit 30 for a 50-papaya payment,
            // only a tip is shown. An unknown balance of -1, or one that covers the price, starts
            // the request.
            if (credit >= 0 && credit < payment.getPapayas()) {
                showMorePapayasTips();
            } else {
                showLoading();
                // Passing this dialog as delegate means the request reports to the callbacks below
                // rather than straight to the payment's delegate.
                new PPYUrlPaymentRequest(payment, this).start(true);
            }
        } else if (button == DialogInterface.BUTTON_NEUTRAL) {
            hideCallDelegate();
            // The link is queued through ViewUtils.post after the dialog has been hidden and the
            // close callback has run.
            ViewUtils.post(new Runnable() {
                @Override
                public void run() {
                    PPYActivityManager.openPRIALink(null, "static_getpapayas");
                }
            });
        } else if (button == DialogInterface.BUTTON_NEGATIVE) {
            hideCallDelegate();
        }
    }

    /**
     * Leaves credit at -1 and the user row hidden, so Purchase still sends the request.
     */
    @Override
    public void onQueryFailed(PPYSocialQuery q, String error) {
    }

    @Override
    public void onQueryResponse(PPYSocialQuery q, JSONObject r) {
        separatorView.setVisibility(View.VISIBLE);
        userInfoView.setVisibility(View.VISIBLE);
        userImageView.setImageUrl(LangUtils.format("getavatarhead?uid=%d", PPYSession.getInstance().getUID()));
        usernameView.setText(SocialSessionInternal.getInstance().getNickname());
        // A reply without papayas counts as 0, which blocks purchase of any payment priced above
        // zero.
        credit = r.optInt("papayas", 0);
        creditView.setText(credit+" "+Papaya.getString("text_papayas_left"));
        // The tip is shown right away when the balance falls short, before the user presses
        // Purchase.
        if (credit < payment.getPapayas()) {
            showMorePapayasTips();
        }
    }

    @Override
    protected int getPreferredVisibility() {
        return View.VISIBLE;
    }

    @Override
    public void onPaymentClosed(PPYPayment payment) {
    }

    @Override
    public void onPaymentFailed(PPYPayment payment, int errorCode, String error) {
        // Undoes showLoading from onClick and hides the dialog before the failure is forwarded and
        // logged.
        hideLoading();
        hide();
        // Uses the delegate of the payment passed in, which for requests started in onClick is
        // this dialog's payment.
        PPYPaymentDelegate d = payment.getDelegate();
        if (d != null) {
            d.onPaymentFailed(payment, errorCode, error);
        }
        LogUtils.w("onPaymentFailed: %d, %s", errorCode, error);
    }

    @Override
    public void onPaymentFinished(PPYPayment payment) {
        // Success follows the same order as failure: end loading, hide, then notify the payment's
        // delegate.
        hideLoading();
        hide();
        PPYPaymentDelegate d = payment.getDelegate();
        if (d != null) {
            d.onPaymentFinished(payment);
        }
    }
}
