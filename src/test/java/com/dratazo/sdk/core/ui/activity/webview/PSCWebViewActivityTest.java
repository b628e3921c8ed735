/*
 * Checks both ways PSCWebViewActivity.openUrl opens a link: given false, it starts the web view
 * screen with the URL in EXTRA_URL; given true, it wraps an ACTION_VIEW intent for the URL in a
 * chooser. AppContext.application is set first, and both started intents are read from that
 * application's queue.
 */
package com.dratazo.sdk.core.ui.activity.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.context.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PSCWebViewActivityTest {
    @Test
    public void openUrlShowsAPageInTheWebViewScreenAndADocumentInAViewerApp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.application = app;

        PSCWebViewActivity.openUrl("https://example.org/page", Boolean.FALSE);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(PSCWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://example.org/page", page.getStringExtra(PSCWebViewActivity.EXTRA_URL));

        // The chooser itself is the started intent; the viewer intent sits inside it under
        // EXTRA_INTENT and keeps the URL unchanged.
        PSCWebViewActivity.openUrl("content://x/doc.pdf", Boolean.TRUE);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://x/doc.pdf", view.getDataString());
    }
}
