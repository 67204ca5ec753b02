/*
 * Lets a web page pick a local folder and then download a list of zip archives into it, reporting
 * back to the page by evaluating JavaScript calls. browse stores the chosen folder in path, which
 * download later reads on a background thread, so browse is expected to run first. download reads
 * the comma-separated applet parameters pks, files and patients as parallel lists and fetches each
 * archive from a URL built from the url parameter. cancel sets a flag that is checked between
 * archives, and each outcome ends in a call to complete, error, log or selected on the page.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;

import javax.swing.JApplet;
import javax.swing.JFileChooser;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class DownloadApplet extends JApplet
{
    private String path;
    /**
     * Volatile so a write from cancel is seen by the download thread, which checks it only before
     * each archive, so an archive already in progress still finishes.
     */
    private volatile boolean cancelled;

    @Override
    public void init()
    {
        exec("init()");
    }

    public void browse()
    {
        // The chooser runs with the applet's own privileges; a cancelled dialog returns the
        // previous path, so an earlier choice survives.
        path = AccessController.doPrivileged
        (
            new PrivilegedAction<String>()
            {
                public String run()
                {
                    JFileChooser fileChooser = new JFileChooser();
                    fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

                    if (fileChooser.showOpenDialog(DownloadApplet.this) == JFileChooser.APPROVE_OPTION)
                        return fileChooser.getSelectedFile().getPath();

                    return path;
                }
            }
        );
        
        // This also re-reports an earlier folder after a cancelled dialog.
        if (path != null)
            selected(path);
    }
    
    public void download()
    {
        cancelled = false;
        // Runs on a new thread so the page's call returns at once; the result passed to complete
        // is true when cancel stopped the loop and false when every archive was fetched.
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    complete
                    (
                        AccessController.doPrivileged
                        (
                            new PrivilegedExceptionAction<Boolean>()
                            {
                                public Boolean run() throws Exception
                                {
                                    // The lists are matched by index, so files and patients need
                                    // at least as many entries as pks.
                                    final String[] pks = getParameter("pks").split(",");
                                    final String[] files = getParameter("files").split(",");
                                    final String[] patients = getParameter("patients").split(",");
                                    
                                    for (int i = 0; i < pks.length; ++i)
                                    {
                                        if (cancelled)
                                            return true;
                                        
                                        final String pk = pks[i];
                                        // The url parameter is a MessageFormat pattern whose {0}
                                        // takes the key, e.g. a pattern ending "?pk={0}" with key
                                        // 17 gives "?pk=17".
                                        final String url = MessageFormat.format(getParameter("url"), pk);                                        
                                        final HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
                                        
                                        // The counter is one-based, so the first of three archives
                                        // reads "1/3".
                                        log(String.format("Downloading study %s/%s: %s", i+1, pks.length, patients[i]));
                                        // An archive name that leads out of the chosen folder
                                        // aborts the whole run with an IOException.
                                        final File file = resolve(path, files[i] + ".zip");
                                        copy(connection.getInputStream(), new FileOutputStream(file), true, true);
                                    }
                                    
                                    return false;
                                }
                            }
                        )
                    );
                }
                catch (PrivilegedActionException e)
                {
                    // getException gives the checked exception thrown inside run; its message goes
                    // to the page and complete is not called.
                    error(e.getException().getMessage());
                }
            }
        }.start();
    }
    
    public void cancel()
    {
        cancelled = true;
    }
    
    // Resolves a file name inside the given folder, rejecting names that lead out of it
    private static File resolve(String base, String name) throws IOException
    {
        final File file = new File(base, name);
        // Adding a trailing separator stops a sibling such as "/data/out2" from passing a prefix
        // check against "/data/out".
        String dirPath = new File(base, ".").getCanonicalPath();
        if (!dirPath.endsWith(File.separator))
            dirPath += File.separator;
        
        if (!file.getCanonicalPath().startsWith(dirPath))
            throw new IOException("Invalid file name: " + name);
        
        return file;
    }
    
    private void error(String error)
    {
        exec(String.format("error('%s')", escape(error)));
    }

    private void log(String message)
    {
        exec(String.format("log('%s')", escape(message.trim())));
    }
    
    private void complete(Boolean cancelled)
    {
        // A Boolean prints as a bare true or false literal, so it needs no quoting.
        exec(String.format("complete(%s)", cancelled));
    }
    
    private void selected(String path)
    {
        exec(String.format("selected('%s')", escape(path)));
    }
    
    // Makes text safe to embed in a single-quoted JavaScript string literal
    private static String escape(String text)
    {
        if (text == null)
            return null;
        
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
    
    private void exec(String cmd)
    {
        // A JSException from eval is ignored, so a failed page call never stops a download.
        System.out.println(cmd);
        
        try
        {
            JSObject.getWindow(this).eval(cmd);
        }
        catch (JSException e) {}
    }
    
    public static void copy(InputStream input, OutputStream output, boolean closeOutput, boolean closeInput) throws IOException
    {
        // Copies in 4096-byte chunks until read returns -1; finally closes the requested streams
        // even if copying fails, input first.
        byte[] buffer = new byte[4096];        
        try
        {
            for (int  n = 0; (n = input.read(buffer)) != -1;)
                output.write(buffer, 0, n);
        }
        finally
        {
            if (closeInput)
                input.close();
            if (closeOutput)
                output.close();
        }
    }
}
