package com.taltero.mobile.core.sync;

import android.content.Context;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.dictionary.PartOfSpeechMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/// Component that parses AtokMobile dictionary text files that are accepted
/// by the Atok sync service
public abstract class DictionaryTextParser {	
	
	/// Whitespace characters for trimming
	private static final char[] whitespaceChars = { ' ', '　' };
	
	private static boolean containsChar(char[] range, char item) {
		
		for (char c : range) {
			if (c == item) {
				return true;
			};
		}
		return false;
	}
	
	// A listener class that all different scenarios of dictionary file parsing must implement
	public interface DictionaryLineListener {
		/// Called to report a parsed word (null for an unparsable line) together with the
		/// original line text. Return false to stop parsing lines.
		boolean onWord(Word word, String originalText) throws DictionaryFormatException, DictionaryDataException, IOException;
		
		/// Called to report an error code. 
		void onError(int errorCode) throws DictionaryFormatException, IOException;
	}
	
	/// A format exception, e.g. for a line that does not end with CR LF
	public static class DictionaryFormatException extends Exception {
		
		public DictionaryFormatException( String errorMessage ) {
			super( errorMessage );
		}
	}
	
	/// A data exception that listeners may throw while handling parsed words
	public static class DictionaryDataException extends Exception {
		
		public DictionaryDataException( String errorMessage ) {
			super( errorMessage );
		}
	}
	
	
	private static boolean isHeaderLine( String line ) {
		
		if (line == null || line.length() == 0) {
			return false;
		}
		line = line.toUpperCase();
		if (line.startsWith("!!DICUT")) {
			// This is mobile dictionary dump format
			return true;
		}
		else if (line.startsWith("!!ATOK_TANGO_TEXT_HEADER")) {
			// This is Windows text format
			return true;
		}
		else if (line.startsWith("!!ATOK SYNC FOR MOBILE")) {
			return true;
		}
		return false;
	}
	
	/// Reads CR LF terminated lines, checks the header and reports each data line to the listener
	private static void parseLines( Reader input, DictionaryLineListener listener )
			throws DictionaryFormatException, DictionaryDataException, IOException {
		
		int current;
		char[] lineBuffer = new char[40];
		int bufferPos = 0;
		
		// There has to be a header at the very beginning
		boolean headerEncountered = false;
		
		while ((current = input.read()) != -1) {
			
			if (current == '\n') {			

				// Parse the line
				if (bufferPos > 0 &&
					bufferPos <= lineBuffer.length &&
					lineBuffer[bufferPos-1] == '\r') {
					
					String line = String.valueOf(lineBuffer, 0, bufferPos-1);
					
					if (!headerEncountered) {
						if (!isHeaderLine(line)) {
							// Bad header
							listener.onError(3);
							return;
						}
						headerEncountered = true;
					}
					
					// Trim leading/trailing half-width and full-width spaces
					String trimmedLine = DictionaryTextParser.trimChars(line, whitespaceChars);
					
					if (trimmedLine.length() == 0 ||
						trimmedLine.startsWith("!!")) {
						// Ignore empty lines and commands
						lineBuffer = new char[40];
					}
					else {					
						// We have a line
						// Delegate the further parsing to listener callback. Break if requested
						
						if (!listener.onWord(parseWord(trimmedLine), line)) {
							return;
						}
						lineBuffer = new char[40];
					}
				}
				else {
					throw new DictionaryFormatException("");
				}
				bufferPos = 0;
			}
			else {
				// Append the character to the line buffer
				if (bufferPos >= lineBuffer.length) {
					// Extend the buffer
					char[] largerBuffer = new char[lineBuffer.length + 40];
					System.arraycopy(lineBuffer, 0, largerBuffer, 0, lineBuffer.length);
					lineBuffer = largerBuffer;
				}
				lineBuffer[bufferPos++] = (char)current;
			}
		}
	}
	
	public static void parseFile(
			File file,
			DictionaryLineListener listener)
					throws DictionaryFormatException, DictionaryDataException, IOException {
		parseFileWithEncoding(
				file,
				listener,
				"UTF-8");
	}
	
	private static void parseFileWithEncoding(
			File                     file,
			DictionaryLineListener   listener,
			String                   encoding )
					throws DictionaryFormatException, DictionaryDataException, IOException {
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(
					new InputStreamReader( new FileInputStream(file), encoding)
				);
			// Start parsing the file
			parseLines(reader, listener);
		}
		catch (FileNotFoundException ex) {
			// File not found
			listener.onError(1);
		}
		catch (IOException ex) {
			// Read error
			listener.onError(3);
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException ex) {
				}
			}
		}
	}		
	
	private static String trimChars( String text, char[] chars ) {
		int start = 0;
		int end = text.length();
		
		// Trim from leading position
		while (start < end) {
			if (!containsChar(chars, text.charAt(start))) {
				break;
			}
			start++;
		}		
		// Trim from trailing position
		while (end > start) {
			if (!containsChar(chars, text.charAt(end-1))) {
				break;
			}
			end--;
		}
		// Return the remaining string
		if (end > start) {
			return text.substring(start, end);
		}
		return "";
	}
	
	/// Parses a dictionary file line for the word it contains. Returns null for unparsable lines.
	public static Word parseWord( String line ) {

		if (line == null || line.length() == 0) {
			return null;
		}
		
		String[] tokens = line.split("\t", 3);
		if (tokens.length < 3) {
			return null;
		}
		
		// Build the word instance
		String yomi = tokens[0];
		String jisho = tokens[1];
		String hinshi = tokens[2];
		
		Context context = BaseAtok.getInstance();

		int hinshiIndex = PartOfSpeechMap.getPartOfSpeechIndex(context, hinshi);
		if (hinshiIndex == -1) {
			hinshiIndex =
				PartOfSpeechMap.getPartOfSpeechIndex(context,
					trimChars(hinshi, new char[]{}));
		}
		if (hinshiIndex == -1) {
			return null;
		}
		
		return Word.obtain(
			yomi,
			jisho,
            hinshiIndex);
 	}
}
