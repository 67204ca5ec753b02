import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class DownloadAppletTest
{
    /**
     * Gives each test a fresh root folder, so downloads from one test never satisfy another's file
     * checks.
     */
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    /**
     * Holds a whole name=value page argument. Its {0} is filled with a study's pk, as the expected
     * /study/1 bytes show.
     */
    private static String url;

    // Serves each path slowly as its own bytes, and 404 for the key "missing"
    @BeforeClass
    public static void serve() throws Exception
    {
        // Port 0 lets the system pick a free port, which is read back when url is built.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            final String path = exchange.getRequestURI().getPath();
            // The half-second delay per request is what lets the cancel line in
            // cancelStopsDownload arrive before the second study is fetched.
            LockSupport.parkNanos(500000000);
            // Length 0 sends a chunked body, so the 404 answer still carries the path as its body.
            exchange.sendResponseHeaders(path.endsWith("missing") ? 404 : 200, 0);
            // Writing the path back means study 1 saves exactly the bytes of "/study/1".
            exchange.getResponseBody().write(path.getBytes());
            exchange.close();
        });
        server.start();
        url = "url=http://127.0.0.1:" + server.getAddress().getPort() + "/study/{0}";
    }

    // Runs the page on the input lines; approves the first browse with the folder, if any, and cancels the rest
    private static String page(final String input, final File folder, final String... params) throws Exception
    {
        final PrintStream out = System.out;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush makes each printed line visible to the polling below without waiting for
        // close.
        System.setOut(new PrintStream(bytes, true));
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        // main runs on its own thread because a modal chooser would block it; the loop here is
        // what closes the chooser.
        final Future<Object> page = Executors.newSingleThreadExecutor().submit(() ->
        {
            DownloadPage.main(params);
            return null;
        });
        // Polls every 100 ms for at most about 10 s; the sleep sits in the update clause so it
        // runs after each check.
        for (int i = 0; i < 100 && !page.isDone(); ++i, Thread.sleep(100))
        {
            for (final Window window : Window.getWindows())
            {
                if (window.isShowing() && window instanceof JDialog)
                {
                    // Any showing JDialog is taken as the chooser, with the JFileChooser as its
                    // first content component.
                    final JFileChooser chooser = (JFileChooser)((JDialog)window).getContentPane().getComponent(0);
                    // Swing components are touched only on the event thread, and waiting lets the
                    // next poll see the dialog closed.
                    SwingUtilities.invokeAndWait(() ->
                    {
                        chooser.setSelectedFile(folder);
                        // Approves only until the applet has printed a selection; every later
                        // chooser, and every chooser when folder is null, is cancelled.
                        if (folder == null || bytes.toString().contains("selected"))
                            chooser.cancelSelection();
                        else
                            chooser.approveSelection();
                    });
                }
            }
        }
        // Rethrows any failure of main, wrapped, and fails the test if main has not ended within
        // 10 s.
        page.get(10, TimeUnit.SECONDS);
        // Downloads outlive main's return, so waits up to 10 s for a complete( or error( call;
        // (?s) lets the pattern cross lines.
        for (int i = 0; i < 100 && input.contains("download") && !bytes.toString().matches("(?s).*(complete|error)\\(.*"); ++i)
            Thread.sleep(100);
        System.setOut(out);
        return bytes.toString();
    }

    @Test
    public void initCallsPage() throws Exception
    {
        assertEquals("init()\n", page("", null));
    }

    @Test
    public void browseSelectsFolderOrNothing() throws Exception
    {
        final File folder = temp.newFolder("it's");
        // The folder name holds an apostrophe, which the printed call is expected to escape as \'.
        assertEquals("init()\nselected('" + folder.getPath().replace("'", "\\'") + "')\n", page("browse\n", folder));
        assertEquals("init()\n", page("browse\n", null));
    }

    @Test
    public void downloadWritesEachStudy() throws Exception
    {
        final File folder = temp.getRoot();
        // The pks, files and patients lists pair up by position, so pk 1 is written to a.zip and
        // logged as Doe, 1/2.
        assertEquals("init()\nselected('" + folder + "')\nselected('" + folder + "')\nlog('Downloading study 1/2: Doe')\nlog('Downloading study 2/2: O\\'Roe')\ncomplete(false)\n",
            page("cancel\nbrowse\nbrowse\ndownload\n", folder, url, "pks=1,2", "files=a,b", "patients=Doe,O'Roe"));
        assertArrayEquals("/study/1".getBytes(), Files.readAllBytes(new File(folder, "a.zip").toPath()));
        assertArrayEquals("/study/2".getBytes(), Files.readAllBytes(new File(folder, "b.zip").toPath()));
    }

    @Test
    public void downloadReportsWhatWentWrong() throws Exception
    {
        final File folder = temp.newFolder("chosen");
        // The name ../c would leave the chosen folder, so it is reported and c.zip is never
        // written in the folder above.
        assertEquals("error('Invalid file name: ../c.zip')", last(page("browse\ndownload\n", folder, url, "pks=1,2", "files=../c,d", "patients=Doe,Roe")));
        assertFalse(new File(temp.getRoot(), "c.zip").exists());
        // substring(4) drops "url=", so the expected error names the requested URL that got the
        // 404.
        assertEquals("error('" + url.substring(4).replace("{0}", "missing") + "')", last(page("browse\ndownload\n", folder, url, "pks=missing", "files=x", "patients=Doe")));
    }

    @Test
    public void cancelStopsDownload() throws Exception
    {
        // The cancel arrives during the delayed first request, so complete reports true and b.zip
        // is never created.
        assertEquals("complete(true)", last(page("browse\ndownload\ncancel\n", temp.getRoot(), url, "pks=1,2", "files=a,b", "patients=Doe,Roe")));
        assertFalse(new File(temp.getRoot(), "b.zip").exists());
    }

    private static String last(final String output)
    {
        // split drops trailing empty strings, so the final newline does not yield an empty last
        // line.
        final String[] lines = output.split("\n");
        return lines[lines.length - 1];
    }
}
