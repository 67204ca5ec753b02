// Stand-in for the browser Java Plug-in's JSException, thrown when a call on the page fails.
package netscape.javascript;

public class JSException extends RuntimeException
{
    public JSException(String message)
    {
        super(message);
    }
}
