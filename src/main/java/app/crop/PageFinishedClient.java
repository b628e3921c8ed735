/*
 * After each page load, runs a script passing the first nested body child's client height to the
 * PSCTextView JavaScript interface.
 */
package app.crop;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class PageFinishedClient extends WebViewClient {
   @Override
   public final void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      view.loadUrl("javascript: PSCTextView.receivedFromJavascript(document.body.childNodes[0].childNodes[0].clientHeight);");
   }
}
