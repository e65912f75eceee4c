package java.net;

import java.io.InputStream;

/** This is *NOT* an implementation of the JDK URL class but a dummy
    version.
*/

public class URL
{
    public URL(String urlString)
    {
    }

    /**
     * Always returns null, so callers get no stream to read.
     */
    public InputStream openStream()
    {
	return null;
    }
}
