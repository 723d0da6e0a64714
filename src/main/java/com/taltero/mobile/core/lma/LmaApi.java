/*
 * Client for a set of XML-over-HTTP endpoints under /api/v1/lma. Each public call first fetches a
 * server timestamp with a GET to the clock path. It then signs that timestamp with computeSign,
 * keyed by the endpoint's name, POSTs a small <lma> XML body, and parses the XML reply into one of
 * the nested result classes. The post* helpers build the body with the matching build*Xml method,
 * send it through PassportApi.request on the shared session, and wrap the raw response in a
 * ResponseHolder. The parse* helpers turn the body into a DOM and hand the root element to a
 * result constructor. Outcomes return as an ApiResult whose status is one of the error codes below
 * and whose value is a parsed result or null.
 */
package com.taltero.mobile.core.lma;

import android.text.TextUtils;

import app.net.ApiResult;
import app.net.HttpRequest2;
import app.net.HttpResponseData;
import com.taltero.mobile.core.common.LogHelper;
import app.passport.PassportApi;
import app.passport.ResponseHolder;
import network.api.SecretProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LmaApi {
  /**
   * Request paths used by this class: the clock path is fetched with GET, and the other six are
   * sent with POST by the post* helpers.
   */
  private static final String CLOCK_PATH = "/api/v1/lma/clock";
  private static final String AUTHSERIAL_PATH = "/api/v1/lma/authserial";
  private static final String AUTHUSER_PATH = "/api/v1/lma/authuser";
  private static final String FORGETPASSWORDURL_PATH = "/api/v1/lma/forgetpasswordurl";
  private static final String GETSTARTCOMPLETE_PATH = "/api/v1/lma/getstartcomplete";
  private static final String NOTIFYERROR_PATH = "/api/v1/lma/notifyerror";
  private static final String NOTIFYMSG_PATH = "/api/v1/lma/notifymessage";

  /**
   * Method codes handed to PassportApi.request; GET is used only for the clock, and POST for the
   * six signed calls.
   */
  private static final int API_METHOD_GET = 1;
  private static final int API_METHOD_POST = 2;

  // request kinds passed to ApiCaller
  private static final int API_PROTOCOL_CLOCK = 0;
  private static final int API_PROTOCOL_FORGETPASSWORDURL = 1;
  private static final int API_PROTOCOL_AUTHUSER = 2;
  private static final int API_PROTOCOL_AUTHSERIAL = 3;
  private static final int API_PROTOCOL_GETSTARTCOMPLETE = 4;
  private static final int API_PROTOCOL_NOTIFYMSG = 5;
  private static final int API_PROTOCOL_NOTIFYERROR = 6;

  /**
   * Transport status that PassportApi.request reports on success; the post* helpers compare
   * against it and pass any other status through unchanged.
   */
  private static final int API_RESULT_SUCCESSFUL = 0;
  /**
   * Status codes returned to callers in ApiResult.status. ERROR_CODE_NOERR and
   * API_RESULT_SUCCESSFUL are both 0, so a successful transport status flows straight out as the
   * public result status.
   */
  private static final int ERROR_CODE_NOERR = 0;
  private static final int ERROR_CODE_INTERNAL = 4;
  private static final int ERROR_CODE_XML_BUILD = 6;
  private static final int ERROR_CODE_INVALID_SIGN_ALG = 6;
  /**
   * Parameter-check codes, all returned before any network call: 12 for an empty serial or once
   * ID, 15 for a non-ASCII user name or password, 19 for an empty query key.
   */
  private static final int ERROR_CODE_INVALID_PARAMETER = 12;
  /**
   * 13 means the reply did not parse or its result was not "0" or it lacked a required element; 17
   * means authenticateUser found no contracts; 20 means decryptEpochTimes returned null for a
   * startComplete value.
   */
  private static final int ERROR_CODE_FAILED = 13;
  private static final int ERROR_CODE_INVALID_PASSWORD = 15;
  private static final int ERROR_CODE_NO_CONTRACT = 17;
  private static final int ERROR_CODE_INVALID_QUERYKEY = 19;
  private static final int ERROR_CODE_INVALID_TIME = 20;

  /**
   * Shared HTTP session given to the constructor; every request in this class goes through it, and
   * the public methods clear its cancelled flag before each signed POST.
   */
  private HttpRequest2 session = null;
  
  /**
   * Parsed reply of the clock endpoint. Only direct element children of the root are read, and a
   * repeated tag keeps its last text. Example: a root holding
   * <result>0</result><timestamp>12345</timestamp> gives result "0" and timestamp "12345", so
   * isValid returns true.
   */
  class ClockResult {
    private String result = null;
    private String timestamp = null;
    
    ClockResult(Element body) {
      NodeList nodeList = body.getChildNodes();
      final int nodeNum = nodeList.getLength();
      
      for (int i=0; i<nodeNum; i++) {
        Node node = nodeList.item(i);
        
        // Text, comment and whitespace nodes between elements are skipped; getTextContent then
        // takes all text under the element, including that of any nested elements.
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          String tag = node.getNodeName();
          
          // equalsIgnoreCase lets <RESULT> or <Result> fill the field as well.
          if ("result".equalsIgnoreCase(tag)) {
            result = node.getTextContent();
            LogHelper.logDebugTagged("ServerMicroSec", "result :" + result);
          }
          else if ("timestamp".equalsIgnoreCase(tag)) {
            timestamp = node.getTextContent();
            LogHelper.logDebugTagged("ServerMicroSec", "timestamp :" + timestamp);
          }
        }
      }
    }
    
    /**
     * Requires result to be exactly "0" with no trimming, so " 0" fails, and a timestamp that is
     * neither null nor empty; fetchServerTime treats anything else as an internal error.
     */
    boolean isValid() {
      return "0".equals(result) && !TextUtils.isEmpty(timestamp);
    }
    
    String getTimestamp() {
      return timestamp;
    }
  }
  
  /**
   * Reply of the authserial and authuser endpoints: a result code plus an optional contracts
   * element. It is static, unlike the other result holders, so outside code can name it as
   * LmaApi.ContractList; its Contracts and Contract classes are inner classes tied to the
   * ContractList that builds them.
   */
  public static class ContractList {
    private String result = null;
    /**
     * Stays null when the reply has no contracts element; isSuccess then returns false, and the
     * shown callers check isSuccess before calling getContracts.
     */
    private Contracts contracts = null;
    class Contracts {
      /**
       * Raw list that receives only Contract objects, in document order; callers cast the elements
       * back.
       */
      private List items = new ArrayList();
      
      Contracts(Element xml) {
        NodeList nodeList = xml.getChildNodes();
        final int nodeNum = nodeList.getLength();
        
        for (int i=0; i<nodeNum; i++) {
          Node node = nodeList.item(i);
          if (node.getNodeType() == Node.ELEMENT_NODE) {
            String tag = node.getNodeName();
            // Only <contract> children count and any other element is ignored, so a contracts
            // element with no contract children yields an empty list.
            if ("contract".equalsIgnoreCase(tag)) {
              Contract contract = new Contract((Element)node);
              items.add(contract);
            }
          }
        }
      }
      
      List getItems() {
        return items;
      }
    }
    
    /**
     * One contract entry. Each field stays null when its tag is absent, and tags match without
     * regard to case, so <onlinekey> also fills onlineKey.
     */
    public class Contract {
      private String serial;
      private String onlineKey;
      private String product;
      private String shortName;
      private String startComplete;
      private String queryKey;
      
      Contract(Element body) {
          NodeList nodeList = body.getChildNodes();
          final int nodeNum = nodeList.getLength();
          
          for (int i=0; i<nodeNum; i++) {
            Node node = nodeList.item(i);
            
            if (node.getNodeType() == Node.ELEMENT_NODE) {
              String tag = node.getNodeName();
              
              if ("serial".equalsIgnoreCase(tag)) {
                serial = node.getTextContent();
                LogHelper.logDebugTagged("Contract", "serial :" + serial);
              }
              else if ("onlineKey".equalsIgnoreCase(tag)) {
                onlineKey = node.getTextContent();
                LogHelper.logDebugTagged("Contract", "onlineKey :" + onlineKey);
              }
              else if ("product".equalsIgnoreCase(tag)) {
                product = node.getTextContent();
                LogHelper.logDebugTagged("Contract", "product :" + product);
              }
              else if ("shortName".equalsIgnoreCase(tag)) {
                shortName = node.getTextContent();
                LogHelper.logDebugTagged("Contract", "shortName :" + shortName);
              }
              else if ("startComplete".equalsIgnoreCase(tag)) {
                startComplete = node.getTextContent();
                LogHelper.logDebugTagged("Contract", "startComplete :" + startComplete);
              }
              else if ("queryKey".equalsIgnoreCase(tag)) {
                queryKey = node.getTextContent();
                LogHelper.logDebugTagged("Contract", "queryKey :" + queryKey);
              }
            }
          }
      }

      public String getOnlineKey() {
        return onlineKey;
      }

      public String getProduct() {
        return product;
      }

      public String getQueryKey() {
        return queryKey;
      }

      public String getSerial() {
        return serial;
      }

      public String getShortName() {
        return shortName;
      }

      public String getStartComplete() {
        return startComplete;
      }
      
      public boolean hasSerial() {
        return LicenseManager.isUnknownSerial(serial);
      }
    }
    
    /**
     * Reads the root's direct children; if several <contracts> elements appear, the last one
     * replaces the earlier ones.
     */
    ContractList(Element body) {
      NodeList nodeList = body.getChildNodes();
      final int nodeNum = nodeList.getLength();
      
      for (int i=0; i<nodeNum; i++) {
        Node node = nodeList.item(i);
        
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          String tag = node.getNodeName();
          
          if ("result".equalsIgnoreCase(tag)) {
            result = node.getTextContent();
            LogHelper.logDebugTagged("ContractList", "result :" + result);
          }
          else if ("contracts".equalsIgnoreCase(tag)) {
            contracts = new Contracts((Element)node);
          }
        }
      }
    }
    
    /**
     * Requires result "0" and a parsed contracts element; an empty <contracts/> still passes this
     * check.
     */
    boolean isSuccess() {
      return "0".equals(result) && contracts != null;
    }
    
    /**
     * Throws NullPointerException when no contracts element was parsed, so call it only after
     * isSuccess returns true, as authenticateSerial and authenticateUser do.
     */
    public List getContracts() {
      return contracts.getItems();
    }
    
    /**
     * Linear search that returns the first contract whose serial equals serialNumber, or null if
     * none matches or no contracts were parsed. serialNumber must not be null, because equals is
     * called on it.
     */
    Contract findContract(String serialNumber) {
      if (contracts != null) {
        for (Contract obj : (List<Contract>) contracts.getItems()) {
          if (serialNumber.equals(obj.getSerial())) {
            return obj;
          }
        }
      }
      return null;
    }
  }
  
  /**
   * Reply of the forgetpasswordurl endpoint. isValid needs result "0" and a link element, and an
   * empty <link/> still counts because only null is rejected.
   */
  public class ForgetPasswordUrlResult {
    private String result = null;
    private String link = null;
    
    ForgetPasswordUrlResult(Element body) {
      NodeList nodeList = body.getChildNodes();
      final int nodeNum = nodeList.getLength();
      
      for (int i=0; i<nodeNum; i++) {
        Node node = nodeList.item(i);
        
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          String tag = node.getNodeName();
          
          if ("result".equalsIgnoreCase(tag)) {
            result = node.getTextContent();
            LogHelper.logDebugTagged("ForgetPasswordURLResult", "result :" + result);
          }
          else if ("link".equalsIgnoreCase(tag)) {
            link = node.getTextContent();
            LogHelper.logDebugTagged("ForgetPasswordURLResult", "link :" + link);
          }
        }
      }
    }
    
    boolean isValid() {
      return "0".equals(result) && link != null;
    }
    
    public String getLink() {
      return link;
    }
  }
  
  /**
   * Reply of the notifyerror endpoint; only the result code is kept, and success means it equals
   * "0".
   */
  class NotifyErrorResult {
    private String result = null;
    
    NotifyErrorResult(Element body) {
      NodeList nodeList = body.getChildNodes();
      final int nodeNum = nodeList.getLength();
      
      for (int i=0; i<nodeNum; i++) {
        Node node = nodeList.item(i);
        
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          String tag = node.getNodeName();
          
          if ("result".equalsIgnoreCase(tag)) {
            result = node.getTextContent();
            LogHelper.logDebugTagged("NotifyErrorResult", "result :" + result);
          }
        }
      }
    }
    
    boolean isSuccess() {
      return "0".equals(result);
    }    
  }
  
  
  /**
   * Reply of the notifymessage endpoint, with the same single result field and success rule as
   * NotifyErrorResult.
   */
  class NotifyMessageResult {
    private String result = null;
    
    NotifyMessageResult(Element body) {
      NodeList nodeList = body.getChildNodes();
      final int nodeNum = nodeList.getLength();
      
      for (int i=0; i<nodeNum; i++) {
        Node node = nodeList.item(i);
        
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          String tag = node.getNodeName();
          
          if ("result".equalsIgnoreCase(tag)) {
            result = node.getTextContent();
            LogHelper.logDebugTagged("NotifyMessageResult", "result :" + result);
          }
        }
      }
    }
    
    boolean isSuccess() {
      return "0".equals(result);
    }    
  }
  
  
  /**
   * Reply of the getstartcomplete endpoint. Text fields come from direct child elements, and the
   * short, middle and long elements are each parsed into a StartCompleteMessage. The serial field
   * is not read from the XML and is filled only through setSerial.
   */
  class StartCompleteResult {
    private String result = null;
    private String product;
    private String shortName;
    private String startComplete;
    private StartCompleteMessage shortMessage;
    private StartCompleteMessage middleMessage;
    private StartCompleteMessage longMessage;
    private String serial;
    
    /**
     * Title, body and link of one message. A missing tag leaves its field null, and only the title
     * has a getter.
     */
    class StartCompleteMessage {
      private String title;
      private String body;
      private String link;
      
      StartCompleteMessage(Element xml) {
        NodeList nodeList = xml.getChildNodes();
        final int nodeNum = nodeList.getLength();
        
        for (int i=0; i<nodeNum; i++) {
          Node node = nodeList.item(i);
          
          if (node.getNodeType() == Node.ELEMENT_NODE) {
            String tag = node.getNodeName();
            if ("title".equalsIgnoreCase(tag)) {
              title = node.getTextContent();
              LogHelper.logDebugTagged("StartCompleteResult", "Message title :" + title);
            }
            else if ("body".equalsIgnoreCase(tag)) {
              body = node.getTextContent();
              LogHelper.logDebugTagged("StartCompleteResult", "Message body :" + body);
            }
            else if ("link".equalsIgnoreCase(tag)) {
              link = node.getTextContent();
              LogHelper.logDebugTagged("StartCompleteResult", "Message link :" + link);
            }
          }
        }
      }
      
      public String getTitle() {
        return title;
      }
    }
    
    /**
     * Tag checks are case-insensitive, so <shortName> and <startComplete> match the lower-case
     * literals here. A repeated element overwrites the earlier value or message.
     */
    StartCompleteResult(Element body) {
      NodeList nodeList = body.getChildNodes();
      final int nodeNum = nodeList.getLength();
      
      for (int i=0; i<nodeNum; i++) {
        Node node = nodeList.item(i);
        
        if (node.getNodeType() == Node.ELEMENT_NODE) {
          String tag = node.getNodeName();
          
          if ("result".equalsIgnoreCase(tag)) {
            result = node.getTextContent();
            LogHelper.logDebugTagged("StartCompleteResult", "result :" + result);
          }
          else if ("product".equalsIgnoreCase(tag)) {
            product = node.getTextContent();
            LogHelper.logDebugTagged("StartCompleteResult", "result :" + product);
          }
          else if ("shortname".equalsIgnoreCase(tag)) {
            shortName = node.getTextContent();
            LogHelper.logDebugTagged("StartCompleteResult", "result :" + shortName);
          }
          else if ("startcomplete".equalsIgnoreCase(tag)) {
            startComplete = node.getTextContent();
            LogHelper.logDebugTagged("StartCompleteResult", "result :" + startComplete);
          }
          else if ("short".equalsIgnoreCase(tag)) {
            shortMessage = new StartCompleteMessage((Element)node);
          }
          else if ("middle".equalsIgnoreCase(tag)) {
            middleMessage = new StartCompleteMessage((Element)node);
          }
          else if ("long".equalsIgnoreCase(tag)) {
            longMessage = new StartCompleteMessage((Element)node);
          }
        }
      }
    }
    
    /**
     * Success needs only result "0"; product, shortName, startComplete and the messages may still
     * be null.
     */
    boolean isSuccess() {
      return "0".equals(result);
    }

    public String getProduct() {
      return product;
    }

    public String getShortName() {
      return shortName;
    }

    public String getStartComplete() {
      return startComplete;
    }

    public StartCompleteMessage getMiddleMessage() {
      return middleMessage;
    }
    
    public String getSerial() {
      return serial;
    }
    
    public void setSerial(String serial) {
      this.serial = serial;
    }

  }
  
  /**
   * Stores the session that every request of this instance will use.
   */
  public LmaApi(HttpRequest2 http) {
    session = http;
  }

  /**
   * Pattern shared by all six post* helpers: build the XML body, send it with POST and the
   * endpoint's protocol code, then wrap the raw HttpResponseData in a ResponseHolder. Both the
   * failure path and the success path return the holder, so callers can inspect the response even
   * when the transport status is not 0.
   */
  private ApiResult postNotifyMessage(ArrayList headers, 
                                      String currentApiPath,
                                      String queryKey, String timestamp, String security) {
    String body;
    
    ApiResult xml = buildNotifyMessageXml(queryKey, timestamp, security);
    // A builder that reports a false status stops the call with ERROR_CODE_XML_BUILD before
    // anything is sent.
    if ((Boolean)xml.status != true) {
      ApiResult result = new ApiResult(ERROR_CODE_XML_BUILD, null);
      return result;
    }
    body = (String)xml.value;
    ApiResult result = PassportApi.request(session, headers, body, currentApiPath, API_METHOD_POST, API_PROTOCOL_NOTIFYMSG);
    
    // The holder is created before the status check, so it wraps whatever value the transport
    // returned, which may be null on failure.
    ResponseHolder holder = new ResponseHolder((HttpResponseData)result.value);
    if ((Integer)result.status != API_RESULT_SUCCESSFUL) {
      return new ApiResult((Integer)result.status, holder);
    }
    return new ApiResult(ERROR_CODE_NOERR, holder);
  }

  /**
   * Sends serial and onlineKey as <serial> and <onlinekey>; authenticateSerial passes its once ID
   * as onlineKey.
   */
  private ApiResult postAuthSerial(ArrayList headers, String currentApiPath,
                                   String serial, String onlineKey,
                                   String timestamp, String security) {
    String body;
    ApiResult xml = buildAuthSerialXml(serial, onlineKey, timestamp, security);
    if ((Boolean)xml.status != true) {
      ApiResult result = new ApiResult(ERROR_CODE_XML_BUILD, null);
      return result;
    }
    body = (String)xml.value;
    
    ApiResult result = PassportApi.request(session, headers, body, currentApiPath, API_METHOD_POST, API_PROTOCOL_AUTHSERIAL);
    
    ResponseHolder holder = new ResponseHolder((HttpResponseData)result.value);
    if ((Integer)result.status != API_RESULT_SUCCESSFUL) {
      return new ApiResult((Integer)result.status, holder);
    }
    
    return new ApiResult(ERROR_CODE_NOERR, holder);
  }
  
  /**
   * onceID here carries the password from authenticateUser, and buildAuthUserXml places it in the
   * <password> element.
   */
  private ApiResult postAuthUser(ArrayList headers, String currentApiPath,
                                 String user, String onceID,
                                 String timestamp, String security) {
    String body;
    ApiResult xml = buildAuthUserXml(user, onceID, timestamp, security);
    if ((Boolean)xml.status != true) {
      ApiResult result = new ApiResult(ERROR_CODE_XML_BUILD, null);
      return result;
    }
    body = (String)xml.value;
    
    ApiResult result = PassportApi.request(session, headers, body, currentApiPath, API_METHOD_POST, API_PROTOCOL_AUTHUSER);
    
    ResponseHolder holder = new ResponseHolder((HttpResponseData)result.value);
    if ((Integer)result.status != API_RESULT_SUCCESSFUL) {
      return new ApiResult((Integer)result.status, holder);
    }
    
    return new ApiResult(ERROR_CODE_NOERR, holder);
  }

  /**
   * The body holds only sign and timestamp, because this endpoint takes no other input.
   */
  private ApiResult postForgetPasswordUrl(ArrayList headers, 
                                          String currentApiPath,
                                          String timestamp, String security) {
    String body;
    
    ApiResult xml = buildForgetPasswordXml(timestamp, security);
    if ((Boolean)xml.status != true) {
      ApiResult result = new ApiResult(ERROR_CODE_XML_BUILD, null);
      return result;
    }
    body = (String)xml.value;
    ApiResult result = PassportApi.request(session, headers, body, currentApiPath, API_METHOD_POST, API_PROTOCOL_FORGETPASSWORDURL);
    
    ResponseHolder holder = new ResponseHolder((HttpResponseData)result.value);
    if ((Integer)result.status != API_RESULT_SUCCESSFUL) {
      return new ApiResult((Integer)result.status, holder);
    }
    return new ApiResult(ERROR_CODE_NOERR, holder);
  }

  /**
   * queryKey goes into <querykey>; fetchStartComplete parses the reply, not this helper.
   */
  private ApiResult postGetStartComplete(ArrayList headers, 
                                         String currentApiPath,
                                         String queryKey, String timestamp, String security) {
    String body;
    
    ApiResult xml = buildGetStartCompleteXml(queryKey, timestamp, security);
    if ((Boolean)xml.status != true) {
      ApiResult result = new ApiResult(ERROR_CODE_XML_BUILD, null);
      return result;
    }
    body = (String)xml.value;
    ApiResult result = PassportApi.request(session, headers, body, currentApiPath, API_METHOD_POST, API_PROTOCOL_GETSTARTCOMPLETE);
    
    ResponseHolder holder = new ResponseHolder((HttpResponseData)result.value);
    if ((Integer)result.status != API_RESULT_SUCCESSFUL) {
      return new ApiResult((Integer)result.status, holder);
    }
    
    return new ApiResult(ERROR_CODE_NOERR, holder);
  }
  
  /**
   * Same flow as postNotifyMessage, with the notifyerror path and protocol code; the body layout
   * is identical.
   */
  private ApiResult postNotifyError(ArrayList headers, 
                                    String currentApiPath,
                                    String queryKey, String timestamp, String security) {
    String body;
    
    ApiResult xml = buildNotifyErrorXml(queryKey, timestamp, security);
    if ((Boolean)xml.status != true) {
      ApiResult result = new ApiResult(ERROR_CODE_XML_BUILD, null);
      return result;
    }
    body = (String)xml.value;
    ApiResult result = PassportApi.request(session, headers, body, currentApiPath, API_METHOD_POST, API_PROTOCOL_NOTIFYERROR);
    
    ResponseHolder holder = new ResponseHolder((HttpResponseData)result.value);
    if ((Integer)result.status != API_RESULT_SUCCESSFUL) {
      return new ApiResult((Integer)result.status, holder);
    }
    return new ApiResult(ERROR_CODE_NOERR, holder);
  }
  
  /**
   * Encodes the body as UTF-8 bytes, parses it with a default DocumentBuilderFactory, and builds
   * the result from the root element, whose own name is never checked. Parser-configuration, SAX
   * and I/O errors are logged and turn into null, which both authenticate methods map to
   * ERROR_CODE_FAILED.
   */
  private ContractList parseContractList(String responseBody) {
    ContractList doc = null;
    
    try {
      ByteArrayInputStream is = new ByteArrayInputStream(responseBody.getBytes("UTF-8"));
      InputSource src = new InputSource(is);
      doc = new ContractList(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(src).getDocumentElement()); 
    } catch (ParserConfigurationException | SAXException | IOException e) {
      LogHelper.logWarningMessage("XML parse error..." + e.getLocalizedMessage());
      doc = null;
    }
    return doc;
  }
  
  /**
   * Same parsing steps as parseContractList; a null here makes fetchServerTime report
   * ERROR_CODE_INTERNAL.
   */
  private ClockResult parseClockResult(String responseBody) {
    ClockResult doc = null;
    
    try {
      ByteArrayInputStream is = new ByteArrayInputStream(responseBody.getBytes("UTF-8"));
      InputSource src = new InputSource(is);
      doc = new ClockResult(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(src).getDocumentElement()); 
    } catch (ParserConfigurationException | SAXException | IOException e) {
      LogHelper.logWarningMessage("XML parse error..." + e.getLocalizedMessage());
      doc = null;
    }
    return doc;
  }
  
  /**
   * Same parsing steps; fetchForgetPasswordUrl maps a null result to ERROR_CODE_FAILED.
   */
  private ForgetPasswordUrlResult parseForgetPasswordUrlResult(String responseBody) {
    ForgetPasswordUrlResult doc = null;
    
    try {
      ByteArrayInputStream is = new ByteArrayInputStream(responseBody.getBytes("UTF-8"));
      InputSource src = new InputSource(is);
      doc = new ForgetPasswordUrlResult(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(src).getDocumentElement()); 
    } catch (ParserConfigurationException | SAXException | IOException e) {
      LogHelper.logWarningMessage("XML parse error..." + e.getLocalizedMessage());
      doc = null;
    }
    return doc;
  }
  
  /**
   * Same parsing steps; reportError maps a null result to ERROR_CODE_FAILED.
   */
  private NotifyErrorResult parseNotifyErrorResult(String responseBody) {
    NotifyErrorResult doc = null;
    
    try {
      ByteArrayInputStream is = new ByteArrayInputStream(responseBody.getBytes("UTF-8"));
      InputSource src = new InputSource(is);
      doc = new NotifyErrorResult(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(src).getDocumentElement()); 
    } catch (ParserConfigurationException | SAXException | IOException e) {
      LogHelper.logWarningMessage("XML parse error..." + e.getLocalizedMessage());
      doc = null;
    }
    return doc;
  }
  
  /**
   * Same parsing steps; sendNotifyMessage maps a null result to ERROR_CODE_FAILED.
   */
  private NotifyMessageResult parseNotifyMessageResult(String responseBody) {
    NotifyMessageResult doc = null;
    
    try {
      ByteArrayInputStream is = new ByteArrayInputStream(responseBody.getBytes("UTF-8"));
      InputSource src = new InputSource(is);
      doc = new NotifyMessageResult(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(src).getDocumentElement()); 
    } catch (ParserConfigurationException | SAXException | IOException e) {
      LogHelper.logWarningMessage("XML parse error..." + e.getLocalizedMessage());
      doc = null;
    }
    return doc;
  }
  
  /**
   * Same parsing steps; fetchStartComplete maps a null result to ERROR_CODE_FAILED.
   */
  private StartCompleteResult parseStartCompleteResult(String responseBody) {
    StartCompleteResult doc = null;
    
    try {
      ByteArrayInputStream is = new ByteArrayInputStream(responseBody.getBytes("UTF-8"));
      InputSource src = new InputSource(is);
      doc = new StartCompleteResult(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(src).getDocumentElement()); 
    } catch (ParserConfigurationException | SAXException | IOException e) {
      LogHelper.logWarningMessage("XML parse error..." + e.getLocalizedMessage());
      doc = null;
    }
    return doc;
  }
  
  /**
   * Concatenates the <lma> body in a fixed order: sign, timestamp, serial, onlinekey; the status
   * is always true. Example: sign "ab", timestamp "12345", serial "S" and key "K" give
   * <lma><sign>ab</sign><timestamp>12345</timestamp><serial>S</serial><onlinekey>K</onlinekey></lma>.
   */
  private ApiResult buildAuthSerialXml(String serial, String onlineKey, String timestamp, String security) {
    StringBuilder xml = new StringBuilder();
    
    String tSign = "<sign>" + security + "</sign>";
    String tTimeStamp = "<timestamp>" + timestamp + "</timestamp>";
    String tSerial = "<serial>" + serial + "</serial>";
    String tOnlineKey = "<onlinekey>" + onlineKey + "</onlinekey>";
    xml.append("<lma>" + tSign + tTimeStamp + tSerial + tOnlineKey + "</lma>");
    
    return new ApiResult(true, xml.toString());
    
  }
  
  /**
   * User name and password pass through LmaUtils.escapeHtml before insertion, and authenticateUser
   * has already required both to be ASCII. Sign and timestamp come first, as in every other body.
   */
  private ApiResult buildAuthUserXml(String user, String passwd, String timestamp, String security) {
    StringBuilder xml = new StringBuilder();
    
    String tSign = "<sign>" + security + "</sign>";
    String tTimeStamp = "<timestamp>" + timestamp + "</timestamp>";
    String tuserName = "<username>" + LmaUtils.escapeHtml(user) + "</username>";
    String tpassword = "<password>" + LmaUtils.escapeHtml(passwd) + "</password>";
    xml.append("<lma>" + tSign + tTimeStamp + tuserName + tpassword + "</lma>");
    
    return new ApiResult(true, xml.toString());
  }
  
  /**
   * Smallest body: sign and timestamp inside <lma>.
   */
  private ApiResult buildForgetPasswordXml(String timestamp, String security) {
    StringBuilder xml = new StringBuilder();
    
    String tSign = "<sign>" + security + "</sign>";
    String tTimeStamp = "<timestamp>" + timestamp + "</timestamp>";
    xml.append("<lma>" + tSign + tTimeStamp + "</lma>");
    
    return new ApiResult(true, xml.toString());
  }
  
  /**
   * Body layout shared with buildNotifyErrorXml and buildNotifyMessageXml: sign, timestamp,
   * querykey. The three endpoints differ only in path, protocol code and the API name mixed into
   * the signature.
   */
  private ApiResult buildGetStartCompleteXml(String queryKey, String timestamp, String security) {
    StringBuilder xml = new StringBuilder();
    
    String tSign = "<sign>" + security + "</sign>";
    String tTimeStamp = "<timestamp>" + timestamp + "</timestamp>";
    String tQueryKey = "<querykey>" + queryKey + "</querykey>";
    xml.append("<lma>" + tSign + tTimeStamp + tQueryKey + "</lma>");
    
    return new ApiResult(true, xml.toString());
  }

  private ApiResult buildNotifyErrorXml(String queryKey, String timestamp, String security) {
    StringBuilder xml = new StringBuilder();
    
    String tSign = "<sign>" + security + "</sign>";
    String tTimeStamp = "<timestamp>" + timestamp + "</timestamp>";
    String tQueryKey = "<querykey>" + queryKey + "</querykey>";
    xml.append("<lma>" + tSign + tTimeStamp + tQueryKey + "</lma>");
    
    return new ApiResult(true, xml.toString());
  }
  
  private ApiResult buildNotifyMessageXml(String queryKey, String timestamp, String security) {
    StringBuilder xml = new StringBuilder();
    
    String tSign = "<sign>" + security + "</sign>";
    String tTimeStamp = "<timestamp>" + timestamp + "</timestamp>";
    String tQueryKey = "<querykey>" + queryKey + "</querykey>";
    xml.append("<lma>" + tSign + tTimeStamp + tQueryKey + "</lma>");
    
    return new ApiResult(true, xml.toString());
  }
  
  // HMAC of the server timestamp, keyed by the app secret and the API name; empty on failure
  private String computeSign(String timestamp, String apiPath) {
    byte[] mac;
    String message = timestamp;
    // The key joins the secret text and the API name with a tab, so each endpoint name yields a
    // different signature for the same timestamp; the message is the timestamp alone. The String
    // constructor and both getBytes calls use the platform default charset.
    String key = new String(SecretProvider.loadThirdSecret()) + "\t" + apiPath;
    
    try {
        mac = LmaUtils.hmacSha1(key.getBytes(), message.getBytes());
        // The hex form of the MAC goes into the <sign> element. An empty string from the catch
        // path makes the public callers return ERROR_CODE_INVALID_SIGN_ALG.
        return LmaUtils.toHex(mac);
    } catch (InvalidKeyException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return "";
  }
  
  /**
   * Unsigned GET to the clock path with an empty body and no headers; it is the first network step
   * of every public call that gets past its input checks.
   */
  private ApiResult requestClock() {
    ArrayList headers = new ArrayList();
    
    String body = "";
    int method = API_METHOD_GET;
    
    return PassportApi.request(session, headers, body, CLOCK_PATH, API_METHOD_GET, API_PROTOCOL_CLOCK);
  }
  
  /**
   * Returns the server timestamp as the value with ERROR_CODE_NOERR, or an error status with an
   * empty string. A non-zero transport status is passed through, while a missing response, an
   * unparsable body or a reply failing isValid all give ERROR_CODE_INTERNAL.
   */
  private ApiResult fetchServerTime() {
    ApiResult clockAckResult = requestClock();
    String result = "";

    if ((Integer)clockAckResult.status != API_RESULT_SUCCESSFUL) {
      return new ApiResult((Integer)clockAckResult.status, "");
    }
    
    if (clockAckResult.value == null) {
      return new ApiResult(ERROR_CODE_INTERNAL, "");
    }
    
    ClockResult clock = parseClockResult(((HttpResponseData)clockAckResult.value).getBody());
    if (clock != null && clock.isValid()) {
      result = clock.getTimestamp();
    }
     
    // result stays empty unless the clock reply was valid, so emptiness alone decides the status.
    int status = (TextUtils.isEmpty(result))? ERROR_CODE_INTERNAL: ERROR_CODE_NOERR;
    return new ApiResult(status, result);
  }

  /**
   * Signed authserial call: checks both inputs, fetches the server time, signs with the name
   * "authserial", posts the serial and once ID, and on success returns the parsed ContractList as
   * the value. Each failure returns a null value with the status of the step that failed.
   */
  public ApiResult authenticateSerial(String serial, String onceID) {
    String currentApiPath = "";
    ArrayList headers = new ArrayList();
    
    // TextUtils.isEmpty treats null and "" alike, so either one stops the call with
    // ERROR_CODE_INVALID_PARAMETER before any request.
    if (TextUtils.isEmpty(serial) || TextUtils.isEmpty(onceID)) {
      return new ApiResult(ERROR_CODE_INVALID_PARAMETER, null);
    }
    
    // A fresh server time is fetched for every call, and the same string is both signed and sent
    // in <timestamp>.
    ApiResult timeResult = fetchServerTime();
    if ((Integer)timeResult.status != ERROR_CODE_NOERR) {
      return new ApiResult((Integer)timeResult.status, null); 
    }
    if (timeResult.value == null) {
      return new ApiResult((Integer)timeResult.status, null);
    }
    final String timestamp = (String)timeResult.value;
    // The API name passed here must match the endpoint being posted, because it is part of the
    // HMAC key.
    String encryptedSign = computeSign(timestamp, "authserial");
    if (TextUtils.isEmpty(encryptedSign)) {
      return new ApiResult(ERROR_CODE_INVALID_SIGN_ALG, null);
    }
    
    // Clears any earlier cancellation on the shared session right before the signed POST; the
    // clock request above ran without this reset.
    session.setCancelled(false);
    
    headers.add("Content-Type: application/xml; charset=utf-8");
    currentApiPath = AUTHSERIAL_PATH;
    ApiResult result = postAuthSerial(headers, currentApiPath, serial, onceID, timestamp, encryptedSign);
    // A failing transport status is kept, while a successful status with no holder returns status
    // 0 with a null value.
    if ((Integer)result.status != ERROR_CODE_NOERR || result.value == null) {
      return new ApiResult((Integer)result.status, null);
    }

    // result.value is the ResponseHolder built by postAuthSerial; its getResult gives the
    // HttpResponseData whose body is parsed.
    final ContractList doc = parseContractList(((ResponseHolder)result.value).getResult().getBody());
    if (doc == null || !doc.isSuccess()) {
      return new ApiResult(ERROR_CODE_FAILED, null);
    } else {
      // Each contract that carries a startComplete value must decrypt with its own serial, and the
      // first one that yields null fails the whole call with ERROR_CODE_INVALID_TIME. Contracts
      // without the value are not checked, and unlike authenticateUser an empty contract list
      // still succeeds.
      List contracts = doc.getContracts();
      if (contracts != null) {
        Iterator itrContract = contracts.iterator();
        while (itrContract.hasNext()) {
          LmaApi.ContractList.Contract contract = (LmaApi.ContractList.Contract)itrContract.next();
          if (!TextUtils.isEmpty(contract.getStartComplete())) {
            String[] start = LmaUtils.decryptEpochTimes(contract.getSerial(), contract.getStartComplete());
            if (start == null) {
              return new ApiResult(ERROR_CODE_INVALID_TIME, null); 

            }
          }
        }
      }
      // result.status is 0 at this point, so the caller sees ERROR_CODE_NOERR together with the
      // ContractList.
      return new ApiResult((Integer)result.status, doc);
    }
  }

  /**
   * Signed authuser call that mirrors authenticateSerial, but sends a user name and password and
   * also requires at least one contract in the reply.
   */
  public ApiResult authenticateUser(String user, String passwd) {
    String currentApiPath = AUTHUSER_PATH;
    ArrayList headers = new ArrayList();
    
    // The ASCII check runs before the server clock is fetched, so a rejected credential costs no
    // network request.
    if (!LmaUtils.isAsciiString(user) || !LmaUtils.isAsciiString(passwd)) {
      return new ApiResult(ERROR_CODE_INVALID_PASSWORD, null);
    }
    
    ApiResult timeResult = fetchServerTime();
    if ((Integer)timeResult.status != ERROR_CODE_NOERR) {
      return new ApiResult((Integer)timeResult.status, null); 
    }
    if (timeResult.value == null) {
      return new ApiResult((Integer)timeResult.status, null);
    }
    final String timestamp = (String)timeResult.value;
    String encryptedSign = computeSign(timestamp, "authuser");
    if (TextUtils.isEmpty(encryptedSign)) {
      return new ApiResult(ERROR_CODE_INVALID_SIGN_ALG, null);
    }
    
    session.setCancelled(false);
    
    headers.add("Content-Type: application/xml; charset=utf-8");
    ApiResult result = postAuthUser(headers, currentApiPath, user, passwd, timestamp, encryptedSign);
    if ((Integer)result.status != ERROR_CODE_NOERR || result.value == null) {
      return new ApiResult((Integer)result.status, null);
    }

    final ContractList doc = parseContractList(((ResponseHolder)result.value).getResult().getBody());
    if (doc == null || !doc.isSuccess()) {
      return new ApiResult(ERROR_CODE_FAILED, null);
    } else {
      // Counts each contract that passes the startComplete check. Example: two contracts, one with
      // an empty startComplete and one that decrypts, give contractNumber 2 and success; an empty
      // <contracts/> gives 0 and ERROR_CODE_NO_CONTRACT.
      int contractNumber = 0;
      List contracts = doc.getContracts();
      if (contracts != null) {
        Iterator itrContract = contracts.iterator();
        while (itrContract.hasNext()) {
          LmaApi.ContractList.Contract contract = (LmaApi.ContractList.Contract)itrContract.next();
          if (!TextUtils.isEmpty(contract.getStartComplete())) {
            String[] start = LmaUtils.decryptEpochTimes(contract.getSerial(), contract.getStartComplete());
            if (start == null) {
              return new ApiResult(ERROR_CODE_INVALID_TIME, null); 

            }
          }
          contractNumber++;
        }
      }
      if (contractNumber == 0) {
        return new ApiResult(ERROR_CODE_NO_CONTRACT, null);
      }
      return new ApiResult((Integer)result.status, doc);
    }
  }

  /**
   * Signed forgetpasswordurl call with no caller input; on success the value is a
   * ForgetPasswordUrlResult whose getLink holds the link text.
   */
  public ApiResult fetchForgetPasswordUrl() {
    String currentApiPath = FORGETPASSWORDURL_PATH;
    ArrayList headers = new ArrayList();
    
    ApiResult timeResult = fetchServerTime();
    if ((Integer)timeResult.status != ERROR_CODE_NOERR) {
      return new ApiResult((Integer)timeResult.status, null); 
    }
    if (timeResult.value == null) {
      return new ApiResult((Integer)timeResult.status, null);
    }
    final String timestamp = (String)timeResult.value;
    String encryptedSign = computeSign(timestamp, "forgetpasswordurl"); 
    if (TextUtils.isEmpty(encryptedSign)) {
      return new ApiResult(ERROR_CODE_INVALID_SIGN_ALG, null);
    }
    
    session.setCancelled(false);
    
    headers.add("Content-Type: application/xml; charset=utf-8");
    ApiResult result = postForgetPasswordUrl(headers, currentApiPath, timestamp, encryptedSign);
    if ((Integer)result.status != ERROR_CODE_NOERR || 
        result.value == null) {
      return new ApiResult((Integer)result.status, null);
    }

    final ForgetPasswordUrlResult doc = parseForgetPasswordUrlResult(((ResponseHolder)result.value).getResult().getBody());
    // ERROR_CODE_FAILED covers an unparsable reply, a result other than "0" and a missing link
    // element alike.
    if (doc == null || !doc.isValid()) {
      return new ApiResult(ERROR_CODE_FAILED, null);
    }
    return new ApiResult((Integer)result.status, doc);
  }

  /**
   * Signed getstartcomplete call for one query key. The serial is not sent; it serves only as the
   * input to decryptEpochTimes for the returned startComplete value.
   */
  public ApiResult fetchStartComplete(String serial, String queryKey) {
    // An empty query key is rejected with ERROR_CODE_INVALID_QUERYKEY before the clock request.
    if (TextUtils.isEmpty(queryKey)) {
      return new ApiResult(ERROR_CODE_INVALID_QUERYKEY, null);
    }
    
    String currentApiPath = GETSTARTCOMPLETE_PATH;
    ArrayList headers = new ArrayList();
    
    ApiResult timeResult = fetchServerTime();
    if ((Integer)timeResult.status != ERROR_CODE_NOERR) {
      return new ApiResult((Integer)timeResult.status, null); 
    }
    if (timeResult.value == null) {
      return new ApiResult((Integer)timeResult.status, null);
    }
    final String timestamp = (String)timeResult.value;
    String encryptedSign = computeSign(timestamp, "getstartcomplete");
    if (TextUtils.isEmpty(encryptedSign)) {
      return new ApiResult(ERROR_CODE_INVALID_SIGN_ALG, null);
    }
    
    session.setCancelled(false);
    
    headers.add("Content-Type: application/xml; charset=utf-8");
    ApiResult result = postGetStartComplete(headers, currentApiPath, queryKey, timestamp, encryptedSign);
    if ((Integer)result.status != ERROR_CODE_NOERR || result.value == null) {
      return new ApiResult((Integer)result.status, null);
    }

    final StartCompleteResult doc = parseStartCompleteResult(((ResponseHolder)result.value).getResult().getBody());
    if (doc == null || !doc.isSuccess()) {
      return new ApiResult(ERROR_CODE_FAILED, null);
    } else {
      // The decryption check runs only when the reply has a startComplete value; a null from
      // decryptEpochTimes gives ERROR_CODE_INVALID_TIME.
      if (!TextUtils.isEmpty(doc.getStartComplete())) {
        String[] start = LmaUtils.decryptEpochTimes(serial, doc.getStartComplete());
        if (start == null) {
          return new ApiResult(ERROR_CODE_INVALID_TIME, null); 

        }
      }
      doc.setSerial(timestamp);
      return new ApiResult((Integer)result.status, doc);
    }
  }

  /**
   * Signed notifyerror call that needs only the query key and returns the NotifyErrorResult on
   * success.
   */
  public ApiResult reportError(String queryKey) {
    String currentApiPath = "";
    ArrayList headers = new ArrayList();
    
    if (TextUtils.isEmpty(queryKey)) {
      return new ApiResult(ERROR_CODE_INVALID_QUERYKEY, null);
    }
    
    ApiResult timeResult = fetchServerTime();
    if ((Integer)timeResult.status != ERROR_CODE_NOERR) {
      return new ApiResult((Integer)timeResult.status, null); 
    }
    if (timeResult.value == null) {
      return new ApiResult((Integer)timeResult.status, null);
    }
    final String timestamp = (String)timeResult.value;
    String encryptedSign = computeSign(timestamp, "notifyerror");
    if (TextUtils.isEmpty(encryptedSign)) {
      return new ApiResult(ERROR_CODE_INVALID_SIGN_ALG, null);
    }
    
    session.setCancelled(false);
    
    currentApiPath = NOTIFYERROR_PATH;
    headers.add("Content-Type: application/xml; charset=utf-8");
    ApiResult result = postNotifyError(headers, currentApiPath, queryKey, timestamp, encryptedSign);
    if ((Integer)result.status != ERROR_CODE_NOERR || result.value == null) {
      return new ApiResult((Integer)result.status, null);
    }
    
    ResponseHolder holder = (ResponseHolder)result.value;
    // Only the result code of the reply matters here, because NotifyErrorResult keeps nothing
    // else.
    final NotifyErrorResult doc = parseNotifyErrorResult(holder.getResult().getBody());
    if (doc == null || !doc.isSuccess()) {
      return new ApiResult(ERROR_CODE_FAILED, null);
    }
    return new ApiResult((Integer)result.status, doc);
  }
 
  /**
   * Signed notifymessage call with the same steps and checks as reportError; it differs only in
   * API name, path and protocol code.
   */
  public ApiResult sendNotifyMessage(String queryKey) {
    String currentApiPath = "";
    ArrayList headers = new ArrayList();

    if (TextUtils.isEmpty(queryKey)) {
      return new ApiResult(ERROR_CODE_INVALID_QUERYKEY, null);
    }

    ApiResult timeResult = fetchServerTime();
    if ((Integer)timeResult.status != ERROR_CODE_NOERR) {
      return new ApiResult((Integer)timeResult.status, null);
    }

    if (timeResult.value == null) {
      return new ApiResult((Integer)timeResult.status, null);
    }

    final String timestamp = (String)timeResult.value;
    String encryptedSign = computeSign(timestamp, "notifymessage");
    if (TextUtils.isEmpty(encryptedSign)) {
      return new ApiResult(ERROR_CODE_INVALID_SIGN_ALG, null);
    }

    session.setCancelled(false);

    currentApiPath = NOTIFYMSG_PATH;
    headers.add("Content-Type: application/xml; charset=utf-8");
    ApiResult result = postNotifyMessage(headers, currentApiPath, queryKey, timestamp, encryptedSign);
    if ((Integer)result.status != ERROR_CODE_NOERR || 
        result.value == null) {
      return new ApiResult((Integer)result.status, null);
    }

    ResponseHolder holder = (ResponseHolder)result.value;
    final NotifyMessageResult doc = parseNotifyMessageResult(holder.getResult().getBody());
    // A reply whose result is not "0" maps to ERROR_CODE_FAILED, the same code used for an
    // unparsable reply.
    if (doc == null || !doc.isSuccess()) {
      return new ApiResult(ERROR_CODE_FAILED, null);
    }

    return new ApiResult((Integer)result.status, doc);
  }

}
