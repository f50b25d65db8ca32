/*
 * Reads a CRLF text through CRLFReadFilter once a character at a time and once in bulk. Both reads
 * must drop the carriage returns and keep the line feeds.
 */
package org.ralratia.aoqml.util;

import java.io.StringReader;

import org.junit.Assert;
import org.junit.Test;

/** CRLFReadFilter drops carriage returns alike when read a character at a time and in bulk. */
public class CRLFReadFilterTest {

    @Test
    public void singleAndBulkReadKeepTheLineFeeds() throws Exception {
        String text = "<scene>\r\n<p/>\r\n</scene>";
        CRLFReadFilter single = new CRLFReadFilter(new StringReader(text));
        StringBuilder read = new StringBuilder();
        for (int c = single.read(); c != -1; c = single.read()) {
            read.append((char) c);
        }
        char[] buffer = new char[64];
        // One bulk read into a buffer larger than the text; count is the number of characters left
        // after filtering.
        int count = new CRLFReadFilter(new StringReader(text)).read(buffer, 0, buffer.length);
        Assert.assertEquals("<scene>\n<p/>\n</scene>", read.toString());
        Assert.assertEquals(read.toString(), new String(buffer, 0, count));
    }
}
