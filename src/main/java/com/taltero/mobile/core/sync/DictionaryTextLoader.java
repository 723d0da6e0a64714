package com.taltero.mobile.core.sync;

import android.content.Context;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.dictionary.PartOfSpeechMap;

import fileutils.BufferedTextReader;
import fileutils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/// Component that loads AtokMobile dictionary text files that are accepted
/// by the Atok sync service
public abstract class DictionaryTextLoader {
	
	public interface DictionaryEntryListener {
		/// Called to report a parsed word. The word instance is valid only within the scope
		/// of this callback function. Return false to stop parsing lines.
		boolean onWord(Word word);
		
		/// Called to report an error code. 
		void onError(int errorCode);
	}
	
	/// Dictionary header
	private static class DictionaryHeader {
		private Map entries = new HashMap();
		int formatType;
		int formatVersion;
		
		void addEntry( String key, String value ) {
			entries.put(key, value);
		}
	}
	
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
	
	/// Loads a dictionary text file
	public static void loadFile(
			File file,
			DictionaryEntryListener listener) {
	
		loadFileWithEncoding(
				file,
				listener,
				"UTF-8");
	}
	
	public static void loadFileWithEncoding(
			File                     file,
			DictionaryEntryListener  listener,
			String                   encoding ) {
		
		BufferedTextReader reader = null;
		try {
			reader = FileUtils.createReader(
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
	
	/// Parses a directive e.g. '!! command: value'
	/// Does not make the assumption on the location of a directive.
	private static boolean parseDirective( DictionaryHeader header, String line ) {
		
		// Locate the colon
		int colonIndex = line.indexOf(':');
		int lineLength = line.length();
		
		if (colonIndex <= 2 || colonIndex >= lineLength) {
			return false;
		}
		
		// Extract command and arguments
		String command = DictionaryTextLoader.trimChars(
							line.substring(2, colonIndex - 1), whitespaceChars);
		String arguments = DictionaryTextLoader.trimChars(
							line.substring(colonIndex+1, lineLength-1), whitespaceChars);
		
		if (command.length() == 0 ||
			arguments.length() == 0) {
			return false;
		}
		if ("format".equalsIgnoreCase(command)) {
			
			int formatVersion = 0;
			try {
				formatVersion = Integer.parseInt(arguments);
			}
			catch (NumberFormatException ex) {
				// A non-numeric version is stored as 0
			}
			header.formatVersion = formatVersion;
		}
		header.addEntry(command, arguments);
		
		return true;
	}
	
	/// Reads the header line, then reports each data line's word to the listener.
	/// Directives are only accepted before the first data line.
    static void parseLines(
    		BufferedTextReader reader,	// File reader
    		DictionaryEntryListener listener) throws IOException {
    
		DictionaryHeader header = new DictionaryHeader();
		boolean allowCommands = true;
		
		// Process the header
		if (!parseHeader(
					header,
					reader.readLine())
				) {
			// Bad header
			listener.onError(3);
			return;
		}
		
		// Read data lines
		String line;
		while ((line = reader.readLine()) != null) {
			
			String trimmedLine = DictionaryTextLoader.trimChars(line, whitespaceChars);
			
			if (trimmedLine.length() == 0) {
				// Ignore empty lines
			}
			else if (trimmedLine.startsWith("!!")) {
				// Header directives
				if (allowCommands) {
					allowCommands = parseDirective(
							header,
							trimmedLine);
				}
			}
			else {
				// We have a line	
				// We do not allow any more header commands after a non-command line
				allowCommands = false;
				
				// Delegate the further parsing to listener callback. Break if requested
				Word entry = parseWord(trimmedLine);
				if (entry != null) {
					if (!listener.onWord(entry)) {
						break;
					}
					entry.recycle();
				}			
			}
		}
    }
    
    private static Word parseWord( String line ) {
		
		if (line == null || line.length() == 0) {
			return null;
		}
		
		String[] tokens = line.split("\t", 3);
		if (tokens.length < 3) {
			return null;
		}
		
		// Build the word instance
		String yomi         = tokens[0];
		String jisho        = tokens[1];
		String hinshi       = tokens[2];
		
		Context context = BaseAtok.getInstance();

		int hinshiAtokId = PartOfSpeechMap.getAtokCode(hinshi, context);
		if (hinshiAtokId == -1) {
			hinshiAtokId =
				PartOfSpeechMap.getAtokCode(
					trimChars(hinshi, new char[]{}),
					context);

				if (hinshiAtokId == -1) {
					// Return null instead of a bogus entry
					return null;
				}
		}
		
		return Word.obtain(
			yomi,
			jisho,
			hinshiAtokId);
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
	
    /// Parses the dictionary header line. Returns true for valid header
    private static boolean parseHeader( DictionaryHeader header, String line ) {
    	
    	if (line == null || line.length() == 0) {
    		return false;
    	}
    	line = line.toUpperCase();
    	if (line.startsWith("!!DICUT")) {
    		// This is mobile dictionary dump format
       		header.formatType = 2;
       		return true;
    	}
    	else if (line.startsWith("!!ATOK_TANGO_TEXT_HEADER")) {
    		// This is Windows text format
    		header.formatType = 0;
    		return true;
    	}
    	else if (line.startsWith("!!ATOK SYNC FOR MOBILE")) {
    		header.formatType = 1;
    		return true;
    	}    	
    	return false;
    }
}
