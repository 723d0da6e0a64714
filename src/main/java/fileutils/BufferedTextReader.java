package fileutils;

import java.io.BufferedReader;
import java.io.Reader;

/**
 * A buffered reader over text, read line by line.
 */
public class BufferedTextReader extends BufferedReader {

    public BufferedTextReader(Reader in) {
        super(in);
    }
}
