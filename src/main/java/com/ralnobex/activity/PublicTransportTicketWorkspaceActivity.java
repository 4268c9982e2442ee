/*
 * Shows how to buy a public transport ticket by SMS and links to more information. Each of the two
 * buttons opens an SMS app with the body "DPMO" addressed to its own number. A text with an inline
 * link opens a URL from resources. When there is no network at start-up, a dialog is shown and the
 * buttons and link are never set up.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ralnobex.utils.Utils;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.zilina.R;

public class PublicTransportTicketWorkspaceActivity extends WorkspaceActivity {

  private ScrollView scrollView;
  private Button newTicketButton;
  private Button duplicateTicketButton;
  private TextView dpmoTextView;

  private Context context;

  public static Intent createPublicTransportTicketIntent(Context context) {
    return new Intent(context, PublicTransportTicketWorkspaceActivity.class);
  }

  /**
   * Top padding is the toolbar height plus half the status_bar_height dimension, so the content
   * starts below the overlaid toolbar.
   */
  private void applyScrollPadding() {
    int dp16 = (int)getResources().getDimension(R.dimen.status_bar_height);
    int paddingTop = getToolbarLayout().getHeight() +  dp16/2;
    scrollView.setPadding(scrollView.getPaddingLeft(), paddingTop, scrollView.getPaddingRight(), scrollView.getPaddingBottom());
  }

  private void onNewTicketClick(View view) {
    sendSms("90206", "DPMO");
  }

  private void onDuplicateTicketClick(View view) {
    sendSms("9000603", "DPMO");
  }

  @Override
  public String getFeedbackContext() { return getString(R.string.title_public_transport_ticket); }

  /**
   * Closes the activity directly instead of running any inherited back handling.
   */
  @Override
  public void onBackPressed() { finish(); }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_public_transport_ticket_workspace);

    context = this;
    Handler handler = new Handler();

    scrollView = findViewById(R.id.scroll_view);
    newTicketButton = findViewById(R.id.btn_new_ticket);
    duplicateTicketButton = findViewById(R.id.btn_duplicate_ticket);
    dpmoTextView = findViewById(R.id.tv_dpmo_text2);

    setupToolbar(R.drawable.ic_back_icon_black, true,
                -1, null,
                R.color.colorAppBlack,
                -1, true,
                -1, true,
                -1, true,
                -1, true,
                null
    );

    if(!Utils.isNetworkAvailable(context)) {
      showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), 89);
      // Leaving here means the buttons have no click listeners and the link text is never set.
      return;
    }

    // Waits for the first layout, because before it the toolbar height used by applyScrollPadding
    // is still 0.
    ViewUtils.onGlobalLayoutOnce(scrollView, () -> { applyScrollPadding();
    });
    newTicketButton.setOnClickListener(view -> { onNewTicketClick(view); });
    duplicateTicketButton.setOnClickListener(view -> { onDuplicateTicketClick(view); });

    ClickableSpan clsSocial = new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        try {
          // Any failure while opening the URL is only printed, so a missing browser does not crash
          // the screen.
          Utils.openUrl(context, getString(R.string.dpmo_url));
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      @Override
      public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(ContextCompat.getColor(context, R.color.colorAppBlack));
      }
    };

    // "^s^" in the text is replaced by the clickable link text
    String text2 = getString(R.string.workspace_ptt_text2);
    String ins = getString(R.string.workspace_ptt_text2_link);
    // The span starts where "^s^" began, because replace puts the link text at that index; e.g.
    // "Visit ^s^ now" with "site" links indices 6 to 10.
    int startPosition = text2.indexOf("^s^");
    int endPosition = startPosition + ins.length();
    String linked_text = text2.replace("^s^", ins);
    SpannableStringBuilder ssb = new SpannableStringBuilder(linked_text);
    // A text without "^s^" gives index -1 and is shown without a link.
    if(startPosition >= 0)
      ssb.setSpan(clsSocial, startPosition, endPosition, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    dpmoTextView.setText(ssb);
    dpmoTextView.setMovementMethod(LinkMovementMethod.getInstance());
  }

  public void sendSms(String recipient, String initialText) {
    Uri smsto = Uri.parse("sms:" + recipient);
    // An empty or null body is replaced by a single space.
    if(initialText == null || initialText.length() == 0)
      initialText = " ";
    Intent sms = new Intent(android.content.Intent.ACTION_SENDTO, smsto);
    sms.setType("text/plain");
    sms.setData(smsto);
    sms.putExtra("sms_body", initialText);
    // Tries ACTION_SENDTO first, then ACTION_VIEW with the same data and body, and shows a toast
    // only when no app handles either.
    if (sms.resolveActivity(getPackageManager()) != null)
      startActivity(sms);
    else {
      sms = new Intent(Intent.ACTION_VIEW);
      sms.setType("text/plain");
      sms.setData(smsto);
      sms.putExtra("sms_body", initialText);
      if (sms.resolveActivity(getPackageManager()) != null)
        startActivity(sms);
      else
        Toast.makeText(context,  R.string.sms_app_not_available, Toast.LENGTH_LONG).show();
    }
  }
}
