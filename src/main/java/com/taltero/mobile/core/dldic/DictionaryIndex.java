/*
 * Stores and reads the list of downloaded dictionary files as an XML index named index.xml inside
 * a .dldic folder under the app's private files directory. readIndex() parses dictionary elements
 * into DictionaryEntry objects, each a file name plus a version code, and writeIndex() serializes
 * a list back in the same shape. Both are static synchronized, so they lock the class and never
 * run at the same time. sameEntries() lets callers check whether two entry lists match.
 */
package com.taltero.mobile.core.dldic;

import android.content.Context;
import android.util.Xml;

import com.taltero.mobile.core.common.LogHelper;

import dicindex.DictionaryEntry;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * ダウンロード辞書のリストを保持するクラス.
 *
 */
public abstract class DictionaryIndex {

    /**
     * 辞書置き場名.
     */
	private static final String dirName = File.separator + ".dldic";

    /**
     * インデックスファイル名.
     */
	private static final String indexFileName = File.separator + "index.xml";

    /**
     * 辞書エントリの情報が一致するかどうかを判定する.
     *
     */
	static boolean sameEntries(final List<DictionaryEntry> ents1, final List<DictionaryEntry> ents2) {

		// Order matters: entries are compared position by position, on fileName and versionCode
		// only. Example: [a v1, b v2] against [b v2, a v1] gives false. A null ents1 throws
		// NullPointerException.
		final int size = ents1.size();

        if (size != ents2.size()) {
            return false;
        }

        for (int i = 0; i < size; i++) {
			final DictionaryEntry ent1 = ents1.get(i);
			final DictionaryEntry ent2 = ents2.get(i);

            if (!ent1.fileName.equals(ent2.fileName)) {
                return false;
            }

			if (ent1.versionCode != ent2.versionCode) {
                return false;
            }
        }

        return true;
    }

    /**
     * 辞書ファイルの置き場所を取得する.
     *
	 * @param context コンテキスト
	 * @return 辞書のパス
     */
    public static String getDictionaryDir(final Context context) {

		// The result is the app's files directory path with .dldic appended, using the platform
		// separator.
		return new StringBuilder(context.getFilesDir().getAbsolutePath()).append(dirName).toString();
    }

    /**
     * インデックスファイル名を取得する.
     *
	 * @param context コンテキスト
	 * @return インデックスファイル名
     */
    private static String getIndexFile(final Context context) {

		return new StringBuilder(getDictionaryDir(context)).append(indexFileName).toString();
    }

    /**
     * インデックスを読み込む. (ディスクを使用するので長時間ロックされる可能性あり)
     *
	 * @param context コンテキスト
	 * @return インデックス
     */
	public synchronized static List<DictionaryEntry> readIndex(final Context context) {

		final List<DictionaryEntry> ents = new ArrayList<>();

        final File index = new File(getIndexFile(context));
		// A missing file yields an empty list rather than an error.
		if (!index.exists()) {
			// インデックスは存在しない
			return ents;
        }

        Document doc;
		try {
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			final DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(index);
			final NodeList nodes = doc.getElementsByTagName("dictionary");

			for (int i = 0; i < nodes.getLength(); i++) {
				final Element ele = (Element) nodes.item(i);
				final String fileName = ele.getAttribute("fileName");

				// DOM getAttribute returns an empty string for an absent attribute, so entries
				// without a file name are skipped.
				if (fileName == null || "".equals(fileName)) {
					continue;
                }

				try {
					// An absent or non-numeric versionCode makes parseInt throw, and only that
					// entry is dropped.
					final int versionCode = Integer.parseInt(ele.getAttribute("versionCode"));
					final DictionaryEntry ent = new DictionaryEntry(fileName, versionCode);
					ents.add(ent);

				} catch (final NumberFormatException e) {
					// バージョンが数値でないエントリは読み飛ばす
                }
            }

		} catch (final ParserConfigurationException e){
			// On a parse or read failure the entries gathered so far are returned, so a damaged
			// file can yield a partial or empty list.
			LogHelper.logWarningTagged(DictionaryIndex.class, "read : " + e.getLocalizedMessage());

		} catch (final SAXException e){
			LogHelper.logWarningTagged(DictionaryIndex.class, "read : " + e.getLocalizedMessage());

		} catch (final IOException e){
			LogHelper.logWarningTagged(DictionaryIndex.class, "read : " + e.getLocalizedMessage());
        }

		return ents;
    }

    /**
     * インデックスを書き込む. (ディスクを使用するので長時間ロックされる可能性あり)
     *
	 * @param context コンテキスト
	 * @param ents インデックスエントリ
     */
	static synchronized void writeIndex(final Context context, final List<DictionaryEntry> ents) {

		Writer writer = null;
		try {
			final XmlSerializer serializer = Xml.newSerializer();

			final String indexFile = getIndexFile(context);
			// FileWriter replaces the whole file. It throws IOException when the .dldic directory
			// does not exist, and that is only logged.
			writer = new FileWriter(indexFile);

            serializer.setOutput(writer);
            // Writes dictionaries/dictionary elements with fileName and versionCode attributes,
            // the same names that readIndex() looks up.
            serializer.startDocument("UTF-8", Boolean.TRUE);
			serializer.startTag("", "dictionaries");

			for (DictionaryEntry ent : ents) {
				serializer.startTag("", "dictionary");
				serializer.attribute("", "fileName", ent.fileName);
				serializer.attribute("", "versionCode", Integer.toString(ent.versionCode));
				serializer.endTag("", "dictionary");
            }

			serializer.endTag("", "dictionaries");
            serializer.endDocument();

		} catch (final IllegalArgumentException e) {
			LogHelper.logWarningTagged(DictionaryIndex.class, "write : " + e.getLocalizedMessage());

		} catch (final IllegalStateException e) {
			LogHelper.logWarningTagged(DictionaryIndex.class, "write : " + e.getLocalizedMessage());

		} catch (final IOException e) {
			LogHelper.logWarningTagged(DictionaryIndex.class, "write : " + e.getLocalizedMessage());

		} finally {
			// The writer is closed on every path, and an IOException from close is ignored.
			if (writer != null) {
				try {
					writer.close();

				} catch (final IOException e) {
                }
            }
        }
    }
}
