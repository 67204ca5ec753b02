// Stand-in for the web page that embeds the applet: it starts the applet with the name=value arguments as
// parameters and calls the method named on each input line.
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadPage implements AppletStub
{
    private final Map<String, String> parameters = new HashMap<String, String>();

    public static void main(String[] args) throws Exception
    {
        final DownloadPage page = new DownloadPage();
        for (final String arg : args)
        {
            final String[] pair = arg.split("=", 2);
            page.parameters.put(pair[0], pair[1]);
        }

        final DownloadApplet applet = new DownloadApplet();
        applet.setStub(page);
        applet.init();

        final BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null;)
        {
            if (!line.trim().isEmpty())
                DownloadApplet.class.getMethod(line.trim()).invoke(applet);
        }
    }

    public String getParameter(String name)
    {
        return parameters.get(name);
    }

    public boolean isActive()
    {
        // Always true here, though start() is never called; a browser's stub is active only after
        // start.
        return true;
    }

    public URL getDocumentBase()
    {
        // Null here, unlike a browser, which gives the page's URL.
        return null;
    }

    public URL getCodeBase()
    {
        return null;
    }

    public AppletContext getAppletContext()
    {
        return null;
    }

    public void appletResize(int width, int height)
    {
    }
}
