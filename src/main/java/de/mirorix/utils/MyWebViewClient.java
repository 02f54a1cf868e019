package de.mirorix.utils;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

/**
 * Keeps links in the same WebView, shows the progress bar while a page loads and afterwards
 * enables the back and forward buttons according to the history (dimmed to alpha 102 when
 * disabled).
 */
public class MyWebViewClient extends WebViewClient {

    private static final int ALPHA_ENABLED = 255;
    private static final int ALPHA_DISABLED = 102;

    private ProgressBar progress;
    private ImageButton back;
    private ImageButton forward;

    public MyWebViewClient(ProgressBar progress, ImageButton back, ImageButton forward) {
        this.progress = progress;
        this.back = back;
        this.forward = forward;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progress.setVisibility(View.GONE);
        setButtonEnabled(back, view.canGoBack());
        setButtonEnabled(forward, view.canGoForward());
    }

    private static void setButtonEnabled(ImageButton button, boolean enabled) {
        button.setEnabled(enabled);
        button.getBackground().setAlpha(enabled ? ALPHA_ENABLED : ALPHA_DISABLED);
    }
}
