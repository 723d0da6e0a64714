/*
 * Models a licenseinfo XML document: parse2 builds a DOM, and the nested constructors copy the
 * serverstatus, license (with its serial and message children) and maintenance elements into plain
 * fields. When encrypted is true, the license's id, status and protect attributes and each
 * serial's id and status are decrypted with AesUtil on the way in. writeXml always encrypts those
 * same attributes on the way out, so its output fits the encrypted read path. Query methods turn
 * the stored strings into numeric status codes, with findSerial choosing which serial they
 * describe.
 */
package com.taltero.mobile.core.lma;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.taltero.mobile.core.common.LogHelper;
import network.api.AesUtil;

public class LicenseInfo {
	/**
	 * Keeps the code and date attributes as read; the encrypted flag is not consulted here.
	 */
	class ServerStatus {
		String code;
		String date;
		ServerStatus(Element root, boolean encrypted) {
			code = root.getAttribute("code");
			date = root.getAttribute("date");
		}
		void writeXml(OutputStream os) throws IOException {
			os.write(" <serverstatus code=\"".getBytes());
			os.write(code.getBytes());
			os.write("\" date=\"".getBytes());
			os.write(date.getBytes());
			os.write("\"/>".getBytes());
		}
	}

	class Maintenance {
		String begin;
		String end;
		String text;
		Maintenance(Element root, boolean encrypted) {
			begin = root.getAttribute("begin");
			end = root.getAttribute("end");
			// Only the first child node supplies the text, via getTextContent; an empty element
			// leaves text null, which writeXml then skips.
			Node n = root.getFirstChild();
			if (n != null) {
				text = n.getTextContent();
			}
		}
		void writeXml(OutputStream os) throws IOException {
			os.write(" <maintenance begin=\"".getBytes());
			os.write(begin.getBytes());
			os.write("\" end=\"".getBytes());
			os.write(end.getBytes());
			os.write("\">".getBytes());
			if (text != null)
				os.write(text.getBytes());
			os.write("</maintenance>".getBytes());
		}
	}

	class License {
		String id;
		String status;
		String protect;
		List<Serial> serials;
		List<LicenseMessage> messages;
		License(Element root, boolean encrypted) {
			// Without decryption these attributes are taken as stored, so the encrypted flag must
			// match how the document was written.
			if (encrypted) {
				id = AesUtil.decrypt(root.getAttribute("id"));
				protect = AesUtil.decrypt(root.getAttribute("protect"));
				status = AesUtil.decrypt(root.getAttribute("status"));
			} else {
				id = root.getAttribute("id");
				protect = root.getAttribute("protect");
				status = root.getAttribute("status");
			}
			NodeList children = root.getChildNodes();
			// Serial and message children are matched by name ignoring case and collected in
			// document order; other elements are skipped, and a list stays null when no such child
			// exists.
			for (int i=0, cnt=children.getLength(); i<cnt; i++) {
				Node n = children.item(i);
				if (n.getNodeType() == Element.ELEMENT_NODE) {
					if ("serial".equalsIgnoreCase(n.getNodeName())) {
						if (serials == null) {
							serials = new ArrayList<Serial>();
						}
						serials.add(new Serial((Element) n, encrypted));
					} else if ("message".equalsIgnoreCase(n.getNodeName())) {
						if (messages == null) {
							messages = new ArrayList<>();
						}
						messages.add(new LicenseMessage((Element) n, encrypted));
					}

				}
			}
			// 並び替え(begin日付が新しいものから)
			if (serials != null) {
				// Long.compare with its arguments swapped sorts by begin descending, so the newest
				// serial sits at index 0, which findSerial falls back on; a missing or unparseable
				// begin parses to 0 and sorts last.
				Collections.sort(serials, new Comparator<Serial>() {
					@Override
					public int compare(Serial lhs, Serial rhs) {
						long lhss = DateUtils2.parseDate(lhs.begin);
						long rhss = DateUtils2.parseDate(rhs.begin);
						return Long.compare(rhss, lhss);
					}});
			}
		}

