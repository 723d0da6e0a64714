/*
 * Checks whether a serial is premium through the LMA server. send posts the serial, escaped and
 * wrapped in XML, through ApiCaller, then reads the "result" and "premium" elements of the reply.
 * The ApiResult it returns holds a status code and a Boolean premium flag. isSuccess and
 * resultCode pass codes on to LmaUtils.
 */
package network.api;

import com.taltero.mobile.core.lma.LmaUtils;

import app.net.ApiResult;
import app.net.HttpRequest2;
import app.net.HttpResponseData;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The premium lookup of a serial ("confirm_premium"), one of the LMA calls: the serial is posted
 * to the LMA server and the answer's result and premium flag give the code and the value.
 */
public abstract class ApiClient {
    private static final String CONFIRMPREMIUM_PATH = "/api/v1/lma/confirmpremium";
    private static final int API_PROTOCOL_CONFIRMPREMIUM = 7;
    private static final int ERROR_CODE_FAILED = 13;

    public static boolean isSuccess(int code) {
        return LmaUtils.isSuccess(code);
    }

    public static long resultCode(int code) {
        return LmaUtils.getItemId(code);
    }

    public static ApiResult send(String serial) {
        // Each call builds a fresh session to the passport host.
        HttpRequest2 session = new HttpRequest2(LmaUtils.getPassportHost(), LmaUtils.isPassportSecure(), LmaUtils.getUserAgent(null), -1, LmaUtils.getBlankValue(), "", "", "", 30000);
        ArrayList<String> headers = new ArrayList<>();
        headers.add("Content-Type: application/xml; charset=utf-8");
        // The serial goes through escapeHtml so that markup characters in it stay text inside the
        // serial element.
        ApiResult result = ApiCaller.call(session, headers, "<lma><serial>" + LmaUtils.escapeHtml(serial) + "</serial></lma>",
                CONFIRMPREMIUM_PATH, 2, API_PROTOCOL_CONFIRMPREMIUM);
        // When LmaUtils does not count ApiCaller's code as success, that code is kept and the flag
        // is FALSE.
        if (!isSuccess((Integer) result.status)) {
            return new ApiResult(result.status, Boolean.FALSE);
        }
        try {
            Element lma = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(((HttpResponseData) result.value).getBody()))).getDocumentElement();
            // Only result text "0" is success, and premium is true only for text "1". For example,
            // <lma><result>0</result><premium>1</premium></lma> gives code 0 with true, while
            // result "2" gives 13 with FALSE. A missing element makes item(0) null and throws,
            // which also ends as 13.
            if ("0".equals(lma.getElementsByTagName("result").item(0).getTextContent())) {
                return new ApiResult(Integer.valueOf(0), "1".equals(lma.getElementsByTagName("premium").item(0).getTextContent()));
            }
        } catch (Exception e) {
            // an unreadable answer counts as a failed lookup
        }
        return new ApiResult(Integer.valueOf(ERROR_CODE_FAILED), Boolean.FALSE);
    }
}
