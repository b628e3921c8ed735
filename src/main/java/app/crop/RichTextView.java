/*
 * Shows a source map of styled text either natively, as spanned text in an AppCompatTextView, or
 * as a generated HTML page in a WebView. setSource resets all derived state and runs buildContent,
 * on an HtmlLoadTask or synchronously, which picks the mode from per-line data, line-height
 * consistency and justification and returns the spanned text and the HTML. The results are stored,
 * then removeViews and ensureViews rebuild the matching child on the main thread and showContent
 * fills it. Sizing happens afterwards: the text view's layout listener measures the laid-out lines
 * and resizes, or falls back to the web view, while in flow mode the page reports its height
 * through receivedFromJavascript. Fonts go into the shared TypefaceCache for native text and into
 * @font-face CSS served by the local server for the web view.
 */
package app.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import app.animation.AnimationTrack;
import app.network.HostConfig;
import app.device.AssetFiles;
import app.device.TypefaceCache;
import reporting.ErrorReporter;
import app.server.LocalServer;
import html.span.FixedAscentSpan;
import html.span.HtmlSpanHandlers;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RichTextView extends ShadowLayout {
   /**
    * ensureViews creates only one of these per call, chosen by useWebView. removeViews detaches
    * and clears both.
    */
   public AppCompatTextView textView = null;
   public WebView webView = null;

   /**
    * Compared by reference in setSource and HtmlLoadTask to detect a new source and to drop stale
    * background builds.
    */
   public Map source = null;
   public String html = null;
   public SpannableStringBuilder spannedText = null;
   public String fontCss = null;

   /**
    * buildContent recomputes useWebView and hasLines. fontsLoaded limits loadFonts to one pass per
    * source. lastLineCount holds the number of source lines, or -1 when none were built natively.
    */
   public Boolean fontsLoaded = Boolean.valueOf(false);
   public Boolean useWebView = Boolean.valueOf(false);
   public Boolean hasLines = Boolean.valueOf(false);
   public int lastLineCount = -1;
   /**
    * The most recent background build; setSource checks whether it is still running.
    */
   private HtmlLoadTask loadTask = null;

   /**
    * Registered by showContent and removed on its first run, so each setText is measured once.
    * Posting defers the measurement until the layout pass has finished.
    */
   public final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
      @Override
      public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
         RichTextView.this.post(new Runnable() {
            @Override
            public final void run() {
               if(RichTextView.this.textView != null) {
                  RichTextView.this.textView.removeOnLayoutChangeListener(RichTextView.this.layoutListener);
                  int lineCount = RichTextView.this.textView.getLineCount();
                  int height = RichTextView.this.textView.getHeight();
                  boolean linesPresent = Boolean.valueOf(RichTextView.this.hasLines).booleanValue();
                  int line = 0;
                  if (!linesPresent) {
                     line = 0;
                     if (lineCount >= 2) {
                        line = lineCount - 2;
                     }
                  } else {
                     line = lineCount - 1;
                  }

                  Rect bounds = new Rect();
                  RichTextView.this.textView.getLineBounds(line, bounds);
                  float fontBottom = RichTextView.this.textView.getPaint().getFontMetrics().bottom;
                  // The height is the chosen line's bottom plus the rounded font bottom metric;
                  // e.g. line bounds 40..60 with bottom 4.6 gives 60 + 5 = 65.
                  int textHeight = bounds.top + bounds.height();
                  textHeight += Math.round(fontBottom);
                  // When the laid-out line count differs from the number of source lines,
                  // horizontal scrolling is turned on so lines stop wrapping.
                  if(Boolean.valueOf(RichTextView.this.hasLines).booleanValue() && lineCount != RichTextView.this.lastLineCount) {
                     RichTextView.this.textView.setHorizontallyScrolling(true);
                  }

                  // Outside flow mode a height mismatch rebuilds the views with the web view,
                  // unless it is already in use.
                  if(!Boolean.valueOf(RichTextView.this.hasLines).booleanValue() && height != textHeight) {
                     if(RichTextView.this.isFlowMode()) {
                        RichTextView.this.applyHeight(RichTextView.this.textView, textHeight, (FrameLayout.LayoutParams)RichTextView.this.textView.getLayoutParams());
                        RichTextView.this.applyHeight(RichTextView.this, textHeight, (FrameLayout.LayoutParams)RichTextView.this.getLayoutParams());
                        RichTextView.this.textView.setVisibility(View.VISIBLE);
                     } else if(!Boolean.valueOf(RichTextView.this.useWebView).booleanValue()) {
                        // The no-lines branch of buildContent already produced html, so the
                        // rebuilt web view can load it at once.
                        RichTextView.this.useWebView = Boolean.valueOf(true);
                        RichTextView.this.removeViews();
                        RichTextView.this.ensureViews();
                     }
                  } else {
                     // With per-line data, or when heights already match, the views are fitted to
                     // the measured height and the hidden text view is revealed.
                     RichTextView.this.applyHeight(RichTextView.this.textView, textHeight, (FrameLayout.LayoutParams)RichTextView.this.textView.getLayoutParams());
                     RichTextView.this.applyHeight(RichTextView.this, textHeight, (FrameLayout.LayoutParams)RichTextView.this.getLayoutParams());
                     RichTextView.this.textView.setVisibility(View.VISIBLE);
                  }

               }
            }
         });
      }
   };

   public RichTextView(Context context) {
      super(context);
      // The group itself is skipped during drawing; its children draw the content.
      this.setWillNotDraw(true);
   }

   // Returns the line height shared by all spans, or null when the spans disagree.
   public static String parseLineHeight(String markup) {
      // Closing </span> tags never match, because at least one character must follow 'span'. For
      // '<span lineHeight="150%">a</span><span>b</span>' the second span counts as 120%, so the
      // result is null; markup with no spans gives 120%.
      Matcher spanMatcher = Pattern.compile("span([^>]+)>").matcher(markup);
      String lineHeight = null;

      while(spanMatcher.find()) {
         String current = spanMatcher.group(1);
         Matcher heightMatcher = Pattern.compile("lineHeight=\"([^\"]+)\"").matcher(current);
         if(heightMatcher.find()) {
            current = heightMatcher.group(1);
         } else {
            current = "120%";
         }

         if(lineHeight != null && !current.equals(lineHeight)) {
            return null;
         }

         lineHeight = current;
      }

      String result;
      if(lineHeight == null) {
         result = "120%";
      } else {
         result = lineHeight;
      }

      return result;
   }

   /**
    * Without perParagraph, any justify attribute gives true. With it, the n-th '<p' is paired with
    * the n-th justify match found anywhere in the markup. The result is true exactly when at least
    * one match exists and there are more '<p' tags than matches; e.g. 3 paragraphs and 1 match
    * give true, 2 and 2 give false.
    */
   public static Boolean isJustified(String markup, Boolean perParagraph) {
      Matcher justifyMatcher = Pattern.compile("=\"justify\"").matcher(markup);
      Boolean result;
      if(perParagraph.booleanValue()) {
         boolean previousJustified = false;

         Matcher paragraphMatcher = Pattern.compile("<p").matcher(markup);
         while(paragraphMatcher.find()) {
            boolean justified = justifyMatcher.find();
            if(previousJustified && !justified) {
               return Boolean.valueOf(true);
            }
            previousJustified = justified;
         }

         result = Boolean.valueOf(false);
      } else {
         result = Boolean.valueOf(justifyMatcher.find());
      }

      return result;
   }

   @Override
   public final void onDetach() {
      super.onDetach();
      this.removeViews();
   }

   @Override
   public final boolean dispatchTouchEvent(MotionEvent event) {
      boolean handled;
      if(!this.getUserInteraction()) {
         handled = false;
      } else {
         handled = super.dispatchTouchEvent(event);
      }

      return handled;
   }

   /**
    * Creates the child view missing for the current mode, then shows the content. View work must
    * run on the main thread, so calls from other threads are posted. The text view is only created
    * once a source exists.
    */
   public final void ensureViews() {
      Runnable createViews = new Runnable() {
         @Override
         public final void run() {
            if(Boolean.valueOf(RichTextView.this.useWebView).booleanValue()) {
               if(RichTextView.this.webView == null) {
                  RichTextView owner = RichTextView.this;
                  byte height;
                  // Flow mode uses WRAP_CONTENT (-2) so the height follows the content; otherwise
                  // MATCH_PARENT (-1) fills this layout.
                  if(RichTextView.this.isFlowMode()) {
                     height = -2;
                  } else {
                     height = -1;
                  }

                  FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, height);
                  params.gravity = Gravity.CENTER;
                  owner.webView = new WebView(RichTextView.this.getContext());
                  // Scale 100 keeps page pixels at one-to-one, and the background is transparent.
                  // JavaScript is enabled and this object is exposed as PSCTextView, which the
                  // PageFinishedClient script calls back into.
                  owner.webView.setInitialScale(100);
                  owner.webView.setBackgroundColor(0);
                  owner.webView.setVerticalScrollBarEnabled(false);
                  owner.webView.setHorizontalScrollBarEnabled(false);
                  owner.webView.setLayerType(View.LAYER_TYPE_NONE, null);
                  owner.webView.getSettings().setJavaScriptEnabled(true);
                  owner.webView.addJavascriptInterface(RichTextView.this, "PSCTextView");
                  owner.addView(RichTextView.this.webView, params);
               }
            } else if(RichTextView.this.textView == null && RichTextView.this.source != null) {
               RichTextView owner = RichTextView.this;
               byte height;
               if(RichTextView.this.isFlowMode()) {
                  height = -2;
               } else {
                  height = -1;
               }

               FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, height);
               params.gravity = Gravity.CENTER;
               owner.textView = new AppCompatTextView(RichTextView.this.getContext(), null);
               // The pivot at 0,0 makes scale transforms anchor at the top-left corner. The view
               // stays invisible until the layout listener has sized it.
               owner.textView.setPaintFlags(owner.textView.getPaintFlags() | Paint.LINEAR_TEXT_FLAG);
               owner.textView.setPivotX(0.0F);
               owner.textView.setPivotY(0.0F);
               owner.textView.setVisibility(View.INVISIBLE);
               owner.textView.setIncludeFontPadding(false);
               owner.textView.setElegantTextHeight(true);
               owner.addView(RichTextView.this.textView, params);
            }

            // Runs even when no view was created, since showContent checks for the view, the
            // source output and the mode itself.
            RichTextView.this.showContent();
         }
      };
      if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
         createViews.run();
      } else {
         this.post(createViews);
      }

   }

   /**
    * Each runnable rechecks its field, because a posted removal may run after another call has
    * already cleared it. The web view is destroyed as well as detached.
    */
   public final void removeViews() {
      if(this.webView != null) {
         Runnable removeWebView = new Runnable() {
            @Override
            public final void run() {
               if(RichTextView.this.webView != null) {
                  RichTextView.this.removeView(RichTextView.this.webView);
                  RichTextView.this.webView.destroy();
                  RichTextView.this.webView = null;
               }

            }
         };
         if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
            removeWebView.run();
         } else {
            this.post(removeWebView);
         }
      }

      if(this.textView != null) {
         Runnable removeTextView = new Runnable() {
            @Override
            public final void run() {
               if(RichTextView.this.textView != null) {
                  RichTextView.this.removeView(RichTextView.this.textView);
                  RichTextView.this.textView = null;
               }

            }
         };
         if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
            removeTextView.run();
         } else {
            this.post(removeTextView);
         }
      }

   }

   public final String buildFontCss(Map content) {
      if(this.fontCss == null) {
         this.getContext().getApplicationContext().getFilesDir().getAbsolutePath();
         ArrayList families = (ArrayList)content.get("fonts");
         if(families != null) {
            StringBuilder css = new StringBuilder("<style type=\"text/css\">");
            Iterator familyIterator = families.iterator();

            while(familyIterator.hasNext()) {
               Map family = (Map)familyIterator.next();
               String familyId = (String)family.get("_id");
               Iterator fontIterator = ((ArrayList)family.get("fonts")).iterator();

               while(fontIterator.hasNext()) {
                  Map font = (Map)fontIterator.next();
                  // E.g. family id f1 and filename a.ttf give the path base + "/fonts/f1/a.ttf",
                  // which AssetFiles maps to the served file.
                  String path = HostConfig.getBasePath() + "/fonts/" + familyId + "/" + font.get("filename");
                  String url = "http://localhost:" + LocalServer.port + "/" + AssetFiles.getCachedPath(path);
                  String fontFace = String.format(Locale.ENGLISH, "@font-face { font-family: '%s'; font-style: %s; font-weight: %s; src: url('%s') format('truetype'); }", new Object[]{font.get("fullName"), font.get("style"), font.get("weight"), url});
                  css.append(fontFace);
               }
            }

            css.append("</style>");
            this.fontCss = css.toString();
         }
      }

      return this.fontCss;
   }

   /**
    * Returns a two-element list: spanned text, or null, and the html string. As side effects it
    * sets hasLines and useWebView. A missing constraint map throws. It runs both on the
    * HtmlLoadTask thread and on the main thread.
    */
   public final ArrayList<Object> buildContent(Map content) {
      ArrayList<Object> result = new ArrayList<>();
      String html = (String)content.get("html");
      ArrayList lines = (ArrayList)content.get("lines");
      String textflow = (String)content.get("textflow");
      Number scaleX = (Number)((Map)content.get("constraint")).get("scaleX");
      Number scaleY = (Number)((Map)content.get("constraint")).get("scaleY");
      Number width = (Number)((Map)content.get("constraint")).get("width");
      Boolean linesPresent;
      if(lines != null) {
         linesPresent = Boolean.valueOf(true);
      } else {
         linesPresent = Boolean.valueOf(false);
      }

      this.hasLines = linesPresent;
      Boolean webViewNeeded;
      // Data holding a "source" key forces native text. Without lines, mixed span line heights
      // force the web view. Otherwise justification decides, checked per paragraph only in flow
      // mode on API 26 and above, where TextView supports justification.
      if(this.data != null && this.data.containsKey("source")) {
         webViewNeeded = Boolean.valueOf(false);
      } else if(!linesPresent.booleanValue() && parseLineHeight(textflow) == null) {
         webViewNeeded = Boolean.valueOf(true);
      } else {
         webViewNeeded = isJustified(textflow, Boolean.valueOf(this.isFlowMode() && Build.VERSION.SDK_INT >= 26));
      }

      this.useWebView = webViewNeeded;
      SpannableStringBuilder spanned = null;
      if(this.hasLines.booleanValue()) {
         // Native per-line path: each line is parsed separately and the parts are joined into one
         // builder.
         if(!Boolean.valueOf(this.useWebView).booleanValue()) {
            this.loadFonts(content);
            this.lastLineCount = lines.size();
            int lineNumber = 1;
            spanned = null;

            for(Iterator lineIterator = lines.iterator(); lineIterator.hasNext(); ++lineNumber) {
               Map line = (Map)lineIterator.next();
               String flatContent = (String)line.get("flatContent");
               String textAlign = (String)line.get("textAlign");
               // "h" is floored, then scaled and floored again for the fixed ascent; e.g. "18.7"
               // gives 18, and with scaleX 1.5 the ascent is 27.
               float lineHeight = (int)Math.floor(Float.parseFloat((String)line.get("h")));
               int ascent = (int)Math.floor(scaleX.floatValue() * lineHeight);
               FixedAscentSpan ascentSpan = new FixedAscentSpan(ascent);
               AlignmentSpan.Standard alignment = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
               // Lines keep white-space pre, except justified lines, which drop it.
               String whiteSpace = "white-space=\"pre\"";
               if(textAlign != null) {
                  if(textAlign.equalsIgnoreCase("right")) {
                     alignment = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE);
                  } else if(textAlign.equalsIgnoreCase("center")) {
                     alignment = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
                  } else if(textAlign.equalsIgnoreCase("justify")) {
                     whiteSpace = "";
                  }
               }

               // Every opening span tag gets the white-space attribute and the horizontal scale to
               // three decimals, e.g. scale="1.500".
               String markup = flatContent.replace("<span", "<span " + whiteSpace + " scale=\"" + String.format(Locale.ENGLISH, "%.3f", new Object[]{Float.valueOf(scaleX.floatValue())}) + "\"");
               SpannableStringBuilder lineText;
               // The shared parser is created lazily and used under the class lock, so builds on
               // the background thread and on the main thread never parse at the same time.
               synchronized(HtmlSpanHandlers.class) {
                  if(HtmlSpanHandlers.instance == null) {
                     HtmlSpanHandlers.instance = new HtmlSpanHandlers();
                  }
                  lineText = HtmlSpanHandlers.instance.parse(markup);
               }

               // The separator goes between lines only, never after the last line.
               if(lineNumber != lines.size()) {
                  lineText.append(System.getProperty("line.separator"));
               }

               // Both spans cover the whole line including its separator.
               lineText.setSpan(ascentSpan, 0, lineText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
               lineText.setSpan(alignment, 0, lineText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
               if(spanned != null) {
                  spanned.append(lineText);
               } else {
                  spanned = lineText;
               }
            }
         } else {
            // Web-view line path: the template becomes an outer div with a top-left scale
            // transform; e.g. scaleX 1.5, scaleY 1 and width 300.7 give "scaleX(1.500000)
            // scaleY(1.000000); width: 300;".
            String template = "<div style=\" \">".replace("%", "%%").replaceFirst("<div style=\" ", "<div style=\" overflow: hidden; transform-origin: 0px 0px; transform: scaleX(%f) scaleY(%f); width: %d; height: 100%%; ");
            String body = String.format(Locale.ENGLISH, template, new Object[]{Double.valueOf(scaleX.doubleValue()), Double.valueOf(scaleY.doubleValue()), Integer.valueOf(width.intValue())});
            Iterator lineIterator = lines.iterator();

            while(lineIterator.hasNext()) {
               Map line = (Map)lineIterator.next();
               String lineContent = (String)line.get("content");
               String textAlign = (String)line.get("textAlign");
               // Each line is placed absolutely at its rounded y, e.g. "12.6" gives top 13px.
               int top = Math.round(Float.parseFloat((String)line.get("y")));
               if(textAlign == null) {
                  textAlign = "left";
               }

               String whiteSpace;
               String textAlignLast;
               // Justified lines use nowrap with text-align-last: justify, so a single line still
               // stretches to the full width. Other lines keep their spacing with pre.
               if(textAlign.equalsIgnoreCase("justify")) {
                  whiteSpace = "nowrap";
                  textAlignLast = "text-align-last: justify;";
               } else {
                  whiteSpace = "pre";
                  textAlignLast = "";
               }

               // The inner width uses the Number's own text, e.g. 300.7px, while the outer div
               // uses the truncated integer.
               body = body + "<div style=\"text-align: " + textAlign + "; " + textAlignLast + " display: block; white-space: " + whiteSpace + "; position: absolute; top: " + top + "px; width: " + width + "px;\">" + lineContent + "</div>";
            }

            String closedBody = body + "</div>";
            html = String.format(Locale.ENGLISH, "<html><head><style type=\"text/css\">%s</style>%s</head><body style=\"margin: 0; pointer-events: none; overflow: hidden;\">%s</body></html>", new Object[]{"p { margin: 0px 0px 0px 0px; padding: 0; }", this.buildFontCss(content), closedBody});
            // The line-based html is complete here, so hasLines is cleared.
            this.hasLines = Boolean.valueOf(false);
         }
      } else {
         if(!Boolean.valueOf(this.useWebView).booleanValue()) {
            // Native no-lines path. The line height is read from the markup before any rewriting.
            // Empty spans get a non-breaking space, but spans holding only a line break stay
            // without one.
            String lineHeight = parseLineHeight(textflow);
            this.loadFonts(content);
            String markup = textflow.replace("<span", "<span scale=\"" + String.format(Locale.ENGLISH, "%.3f", new Object[]{Float.valueOf(scaleX.floatValue())}) + "\"").replace("></span>", ">&nbsp;</span>").replace("><br/>&nbsp;</span>", "><br/></span>");
            if(lineHeight != null) {
               // Span-level integer percentages are removed and every paragraph gets the ratio
               // relative to 120%; e.g. "150%" gives 1.5 / 1.2 * 100 = 125.0%.
               float ratio = Float.parseFloat(lineHeight.substring(0, lineHeight.length() - 1)) / 100.0F;
               markup = markup.replaceAll("lineHeight=\"[0-9]+%\"", "").replace("<p", "<p lineHeight=\"" + ratio / 1.2F * 100.0F + "%\"");
            }

            synchronized(HtmlSpanHandlers.class) {
               if(HtmlSpanHandlers.instance == null) {
                  HtmlSpanHandlers.instance = new HtmlSpanHandlers();
               }
               spanned = HtmlSpanHandlers.instance.parse(markup);
            }
         }

         // This html is built even for native text, so the layout listener can later switch to the
         // web view. Percent signs are doubled first so the content's own % survives
         // String.format. The first div in the content html receives the scale transform.
         String template = html.replace("%", "%%").replaceFirst("<div style=\" ", "<div style=\" overflow: hidden; transform-origin: 0px 0px; transform: scaleX(%f) scaleY(%f); width: %d; height: 100%%; ");
         Locale locale = Locale.ENGLISH;
         Double scaleXValue = Double.valueOf(scaleX.doubleValue());
         Double scaleYValue = Double.valueOf(scaleY.doubleValue());
         Integer widthValue = Integer.valueOf(width.intValue());
         String body = String.format(locale, template, new Object[]{scaleXValue, scaleYValue, widthValue});
         String paragraphCss = "p { margin: 0px 0px 0px 0px; padding: 0; }";
         String fontFaces = this.buildFontCss(content);
         // The final replace wraps the text between the first div's opening tag and the last
         // following </div> in an extra plain div. The . in that pattern does not cross line
         // breaks.
         html = String.format(locale, "<html><head><style type=\"text/css\">%s</style>%s</head><body style=\"margin: 0; pointer-events: none; overflow: hidden;\">%s</body></html>", new Object[]{paragraphCss, fontFaces, body}).replaceFirst("(<div[^>]+>)(.*)(<\\/div>)", "$1<div>$2</div>$3");
      }

      result.add(spanned);
      result.add(html);
      return result;
   }

   @Override
   public final AnimationTrack createOpacityAnimation(Number opacity) {
      AnimationTrack track = super.createOpacityAnimation(opacity);
      track.done = false;
      return track;
   }

   /**
    * True only when the source has no "lines" key and data's "mode" is a Number whose int value is
    * 1, e.g. 1.0.
    */
   public final boolean isFlowMode() {
      boolean flowMode;
      if(this.source != null && this.source.containsKey("lines")) {
         flowMode = false;
      } else {
         flowMode = false;
         if(this.data != null) {
            Map data = this.data;
            if(data.get("mode") instanceof Number) {
               if(((Number)this.data.get("mode")).intValue() == 1) {
                  flowMode = true;
               }
            }
         }
      }

      return flowMode;
   }

   @Override
   public final AnimationTrack createTransformAnimation(Map transform) {
      // When the current size is nonzero, a copy of the transform carries that measured size,
      // leaving the caller's map untouched. Flow mode animates a clip rect instead of the
      // transform.
      int width = this.getCurrentWidth();
      int height = this.getCurrentHeight();
      Map values = transform;
      if(width + height != 0) {
         values = new HashMap(transform);
         values.put("width", this.getCurrentWidth());
         values.put("height", this.getCurrentHeight());
      }

      AnimationTrack track;
      if(this.isFlowMode()) {
         track = this.createClipRectAnimation(values);
      } else {
         track = super.createTransformAnimation(values);
      }

      return track;
   }

   public final void showContent() {
      // The page loads with the local server as base URL so the font URLs resolve. In flow mode
      // PageFinishedClient reports the rendered height back through receivedFromJavascript.
      if(Boolean.valueOf(this.useWebView).booleanValue() && this.html != null && this.webView != null) {
         if(this.isFlowMode()) {
            this.webView.setWebViewClient(new PageFinishedClient());
         }

         this.webView.loadDataWithBaseURL("http://localhost:" + LocalServer.port + "/", this.html, "text/html", "UTF-8", (String)null);
      } else if(!Boolean.valueOf(this.useWebView).booleanValue() && this.spannedText != null && this.textView != null) {
         // The listener is added before setText, so the layout this triggers is measured. In flow
         // mode on API 26 and above, inter-word justification is turned on when any justify
         // attribute exists.
         this.textView.addOnLayoutChangeListener(this.layoutListener);
         this.textView.setText(this.spannedText);
         this.textView.requestLayout();
         String textflow = (String)this.source.get("textflow");
         if(this.isFlowMode() && Build.VERSION.SDK_INT >= 26 && isJustified(textflow, Boolean.valueOf(false)).booleanValue()) {
            this.textView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
         }
      }

   }

   /**
    * Fills the shared TypefaceCache keyed by fullName, skipping names already cached. A font file
    * that fails to load leaves no cache entry. The pass runs once until fontsLoaded is reset.
    */
   public final void loadFonts(Map content) {
      if(!Boolean.valueOf(this.fontsLoaded).booleanValue()) {
         ArrayList families = (ArrayList)content.get("fonts");
         if(families != null) {
            Iterator familyIterator = families.iterator();

            while(familyIterator.hasNext()) {
               Map family = (Map)familyIterator.next();
               String familyId = (String)family.get("_id");
               Iterator fontIterator = ((ArrayList)family.get("fonts")).iterator();

               while(fontIterator.hasNext()) {
                  Map font = (Map)fontIterator.next();
                  String fullName = (String)font.get("fullName");
                  Typeface cached;
                  if(TypefaceCache.typefaces.containsKey(fullName)) {
                     cached = TypefaceCache.typefaces.get(fullName);
                  } else {
                     cached = null;
                  }

                  if(cached == null) {
                     String name = (String)font.get("fullName");
                     if(!TypefaceCache.typefaces.containsKey(name)) {
                        String fileName = (String)font.get("filename");
                        File file = AssetFiles.getFile(HostConfig.getBasePath() + "/fonts/" + familyId + "/" + fileName);

                        try {
                           Typeface typeface = Typeface.createFromFile(file);
                           TypefaceCache.typefaces.put(name, typeface);
                        } catch (Exception e) {
                           // a font that cannot be loaded is skipped
                           ErrorReporter.getInstance();
                        }
                     }
                  }
               }
            }
         }

         this.fontsLoaded = Boolean.valueOf(true);
      }

   }

   @Override
   public final void onAttach() {
      super.onAttach();
      this.ensureViews();
   }

   /**
    * A zero height, null params or an unchanged height leaves the view alone and returns false.
    * Otherwise the size becomes the current width and the given height, each plus the shadow
    * bounds; e.g. width 200, height 65 and bounds 4x6 give 204x71.
    */
   public final boolean applyHeight(View view, int height, FrameLayout.LayoutParams params) {
      if(height != 0 && params != null && params.height != height) {
         int width = this.getCurrentWidth();
         params.width = this.shadowBounds.width() + width;
         params.height = this.shadowBounds.height() + height;
         view.setLayoutParams(params);
         return true;
      }

      return false;
   }

   public void setSource(Map source) {
      Boolean wasEmpty;
      if(this.source == null) {
         wasEmpty = Boolean.valueOf(true);
      } else {
         wasEmpty = Boolean.valueOf(false);
      }

      // Passing the same map instance again changes nothing; a different instance, or null, resets
      // all derived state.
      boolean changed;
      if(this.source != source) {
         changed = true;
      } else {
         changed = false;
      }

      if(changed) {
         // Captured before anything is reset, so a change that arrives during a running build is
         // also built in the background.
         boolean building = this.loadTask != null && this.loadTask.getStatus() != AsyncTask.Status.FINISHED;
         this.source = source;
         this.spannedText = null;
         this.html = null;
         this.fontCss = null;
         this.fontsLoaded = Boolean.valueOf(false);
         this.useWebView = Boolean.valueOf(false);
         this.hasLines = Boolean.valueOf(false);
         this.lastLineCount = -1;
         if(source != null) {
            boolean withLines = true;
            if((ArrayList)source.get("lines") == null) {
               withLines = false;
            }

            // The first source, any source with lines, and any change made while a build is still
            // running are built off the main thread. Other changes are built and shown
            // synchronously.
            if(wasEmpty.booleanValue() || withLines || building) {
               this.loadTask = (HtmlLoadTask)(new HtmlLoadTask()).execute(new Map[]{this.source});
               return;
            }

            // Synchronous path: the result is stored and the child views are rebuilt at once.
            ArrayList<Object> built = this.buildContent(this.source);
            this.spannedText = (SpannableStringBuilder)built.get(0);
            this.html = (String)built.get(1);
            this.removeViews();
            this.ensureViews();
         }
      }

   }

   @Override
   public void setTransform(Map transform) {
      // In flow mode the width is passed on as a double and the height gains 2; e.g. height 40
      // becomes 42.0.
      if(this.isFlowMode()) {
         Map values = new HashMap(transform);
         values.put("width", ((Number)transform.get("width")).doubleValue());
         values.put("height", ((Number)transform.get("height")).doubleValue() + 2.0D);
         transform = values;
      }

      super.setTransform(transform);
   }

   @Override
   public final void drawShadows(Canvas canvas) {
      int width = this.getCurrentWidth();
      width += this.shadowBounds.width();
      int height = this.getCurrentHeight();
      height += this.shadowBounds.height();
      if(width != 0 && height != 0) {
         if(shadows.size() > 0) {
            Map<String, Object> shadow = shadows.get(0);
            float dx = ((Number)shadow.get("x")).floatValue();
            float dy = ((Number)shadow.get("y")).floatValue();
            float blur = ((Number)shadow.get("blur")).floatValue();
            if(blur == 0.0F) {
               blur = 0.01F;
            }

            if(this.textView != null) {
               this.textView.setShadowLayer(blur, dx, dy, ShadowLayout.shadowColor(shadow, true));
            }
         }
      }

   }

   @Override
   public final boolean onInterceptTouchEvent(MotionEvent event) {
      // In web view mode this layout takes every touch, so the web view never receives any.
      return Boolean.valueOf(this.useWebView).booleanValue();
   }

   /**
    * Builds content off the main thread and applies it in onPostExecute on the main thread.
    * taskSource remembers which source the build belongs to.
    */
   public final class HtmlLoadTask extends AsyncTask {
      private Map taskSource = null;

      @Override
      public final Object doInBackground(Object[] params) {
         Map[] sources = (Map[])params;
         this.taskSource = sources[0];
         RichTextView.this.fontCss = null;
         // Font state is cleared again here, since buildContent reads and fills these caches.
         RichTextView.this.fontsLoaded = Boolean.valueOf(false);
         return RichTextView.this.buildContent(sources[0]);
      }

      @Override
      public final void onPostExecute(Object built) {
         ArrayList content = (ArrayList)built;
         // A result built for an older source is discarded, because setSource has replaced the
         // source meanwhile.
         if(RichTextView.this.source != this.taskSource) {
            return;
         }
         RichTextView.this.spannedText = (SpannableStringBuilder)content.get(0);
         RichTextView.this.html = (String)content.get(1);
         RichTextView.this.removeViews();
         RichTextView.this.ensureViews();
      }
   }

   @JavascriptInterface
   public void receivedFromJavascript(final int height) {
      this.post(new Runnable() {
         @Override
         public final void run() {
            if(RichTextView.this.webView != null) {
               FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)RichTextView.this.webView.getLayoutParams();
               RichTextView.this.applyHeight(RichTextView.this.webView, height, params);
               params = (FrameLayout.LayoutParams)RichTextView.this.getLayoutParams();
               RichTextView.this.applyHeight(RichTextView.this, height, params);
            }

         }
      });
   }
}
