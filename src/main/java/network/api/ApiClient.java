package network.api;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.net.ApiResult;
import app.net.HttpRequest2;
import app.net.HttpResponseData;
import app.passport.PassportApi;
import com.taltero.mobile.core.lma.LmaUtils;

/**
 * The premium query of the licence code ("confirm_premium"): asks the licence API host whether a
 * serial is premium. Results use the LMA codes (0 = success).
 */
public abstract class ApiClient {

    public static boolean isSuccess(int code) {
        return LmaUtils.isSuccess(code);
    }

    public static long resultCode(int code) {
        return LmaUtils.getItemId(code);
    }

    /** (code, premium): premium is null unless the server answered result 0. */
    public static ApiResult send(String serial) {
        if (serial == null || serial.isEmpty()) {
            return new ApiResult(12, null);
        }
        HttpRequest2 http = new HttpRequest2(LmaUtils.getPassportHost(), LmaUtils.isPassportSecure(), LmaUtils.getUserAgent(null), -1, LmaUtils.getBlankValue(), "", "", "", 30000);
        ArrayList headers = new ArrayList();
        headers.add("Content-Type: application/xml; charset=utf-8");
        String body = "<lma><serial>" + LmaUtils.escapeHtml(serial) + "</serial></lma>";
        ApiResult<Integer, HttpResponseData> result = PassportApi.request(http, headers, body, "/api/v1/lma/confirmpremium", 2, 0);
        if (result.status != 0) {
            return new ApiResult(result.status, null);
        }
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(result.value.getBody().getBytes("UTF-8"))).getDocumentElement();
            NodeList code = root.getElementsByTagName("result");
            NodeList premium = root.getElementsByTagName("premium");
            if (code.getLength() == 0 || !"0".equals(code.item(0).getTextContent())) {
                return new ApiResult(13, null);
            }
            return new ApiResult(0, premium.getLength() > 0 && "true".equals(premium.item(0).getTextContent()));
        } catch (Exception e) {
            return new ApiResult(13, null);
        }
    }
}
