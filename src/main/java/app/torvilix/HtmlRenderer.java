/*
 * Turns an XHTML fragment into a full HTML page. The fragment and its image references go into one
 * XML document, which is run through a stylesheet compiled once in the constructor, and the output
 * is framed with a doctype, head and stylesheet link. renderPage builds the input XML, and
 * createSource parses it with external entities resolved to empty input. The single Transformer
 * field then rewrites image sources, inner links and gaiji images. Every renderPage call reuses
 * that one Transformer, so calls on one instance must not overlap.
 */
package app.torvilix;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class HtmlRenderer {
    private Transformer transformer;
    private final String host;

    public HtmlRenderer(String host) throws TransformerConfigurationException {
        this.host = host;

        //JAXPのTransformerFactoryの作成
        TransformerFactory factory;
        // A null class loader makes JAXP use the thread context loader; if the named factory class
        // can't be loaded that way, the lookup is repeated with the loader that loaded this class.
        try {
            //Saxonを動的に読み込むように
            factory =
                    TransformerFactory.newInstance("com.icl.saxon.TransformerFactoryImpl", null);
        } catch (TransformerFactoryConfigurationError e) {
            //JARを読み込むLoaderを指定
            factory = TransformerFactory.newInstance("com.icl.saxon.TransformerFactoryImpl",
                    this.getClass().getClassLoader());
        }

        // The section template outputs the section's children without the section tag, and
        // sys_param outputs nothing, so ref, static_images and gaiji_support are read only through
        // absolute paths. An image with data-transient 'no' gets static_images prefixed to its
        // src, e.g. '/s/' and 'a.png' give '/s/a.png'. Any other image gets the text of the ref
        // whose name equals its src, or an empty src if none matches. Attributes are added before
        // apply-templates because xsl:attribute must precede child content. Inner links get '#'
        // before their href.
        String xsl = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                        + "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">"
                        + "  <xsl:output indent=\"no\" method=\"xml\" omit-xml-declaration=\"yes\" />"
                        + "  <xsl:strip-space elements=\"*\" />"
                        + "  <xsl:template match=\"section_and_val/section\">"
                        + "          <xsl:apply-templates />"
                        + "  </xsl:template>"
                        + "  <!-- 通常画像 -->"
                        + "  <xsl:template match=\"img[ @data-torvilix = 'image' ] \">"
                        + "      <img>"
                        + "          <xsl:variable name=\"srclink\" select=\"string(@src)\" />"
                        + "          <xsl:choose>"
                        + "              <!-- 格納パスの生成 -->"
                        + "              <xsl:when test=\"(@data-transient) and (@data-transient = 'no')\">"
                        + "                  <!-- staticパス -->"
                        + "                  <xsl:attribute name=\"src\"><xsl:value-of select=\"/section_and_val/sys_param/static_images\" /><xsl:value-of select=\"$srclink\" /></xsl:attribute>"
                        + "              </xsl:when>"
                        + "              <xsl:otherwise>"
                        + "                  <!-- transientパス -->"
                        + "                  <xsl:attribute name=\"src\"><xsl:value-of select=\"/section_and_val/sys_param/ref[@name=$srclink]\" /></xsl:attribute>"
                        + "              </xsl:otherwise>"
                        + "          </xsl:choose>"
                        + "          <!-- src以外の属性をコピー -->"
                        + "          <xsl:copy-of select=\"@*[name() != 'src']\" />"
                        + "          <!-- 子孫へ -->"
                        + "          <xsl:apply-templates />"
                        + "      </img>"
                        + "  </xsl:template>"
                        + "  <!-- 外字 -->"
                        + "  <xsl:template match=\"img[ @data-torvilix = 'gaiji' ] \">"
                        + "      <xsl:variable name=\"gaiji_std\" select=\"string(@data-std)\" />"
                        + "      <xsl:choose>"
                        + "          <xsl:when test=\"(@data-std) and (/section_and_val/sys_param/gaiji_support[@name=$gaiji_std])\">"
                        + "                <xsl:value-of select=\"@data-std-alt\"/><!-- 外字置換 -->"
                        + "          </xsl:when>"
                        + "          <xsl:otherwise>"
                        + "              <img>"
                        + "                  <xsl:variable name=\"srclink\" select=\"string(@src)\" />"
                        + "                  <xsl:choose>"
                        + "                      <!-- 格納パスの生成 -->"
                        + "                      <xsl:when test=\"(@data-transient) and (@data-transient = 'no')\">"
                        + "                          <!-- staticパス -->"
                        + "                          <xsl:attribute name=\"src\"><xsl:value-of select=\"/section_and_val/sys_param/static_images\" /><xsl:value-of select=\"$srclink\" /></xsl:attribute>"
                        + "                      </xsl:when>"
                        + "                      <xsl:otherwise>"
                        + "                          <!-- transientパス -->"
                        + "                          <xsl:attribute name=\"src\"><xsl:value-of select=\"/section_and_val/sys_param/ref[@name=$srclink]\" /></xsl:attribute>"
                        + "                      </xsl:otherwise>"
                        + "                  </xsl:choose>"
                        + "                  <!-- src以外の属性をコピー -->"
                        + "                  <xsl:copy-of select=\"@*[name() != 'src']\" />"
                        + "                  <!-- 子孫へ -->"
                        + "                  <xsl:apply-templates />"
                        + "              </img>"
                        + "          </xsl:otherwise>"
                        + "      </xsl:choose>"
                        + "  </xsl:template>"
                        + "  <!-- ページ内リンク    -->"
                        + "  <xsl:template match=\"a[ @data-torvilix = 'inner' ] \">"
                        + "      <xsl:variable name=\"hreflink\" select=\"string(@href)\" />"
                        + "          <a>"
                        + "              <xsl:attribute name=\"href\">#<xsl:value-of select=\"$hreflink\" /></xsl:attribute>"
                        + "              <!-- href以外の属性をコピー -->"
                        + "              <xsl:copy-of select=\"@*[name() != 'href']\" />"
                        + "              <!-- 子孫へ -->"
                        + "              <xsl:apply-templates />"
                        + "          </a>"
                        + "  </xsl:template>"
                        + "  <xsl:template match=\"sys_param\"><!-- 禁止-->"
                        + "  </xsl:template>"
                        + "  <xsl:template match=\"*\">"
                        + "        <xsl:element name=\"{name()}\">"
                        + "                <xsl:copy-of select=\"attribute::*\" />"
                        + "          <xsl:apply-templates />"
                        + "        </xsl:element>"
                        + "  </xsl:template>"
                        + "</xsl:stylesheet>";

        // strip-space drops whitespace-only text nodes, so a lone space between two inline tags is
        // lost. The root section_and_val matches the catch-all template, so the output is wrapped
        // in a section_and_val element. A gaiji image becomes its data-std-alt text only when
        // data-std names a gaiji_support entry; otherwise it renders like a plain image.
        Source xslSrc = new StreamSource(new StringReader(xsl));
        this.transformer = factory.newTransformer(xslSrc);
    }

    /**
     * section is inserted unescaped and must be well-formed XML, or the parse inside transform
     * throws TransformerException. pairdata keys and values must be Strings. Example: pairdata
     * {'a.png' to 'x/1.png'} with section '<img data-torvilix="image" src="a.png"/>' renders an
     * img whose src is 'x/1.png' and which keeps data-torvilix.
     */
    public String renderPage(String static_images, String section, Map pairdata, String src_content_id, String css) throws TransformerException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n";
        xml += "<section_and_val>";
        //section
        {
            xml += "<section>";
            //HTML本体
            xml += section;
            xml += "</section>";

            xml += "<sys_param>";
            //挿入されたref
            Iterator it = pairdata.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                xml += "<ref name=\"" + escapeXml((String) entry.getKey()) + "\">" + escapeXml((String) entry.getValue()) + "</ref>";
            }
            //src_content_id
            xml += "<src_content_id>" + src_content_id + "</src_content_id>";
            //staticのimages
            xml += "<static_images>" + static_images + "</static_images>";
            xml += "</sys_param>";
        }
        xml += "</section_and_val>";
        // The SAXSource is only parsed when transform reads it, so malformed input is reported by
        // the transform call below.
        Source xmlSource = createSource(xml);

        //出力先オブジェクト
        StringWriter writer = new StringWriter();
        StreamResult result = new StreamResult(writer);

        //TransformerによるXSLTデータ流し込み
        this.transformer.transform(xmlSource, result);

        String html = "";
        html += writer.toString();

        // The head links a stylesheet under /template/android/ on host over https, e.g. css 'main'
        // ends in '/template/android/main.css'. The transformed fragment goes into the body,
        // followed by a br.
        String allhtml = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">";
        allhtml += "<html lang=\"ja\">" + "<head>"
                + "<meta http-equiv=\"X-UA-Compatible\">"
                + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">"
                + "<link rel=\"stylesheet\"" + " href=\"https://" + host + "/template/android/" + css + ".css\"";
        allhtml += ">"
                + "</head>"
                + "<body xmlns=\"http://www.w3.org/1999/xhtml\">";
        allhtml += html;
        allhtml += "<br>";
        allhtml += "</body>";
        allhtml += "</html>";
        return allhtml;
    }

    /**
     * & is replaced first so the & of later entities isn't escaped again, e.g. 'a<b&"c' becomes
     * 'a&lt;b&amp;&quot;c'. Apostrophes stay as they are, which is enough for the double-quoted
     * name attribute.
     */
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Source createSource(String xml) throws TransformerException {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            XMLReader reader = spf.newSAXParser().getXMLReader();
            // Any external entity or DTD named in the input resolves to empty content, so nothing
            // is loaded from its systemId.
            reader.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            return new SAXSource(reader, new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException | SAXException e) {
            throw new TransformerException(e);
        }
    }

}