		class Serial {
			String id;
			String begin;
			String end;
			String type;
			String status;
			Serial(Element root, boolean encrypted) {
				// begin, end and type are plain text in both modes; only id and status pass
				// through AesUtil.
				if (encrypted) {
					id = AesUtil.decrypt(root.getAttribute("id"));
					status = AesUtil.decrypt(root.getAttribute("status"));
				} else {
					id = root.getAttribute("id");
					status = root.getAttribute("status");
				}
				begin = root.getAttribute("begin");
				end = root.getAttribute("end");
				type = root.getAttribute("type");
			}
			void writeXml(OutputStream os) throws IOException {
				os.write(" <serial id=\"".getBytes());
				os.write(AesUtil.encrypt(id).getBytes());
				os.write("\" begin=\"".getBytes());
				os.write(begin.getBytes());
				os.write("\" end=\"".getBytes());
				os.write(end.getBytes());
				os.write("\" type=\"".getBytes());
				os.write(type.getBytes());
				os.write("\" status=\"".getBytes());
				os.write(AesUtil.encrypt(status).getBytes());
				os.write("\"/>".getBytes());
			}
		}

		class LicenseMessage {
			String type;
			String text;
			LicenseMessage(Element root, boolean encrypted) {
				type = root.getAttribute("type");
				// getNodeValue on the first child returns text only when that child is a text
				// node; for an element child it is null.
				Node n = root.getFirstChild();
				if (n != null) {
					text = n.getNodeValue();
				}
			}
			void writeXml(OutputStream os) throws IOException {
				os.write("<message".getBytes());
				if (type != null) {
					os.write(" type=\"".getBytes());
					os.write(type.getBytes());
					os.write("\"".getBytes());
				}
				os.write(">".getBytes());
				if (text != null) {
					os.write(text.getBytes());
				}
				os.write("</message>".getBytes());
			}
		}

		/**
		 * On output all serials come first, then all messages, however they were interleaved in
		 * the source.
		 */
		void writeXml(OutputStream os) throws IOException {
			os.write(" <license id=\"".getBytes());
			os.write(AesUtil.encrypt(id).getBytes());
			os.write("\" status=\"".getBytes());
			os.write(AesUtil.encrypt(status).getBytes());
			os.write("\" protect=\"".getBytes());
			os.write(AesUtil.encrypt(protect).getBytes());
			os.write("\">".getBytes());
			if (serials != null) {
				for (int i=0,cnt=serials.size(); i<cnt; i++) {
					serials.get(i).writeXml(os);
				}
			}
			if (messages != null) {
				for (int i=0,cnt=messages.size(); i<cnt; i++) {
					messages.get(i).writeXml(os);
				}
			}
			os.write(" </license>".getBytes());
		}
	}

	String version;
	ServerStatus serverStatus;
	License license;
	Maintenance maintenance;

	// param encrypted - true=中身が暗号化されている
	LicenseInfo(Element root, boolean encrypted) {
		version = root.getAttribute("version");
		NodeList children = root.getChildNodes();
		// Each recognised child replaces any earlier one of the same name, so the last
		// serverstatus, license or mentenance element wins; unrecognised elements and text nodes
		// are ignored.
		for (int i=0, cnt=children.getLength(); i<cnt; i++) {
			Node n = children.item(i);
			if (n.getNodeType() == Element.ELEMENT_NODE) {
				if ("serverstatus".equalsIgnoreCase(n.getNodeName())) {
					serverStatus = new ServerStatus((Element) n, encrypted);
				} else if ("license".equalsIgnoreCase(n.getNodeName())) {
					license = new License((Element) n, encrypted);
				} else if ("mentenance".equalsIgnoreCase(n.getNodeName())) {
					maintenance = new Maintenance((Element) n, encrypted);
				}
			}
		}
	}

	// encrypted が true なら属性を復号して読み込む
	public static LicenseInfo parse2(InputStream s, boolean encrypted) {
		try {
			InputSource is = new InputSource(s);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// 外部エンティティを読み込まない
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// 未対応のパーサではそのまま続行
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(is);
			Element root = document.getDocumentElement();
			LicenseInfo r = new LicenseInfo(root, encrypted);
			return r;
		} catch (ParserConfigurationException e) {
			LogHelper.logWarningMessage("XML parse error..." + e.getLocalizedMessage());
		} catch (SAXException e) {
			LogHelper.logWarningMessage("XML parse error..." + e.getLocalizedMessage());
		} catch (IOException e) {
			LogHelper.logWarningMessage("XML parse error..." + e.getLocalizedMessage());
		}
		return null;
	}

	/**
	 * @return return -1:取得不可 0:使えない 1:使える 2:解約
	 */
	public long getLicenseStatus() {
		if (license == null) {
			return -1;	// 取れない
		} else {
			// 解約 gives 2, while 強制停止, 停止 and 課金エラー all give 0; the comparisons are exact, so any
			// other spelling also ends at 1.
			String st = license.status;
			if ("解約".equals(st)) {
				return 2;
			} else if ("強制停止".equals(st)) {
				return 0;
			} else if ("停止".equals(st)) {
				return 0;
			} else if ("課金エラー".equals(st)) {
				return 0;
			}
		}
		return 1;	// 解約以外の不明ステータスでも1に
	}

