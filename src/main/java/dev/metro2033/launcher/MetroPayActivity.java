package dev.metro2033.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows the payment page named by the "url" extra under the "title" extra. It marks nothing
 * paid: back finishes it, and the shop or donate screen asks the service for the outcome when it
 * resumes.
 */
public final class MetroPayActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Only an http(s) link with a host is opened.
        String url = MetroEndpoints.webLink(getIntent().getStringExtra("url"));
        if (url == null) {
            Toast.makeText(this, "Не удалось открыть страницу оплаты", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(0xFF070707);
        TextView title = new TextView(this);
        String text = getIntent().getStringExtra("title");
        title.setText(text == null || text.isEmpty() ? "Оплата" : text);
        title.setTextSize(18);
        MetroStyle.text(title, true);
        int pad = Math.round(MetroStyle.dp(this, 12));
        title.setPadding(pad, pad / 2, pad, pad / 2);
        page.addView(title, new LinearLayout.LayoutParams(-1, -2));
        WebView web = new WebView(this);
        // The hosted payment page needs scripts; its own redirects stay in this view.
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        page.addView(web, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(page);
        web.loadUrl(url);
    }
}
