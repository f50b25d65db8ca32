package org.ralratia.aoqml.util;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reader that drops carriage return characters from the wrapped reader.
 * The single character read skips carriage returns as the bulk read does.
 */
public class CRLFReadFilter extends FilterReader {
    public CRLFReadFilter(Reader in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int character = super.read();
        // Loops so that several carriage returns in a row are all skipped. End of stream (-1) is
        // passed through.
        while (character == '\r') {
            character = super.read();
        }
        return character;
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        // Reads into a scratch buffer and shifts the kept characters left. For example, "a\r\nb"
        // read as 4 chars becomes "a\nb" and returns 3.
        char[] plainText = new char[off + len];
        int maxread = super.read(plainText, off, len);
        int skipped = 0;
        for (int i = 0; i < maxread; i++) {
            if (plainText[off + i] == '\r') {
                skipped++;
                continue;
            }
            cbuf[off + i - skipped] = plainText[off + i];
        }
        return maxread - skipped;
    }
}