	public String getMessageText() {
		if (license == null || license.messages == null) {
			return null;
		}
		// Texts are joined with a blank line between them and none after the last: messages A, B
		// and C give A\n\nB\n\nC, and an empty list gives an empty string.
		StringBuilder sb = new StringBuilder();
		List<License.LicenseMessage> messages = license.messages;
		int size = messages.size();
		for (int i=0; i<size; i++) {
			sb.append(messages.get(i).text);
			if (i != size - 1) {
				sb.append("\n\n");
			}
		}
		return sb.toString();
	}

	// Utility
	License.Serial findSerial(String id) {
		if (license == null || license.serials == null || id == null) {
			return null;
		}
		int size = license.serials.size();
		if (size < 1) {
			return null;
		}
		// Index 0, the newest serial after sorting, is the fallback when no id matches, and a lone
		// serial is returned without comparing ids at all; so once any serial exists, a non-null
		// id never yields null.
		int index = 0;
		if (size > 1) {
			for (int i=0; i<size; i++) {
				String target = license.serials.get(i).id;
				if (id.equals(target)) {
					index = i;
					break;
				}
			}
		}
		return license.serials.get(index);
	}

	public String getSerialEnd(String id) {
		License.Serial serial = findSerial(id);
		if (serial == null)
			return null;
		return serial.end;
	}

	public String getSerialBegin(String id) {
		License.Serial serial = findSerial(id);
		if (serial == null)
			return null;
		return serial.begin;
	}

	/**
	 * @return シリアルステータスを返す。
	 * -1 - ライセンス情報なし
	 * 0 - 課金エラー
	 * 1 - 使える
	 * 2 - 無効
	 * 4 - 請求エラー予告あり
	 */
	public long getSerialStatus(String id) {
		if (license == null) {
			return -1;
		}
		License.Serial serial = findSerial(id);
		// Stays 1 when no serial is found. 無効 gives 2 and 課金エラー gives 0, and any message typed
		// 請求エラー予告 then overrides any of these to 4; for example, a 課金エラー serial plus such a
		// message returns 4.
		long result = 1;
		if (serial != null) {
			String st = serial.status;
			if ("無効".equals(st)) {
				result = 2;
			} else if ("課金エラー".equals(st)) {
				result = 0;
			}
			if (license.messages != null) {
				for (int i=0, cnt=license.messages.size(); i<cnt; i++) {
					LicenseInfo.License.LicenseMessage m = license.messages.get(i);
					if ("請求エラー予告".equals(m.type)) {
						result = 4;
					}
				}
			}
		}
		return result;
	}

	public int getServerStatusCode() {
		// Missing, empty and non-numeric codes all read as 0, so 0 cannot be told apart from an
		// absent status.
		if (serverStatus == null || serverStatus.code == null
			|| serverStatus.code.length() == 0) {
			return 0;
		}
		try {
		    return Integer.parseInt(serverStatus.code);
		} catch (NumberFormatException e) {
		    return 0;
		}
	}

	// サーバーステータスコードをエラーコードに変換
	public long getServerErrorCode() {
		if (serverStatus == null)
			return -1L;
		// Unlike getServerStatusCode, an empty or non-numeric code here makes Integer.valueOf
		// throw NumberFormatException.
		int code = Integer.valueOf(serverStatus.code);
		// 400 and 500 share one result, as do 503 and 507; any code not listed, 200 included, gets
		// the default value.
		switch (code) {
			case 400:
			case 500:
				return 2147766273L;
			case 501:
				return 2147766535L;
			case 502:
				return 2147766536L;
			case 503:
			case 507:
				return 2147766548L;
			case 504:
				return 2147766537L;
			case 505:
				return 2147766538L;
			case 506:
				return 2147766529L;
			case 508:
				return 2147766547L;
			case 509:
				return 2147766549L;
			default:
				return 278785L;
		}
	}

	void writeXml(OutputStream os) throws IOException {
		// Sections are written as serverstatus, then license, then maintenance, each only if
		// present; version must be non-null.
		os.write("<?xml version=\"1.0\"  encoding=\"UTF-8\"?>".getBytes());
		os.write("<licenseinfo version=\"".getBytes());
		os.write(version.getBytes());
		os.write("\">".getBytes());
		if (serverStatus != null)
			serverStatus.writeXml(os);
		if (license != null)
			license.writeXml(os);
		if (maintenance != null)
			maintenance.writeXml(os);
		os.write(" </licenseinfo>".getBytes());
	}
}
