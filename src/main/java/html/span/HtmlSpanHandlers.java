/*
 * Installs the shared RendererDelegate, creating one with arguments 2 and 0 if none exists, and
 * routes "span" tags to PreTextStyler.
 */
package html.span;

import app.core.RendererDelegate;

import spanner.TagHandlerRegistry;

public final class HtmlSpanHandlers extends TagHandlerRegistry
{
    public static HtmlSpanHandlers instance;

    public HtmlSpanHandlers()
    {
        super();
        
        if(RendererDelegate.instance == null)
            RendererDelegate.instance = new RendererDelegate(2, 0);

        delegate = RendererDelegate.instance;

        register("span", new PreTextStyler());
    }
}
