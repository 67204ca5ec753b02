// Stand-in for the browser Java Plug-in's JSObject, the applet's handle on its page's window.
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject
{
    public static JSObject getWindow(Applet applet) throws JSException
    {
        // Always throws here, unlike the Java Plug-in, which returns the page's window.
        throw new JSException("No browser page holds this applet");
    }

    public abstract Object eval(String script) throws JSException;
}
