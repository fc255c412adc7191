/*
 * Sends one payment-gateway request over HTTP and collects the reply. Request parameters go into
 * requestData, and setActionType picks an endpoint from actionType and PayMethod. connectToServer
 * posts the parameters as form fields, and parseResult splits the pipe-delimited key=value reply
 * into resultData, which callers read through getResultData. setFenmeTorHome must run before
 * requestAction, because it loads the properties and the logger, and setLogHome only takes effect
 * if called before it. Each failing stage records a JL-prefixed ResultCode/ResultMsg and sets isOk
 * false, which skips every later stage; if the server call throws, a network cancel is sent to the
 * cancel endpoint. isOk, requestData and resultData are never reset after construction.
 */
package kr.co.fenmetor.module.lite;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import kr.co.fenmetor.module.lite.util.FenmeTorLogUtil;
import kr.co.fenmetor.module.lite.util.FenmeTorProperties;
import kr.co.fenmetor.module.lite.util.FenmeTorUtils;
import kr.co.fenmetor.module.lite.util.WebParamsCrypto;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

/**
 * 결제 요청을 위한 클라이언트 커넥터
 */
public class FenmeTorWebConnector {

	/**
	 * Assigned only in setFenmeTorHome, once the properties have loaded.
	 */
	private Logger log;

	/**
	 * Target of the next POST: set by setActionType, or replaced with cancelUrl by
	 * requestNetCancel.
	 */
	private String serviceUrl;
	/**
	 * Outgoing parameters; values are cast to String when the body is built, so callers should
	 * store only String values.
	 */
	private HashMap requestData;
	/**
	 * Holds both locally set JL error codes and every field parsed from the server reply, under
	 * the same keys.
	 */
	private HashMap resultData;
	private FenmeTorProperties niceProps;

	/**
	 * Only ever changes from true to false; each stage of requestAction checks it and is skipped
	 * once it is false.
	 */
	private boolean isOk = true;

	/**
	 * Prefix put in front of most log lines from this instance.
	 */
	private String pid;
	/**
	 * Built in setActionType, so requestNetCancel needs setActionType to have run first.
	 */
	private String cancelUrl;

	private String logHome;

	/**
	 * Shared scratch buffer, reassigned before each log message is built.
	 */
	private StringBuffer temp;

    /**
     * Default connect timeout in milliseconds; requestNetCancel's retry uses 20000 instead.
     */
    private static int CONNECT_TIME_OUT = 15000;

	public FenmeTorWebConnector(){
		requestData = new HashMap();
		resultData = new HashMap();

		pid = FenmeTorUtils.getPID();
	}  // end constructor

	/**
	 *	로그정보를 표시할 로그홈 디렉토리
	 */
	public void setLogHome(String logPath){
		// Has effect only before setFenmeTorHome, which creates the logger and fills in a default
		// when this is null.
		this.logHome = logPath;
	}

	/**
	 *	설정 파일이 있는 FenmeTorHome디렉토리
	 */
	public void setFenmeTorHome(String path){

		/** -------------------------------------------------------
		* 설정 파일 읽기
		* ------------------------------------------------------ */
		try{
			// Any exception while loading the properties is reported as JL01, and logging setup is
			// then skipped.
			niceProps = new FenmeTorProperties(path);
		}catch(Exception e){
			resultData.put("ResultCode", "JL01");
			resultData.put("ResultMsg", "FenmeTorHome directory 설정 오류입니다.");
			isOk = false;
		}

		/** -------------------------------------------------------
		* 로그 설정 및 로그 객체 생성
		* ------------------------------------------------------ */
		if(isOk){

			if(this.logHome == null) {
				// Default log folder: a home path of "/srv/fm" gives "/srv/fm/log".
				this.logHome = path + "/log";		//	FenmeTorHome 디렉토리 밑의 로그폴더(log)
			}

			System.out.println("FENMETOR Log Dir : " + this.logHome);

			try{
				// The LOG_SEVERITY property sets the level; a failure here records JL02, and log
				// stays unset.
				this.log = FenmeTorLogUtil.getInstance().getLogger("FenmeTor", this.logHome, niceProps.getProperty("LOG_SEVERITY"));
			}catch(Exception e){
				e.printStackTrace();
				resultData.put("ResultCode", "JL02");
				resultData.put("ResultMsg", "로그 설정 중 오류가 발생했습니다.");
				isOk = false;
			}

			temp = new StringBuffer();
			temp.append(pid).append("Start FenmeTor ( VERSION : ");
			temp.append(FenmeTorUtils.getFenmeTorVersion()).append(" ) ");
			// The start banner is written only when the logger was created.
			if(isOk) this.log.info(temp.toString());

		}

	}  // end setFenmeTorHome()

	/**
	 * 요청정보를 TreeMap 형태로 정렬하여 requestData에 저장 (각 파라메터의 첫번째 값)
	 */
	public void setRequestData(HttpServletRequest request){

		// TreeMap orders the parameter names; servlet parameter values are String arrays.
		SortedMap sMap = Collections.synchronizedSortedMap(new TreeMap(request.getParameterMap()));

		synchronized(sMap) {

			Set temp = sMap.keySet();
			Object[] values = temp.toArray();

			for(int i=0; i<temp.size(); i++){

				String key = (String)values[i];
				String[] value = (String[])sMap.get(key);

				// Only the first value of a repeated parameter is kept: "a=1&a=2" stores a as "1";
				// existing keys are overwritten.
				requestData.put(key, value[0]);
			}

		}

	}  // end setRequestData()

	/**
	 * 요청정보를 requestData에 추가
	 */
	public void addRequestData(String key, String value){
		// Overwrites any value already stored under the key, including one copied by
		// setRequestData.
		requestData.put(key, value);
	}  // end addRequestData()

	/**
	 * 요청처리
	 */
	public void requestAction(){

		// Stops when setFenmeTorHome recorded JL01 or JL02, so those codes stay in resultData.
		if(!isOk) return;	// FenmeTorHome, 로그 설정 오류(JL01, JL02)

		log.info("actionType : " + requestData.get("actionType"));

		// Cancel requests and escrow keep the TID the caller supplied; every other request gets a
		// new TID that overwrites any supplied one.
		if("CL0".equals(requestData.get("actionType")) || "ESCROW".equals(requestData.get("PayMethod"))) {
			// 거래번호 생성 생략
		} else{
			requestData.put("TID", generateTID((String)requestData.get("MID"),(String)requestData.get("PayMethod")));
			log.info("GENERATE TID : " + requestData.get("TID"));
		}

		String requestMessage = "";
		String resultMessage = "";

		/** -------------------------------------------------------
		* 전문종류 설정
		* ------------------------------------------------------ */
		if(isOk){
			try{
				// Appending "" turns a missing PayMethod into the string "null", which matches no
				// method branch, so a PY0 request goes to the default approval endpoint.
				setActionType((String)requestData.get("actionType"),(requestData.get("PayMethod")+""));

				temp = new StringBuffer();
				temp.append(pid).append("파라메터 체크 :: 정상");
				log.info(temp.toString());

			} catch (Exception e) {

				// setActionType throws FENMETOR_10 only for a null actionType; any other exception
				// is reported as JL11.
				if("FENMETOR_10".equals(e.getMessage())) {
					resultData.put("ResultCode", "JL10");
					resultData.put("ResultMsg", "actionType 설정이 잘못되었습니다.");
					temp = new StringBuffer();
					temp.append(pid).append("RESULT :: [JL10] actionType 설정이 잘못되었습니다.");
					log.error(temp.toString());
				} else {
					resultData.put("ResultCode", "JL11");
					resultData.put("ResultMsg", "요청페이지 파라메터가 잘못되었습니다.");
					temp = new StringBuffer();
					temp.append(pid).append("RESULT :: [JL11] 요청페이지 파라메터가 잘못되었습니다.");
					log.error(temp.toString());
				}

				isOk = false;
			}
		}

		/** -------------------------------------------------------
		* 요청전문 생성
		* ------------------------------------------------------ */
		if(isOk){
			try{

				// URL-encodes every value in EUC-KR; a null value makes URLEncoder throw, which is
				// reported as JL20.
				requestMessage = makeRequestText(requestData);

			}catch(Exception e){

				e.printStackTrace();

				resultData.put("ResultCode", "JL20");
				resultData.put("ResultMsg", "전문생성중 오류가 발생하였습니다.");
				isOk = false;

				temp = new StringBuffer();
				temp.append(pid).append("RESULT :: [JL20] 전문생성중 오류가 발생하였습니다.");
				log.error(temp.toString());

			}

		}

		/** -------------------------------------------------------
		* Pgweb 서버접속하여 처리
		* ------------------------------------------------------ */
		if(isOk){
			try{

				// A non-200 status comes back as "FAIL_<status>" with JL34 already recorded and
				// triggers no cancel; thrown errors, including the JL35 timeout, go to the catch
				// below.
				resultMessage = connectToServer();

				if(resultMessage.startsWith("FAIL")){
					isOk = false;
				} else {
					temp = new StringBuffer();
					temp.append(pid).append("PGWEB 통신 :: 정상");
					log.info(temp.toString());
				}

			} catch(Exception e) {

				// 통신 오류 시 망취소 요청
				boolean netCancelFlag = requestNetCancel();

				// A thrown connection error starts a network cancel; the code becomes JL32 if the
				// cancel succeeds and JL33 if it fails, replacing any JL35 set by connectToServer.
				String resultCode = "JL32";
				String resultMsg = "PGWEB서버 통신중 오류가 발생하였습니다. (NET_CANCEL)";

				if(!netCancelFlag){
					// 망취소 실패한 경우
					resultCode = "JL33";
					resultMsg = "네트웍이 불안정으로 승인 실패하였습니다. "
									+"결제가 비 정상 처리 될 수 있으니 거래내역을 반드시 확인해주십시오.";
				}

				resultData.put("ResultCode", resultCode);
				resultData.put("ResultMsg", resultMsg);
				isOk = false;

			}

		}

		/** -------------------------------------------------------
		* 결과값 전달
		* ------------------------------------------------------ */
		if(isOk){
			try{
				temp = new StringBuffer();
				temp.append(pid).append("수신 전문 처리 :: 정상");
				log.info(temp.toString());

				// Server fields are copied into resultData, so the server's ResultCode and
				// ResultMsg replace any earlier values.
				parseResult(resultMessage);

			}catch(Exception e){

				// FENMETOR_41 means the reply string was null; any other parse failure, such as a
				// segment without "=", becomes JL40.
				if("FENMETOR_41".equals(e.getMessage())) {
					resultData.put("ResultMsg", "JL41");
					resultData.put("ResultMsg", "응답전문이 없습니다.");
					temp = new StringBuffer();
					temp.append(pid).append("RESULT :: [JL41] 응답전문이 없습니다.");
					log.error(temp.toString());
				} else {
					resultData.put("ResultCode", "JL40");
					resultData.put("ResultMsg", "응답전문 처리 중 오류가 발생하였습니다.");
					temp = new StringBuffer();
					temp.append(pid).append("RESULT :: [JL40] 응답전문 처리 중 오류가 발생하였습니다.");
					log.error(temp.toString());
				}

				isOk = false;

			}

		}

		// The closing summary is logged only when every stage succeeded.
		if(isOk) {
			temp = new StringBuffer();
			log.info(pid+"TID : " + resultData.get("TID"));
			temp.append(pid).append("RESULT : [").append(resultData.get("ResultCode"));
			temp.append("] ").append(resultData.get("ResultMsg"));
			log.info(temp.toString());
			temp = new StringBuffer();
			temp.append(pid).append("End FenmeTor");
			log.info(temp.toString());
		}

	}  // end requestAction()

    /**
     * 망취소를 요청한다.
     */
    public boolean requestNetCancel(){

    	// The request's own EncodeKey is used to decrypt an encrypted Amt below.
    	WebParamsCrypto crypto = new WebParamsCrypto((String)requestData.get("EncodeKey"));
    	// Redirects the next POST to the cancel endpoint computed in setActionType.
    	serviceUrl = cancelUrl;

		// Changes requestData in place, so the original request fields (actionType, PayMethod) are
		// overwritten for any later use.
		requestData.put("actionType","CL0");
		requestData.put("CancelIP",requestData.get("MallIP"));
		// A missing Amt becomes the string "null", which fails the digit check and leads to the
		// null test below. An Amt of "15000" is copied as CancelAmt "15000"; any other non-null
		// value is passed through crypto.decrypt.
		if(isNumeric(requestData.get("Amt")+"")) {
			requestData.put("CancelAmt",requestData.get("Amt"));
		}else {
			if(requestData.get("Amt") == null) {
				log.error("NETCANCEL 상품금액 오류 : Amt="+requestData.get("Amt"));
				return false;
			}
			requestData.put("CancelAmt",crypto.decrypt((String)requestData.get("Amt")));
		}

		requestData.put("CancelMsg", "NICE_NET_CANCEL");
		requestData.put("PartialCancelCode","0");
		requestData.put("NetCancelCode","1");

		// Billing payments are cancelled as card payments.
		if("BILL".equals(requestData.get("PayMethod"))) {
			requestData.put("PayMethod","CARD");
		}


		// The first attempt uses the 15000 ms connect timeout; a thrown error or a "FAIL_" reply
		// leads to one retry with 20000 ms.
		try{
        	log.error("망상취소 요청 : " + requestData.get("TID"));
            makeRequestText(requestData);
            // connectToServer posts the current requestData through makeParam, so the CL0 fields
            // set above are what is sent.
            if(connectToServer().startsWith("FAIL")) throw new Exception("PGWEB 응답 오류");
            log.error("망상취소 요청 성공 : " + requestData.get("TID"));
        } catch(Exception ee) {
        	log.error("망상취소 1차 실패 : " + requestData.get("TID"));
            try{
            	log.error("망상취소 재 요청 : " + requestData.get("TID"));
                makeRequestText(requestData);
                if(connectToServer(20000).startsWith("FAIL")) throw new Exception("PGWEB 응답 오류");
                log.error("망상취소 재 요청 성공 : " + requestData.get("TID"));
            }catch (Exception e) {
            	// When the retry also fails, the message and trace of the first attempt's
            	// exception are logged, not the retry's.
            	log.error("망상취소 오류 : " + ee.getMessage());
                ee.printStackTrace();
                return false;
            }
        }

        return true;
    }

    /**
     * 결과정보
     */
    public String getResultData(String key){

    	// A key that is missing or mapped to null yields "", never null.
    	if(resultData.get(key) == null){
    		return "";
    	} else {
    		// Amt is normalized to an integer string: "001000" becomes "1000", and "null" or ""
    		// becomes "0"; a non-numeric value makes Integer.parseInt throw NumberFormatException.
    		if("Amt".equals(key)){
    			if(resultData.get(key) == null || "null".equals(resultData.get(key)) || "".equals(resultData.get(key))){
    				return "0";
    			} else {
        			return Integer.parseInt(resultData.get(key)+"")+"";
    			}
    		} else {
    			return (String)resultData.get(key);
    		}
    	}

    } // end getResultData()


/* ****************************************************************************************
 * Private Method Part
 * **************************************************************************************** */

    /**
     * 요청구분 설정
     */
    @SuppressWarnings("deprecation")
   	private void setActionType(String type, String paymethod) throws Exception{

    	// A null actionType is the only case reported as FENMETOR_10.
    	if(type == null) throw new Exception("FENMETOR_10");

    	StringBuffer builder = new StringBuffer();
    	builder.append(niceProps.getProperty("FENMETOR_URL"));
    	// The cancel endpoint is computed on every call, whatever the type, so a later network
    	// cancel has a target.
    	cancelUrl = niceProps.getProperty("FENMETOR_URL")+"/lite/cancelProcess.jsp";

    	// CL0 ignores paymethod and always uses the cancel endpoint.
    	if("CL0".equals(type)){ // 취소요청
    		builder.append("/lite/cancelProcess.jsp");

    		temp = new StringBuffer();
			temp.append(pid).append("전문 type :: 취소 요청");
			log.info(temp.toString());

    	} else if("PY0".equals(type)){	// 승인요청

    		// Under PY0 each known PayMethod selects its own endpoint, and unknown values fall
    		// through to payProcess.jsp.
    		if("CASHRCPT".equals(paymethod)){ // 현금영수증발행
    			builder.append("/lite/cashReceiptProcess.jsp");

    			temp = new StringBuffer();
    			temp.append(pid).append("전문 type :: 현금영수증 요청");
    			log.info(temp.toString());

    		} else if("BILL".equals(paymethod)){	// 빌링 자동승인

    			builder.append("/lite/billingProcess.jsp");

    			temp = new StringBuffer();
    			temp.append(pid).append("전문 type :: 빌링 요청");
    			log.info(temp.toString());

    		} else if("BILLKEY".equals(paymethod)){	// 빌키발급

    			builder.append("/lite/billkeyProcess.jsp");

    			temp = new StringBuffer();
    			temp.append(pid).append("전문 type :: 빌키 발급 요청");
    			log.info(temp.toString());

    		} else if("ESCROW".equals(paymethod)){	// 에스크로

    			builder.append("/lite/escrowProcess.jsp");

    			temp = new StringBuffer();
    			temp.append(pid).append("전문 type :: 에스크로 요청");
    			log.info(temp.toString());

    		} else if("MOBILE_AUTH".equals(paymethod)){
    			builder.append("/lite/mobileAuth.jsp");

    			temp = new StringBuffer();
    			temp.append(pid).append("전문 type :: 모바일 인증 요청");
    			log.info(temp.toString());

    		} else if("MOBILE_BILL".equals(paymethod)){	//모바일 결제
    			builder.append("/lite/mobileBill.jsp");

    			temp = new StringBuffer();
    			temp.append(pid).append("전문 type :: 모바일 결제 요청");
    			log.info(temp.toString());

    		} else if("MOBILE_BILLING".equals(paymethod)){	//모바일 빌링
    			builder.append("/lite/mobileBillingProcess.jsp");

    			temp = new StringBuffer();
    			temp.append(pid).append("전문 type :: 모바일 빌링 요청");
    			log.info(temp.toString());

    		} else if("MOBILE_AUTH_REQ".equals(paymethod)){
    			builder.append("/lite/mobileConfirmRequest.jsp");

    			temp = new StringBuffer();
    			temp.append(pid).append("전문 type :: 모바일 본인인증 요청");
    			log.info(temp.toString());

    		} else if("MOBILE_AUTH_RES".equals(paymethod)){
    			builder.append("/lite/mobileConfirmResult.jsp");

    			temp = new StringBuffer();
    			temp.append(pid).append("전문 type :: 모바일 본인인증 결과");
    			log.info(temp.toString());

    		} else if("CARD_ARS".equals(paymethod)){
    			builder.append("/lite/cardArsProcess.jsp");

    			temp = new StringBuffer();
    			temp.append(pid).append("전문 type :: 신용카드 ARS 요청");
    			log.info(temp.toString());

    		} else if("MOBILE_AUTH_NS".equals(paymethod)){
    			builder.append("/lite/mobileAuth_NS.jsp");

    			temp = new StringBuffer();
    			temp.append(pid).append("전문 type :: 핸드폰 인증 요청");
    			log.info(temp.toString());

    		} else if("OM_SUB_INS".equals(paymethod)){
    			builder.append("/lite/payproxy/subMallSetProcess.jsp");

    			temp = new StringBuffer();
    			temp.append(pid).append("전문 type :: 서브몰 등록");
    			log.info(temp.toString());

    		} else if("OM_SUB_PAY".equals(paymethod)){
    			builder.append("/lite/payproxy/subMallIcheProcess.jsp");

    			temp = new StringBuffer();
    			temp.append(pid).append("전문 type :: 서브몰 지급대행 입금");
    			log.info(temp.toString());

    		} else if("LOTTE_POINT".equals(paymethod)){
    			builder.append("/api/checkLottePoint.jsp");

    			temp = new StringBuffer();
    			temp.append(pid).append("전문 type :: 롯데포인트 조회");
    			log.info(temp.toString());

    		} else if("HPBILLKEY".equals(paymethod)){
    			builder.append("/lite/hpBillkeyProcess.jsp");

    			temp = new StringBuffer();
    			temp.append(pid).append("전문 type :: 휴대폰 빌키발급");
    			log.info(temp.toString());

    		} else if("HPCARD_AUTH".equals(paymethod)){
    			builder.append("/lite/hpCardAuthProcess.jsp");

    			temp = new StringBuffer();
    			temp.append(pid).append("전문 type :: 신용카드 휴대폰 빌키 인증 ");
    			log.info(temp.toString());

    		} else if("HPCARD_BILLKEY".equals(paymethod)){
    			builder.append("/lite/hpCardBillkeyProcess.jsp");

    			temp = new StringBuffer();
    			temp.append(pid).append("전문 type :: 신용카드 휴대폰 빌키 발급");
    			log.info(temp.toString());

    		} else { // 신용카드 승인
    			builder.append("/lite/payProcess.jsp");

    			temp = new StringBuffer();
    			temp.append(pid).append("전문 type :: 승인 요청");
    			log.info(temp.toString());
    		}
    	}

    	// A type other than CL0 or PY0, e.g. "XX", leaves serviceUrl as the bare FENMETOR_URL with
    	// no path.
    	this.serviceUrl = builder.toString();
    }

    /**
     * 요청전문 설정 (-> key=value&)
     */
	private String makeRequestText(HashMap requestData) throws Exception {

		// Entries follow HashMap iteration order, not sorted order, and each pair ends with "&":
		// {a=1} gives "a=1&".
		StringBuffer data = new StringBuffer();
		Set tempSet = requestData.keySet();
		Object[] values = tempSet.toArray();
		for(int i = 0; i < tempSet.size(); i++){
			String key = (String)values[i];
			String value = (String)requestData.get(key);
			data.append(key).append("=");
			data.append(URLEncoder.encode(value, "euc-kr")).append("&");
		}

		log.info(pid+"전문 생성 :: 정상");
		return data.toString();
	} // end makeRequestText

	/**
     * Pgweb 서버와 연동, 처리
	 */
	private String connectToServer() throws Exception{
		// Uses the default connect timeout held in CONNECT_TIME_OUT.
		return connectToServer(FenmeTorWebConnector.CONNECT_TIME_OUT);
	}

	/**
     * Pgweb 서버와 연동, 처리
	 */
	@SuppressWarnings("deprecation")
	private String	connectToServer(int timeout) throws Exception{

		String returnStr = null;

		// A new connection manager per call, shut down in the finally block, so no connection is
		// reused between calls.
		MultiThreadedHttpConnectionManager connectionManager
						= new MultiThreadedHttpConnectionManager();

		HttpClient client = new HttpClient(connectionManager);

		// Only the connect timeout varies per call; the 25-second read timeout is fixed.
		client.getHttpConnectionManager().getParams().setConnectionTimeout(timeout); // 연결 타임아웃
		client.getHttpConnectionManager().getParams().setSoTimeout(25000); // 응답 대기 25초 설정

		PostMethod postMethod = new PostMethod(this.serviceUrl);
		NameValuePair nvp[] = makeParam();

		// The body is sent as form fields built by makeParam; the header declares EUC-KR.
		postMethod.setRequestHeader("Content-Type", "application/x-www-form-urlencoded; charset=EUC-KR");
		postMethod.setRequestBody(nvp);

		int statusCode = 0;

		try {

			try{
				statusCode = client.executeMethod(postMethod);

			} catch (SocketTimeoutException ste) {

				// A read timeout records JL35 and is rethrown, so requestAction's catch then
				// starts a network cancel.
				resultData.put("ResultCode", "JL35");
				resultData.put("ResultMsg", "PGWEB서버 통신중 오류가 발생하였습니다.(Receive timeout)");
				isOk = false;
				temp = new StringBuffer();
				temp.append(pid).append("RESULT :: [JL35] PGWEB서버 통신중 오류가 발생하였습니다.(응답시간 초과)");
				log.error(temp.toString());
				throw ste;

			}

			// A non-200 status returns a value instead of throwing, so callers must check for the
			// "FAIL_" prefix: status 500 returns "FAIL_500".
			if(statusCode != HttpStatus.SC_OK) {

				resultData.put("ResultCode", "JL34");
				resultData.put("ResultMsg", "PGWEB서버 통신중 오류가 발생하였습니다.(Connect fail)");
				isOk = false;

				temp = new StringBuffer();
				temp.append(pid).append("RESULT :: [JL34] PGWEB서버 통신중 오류가 발생하였습니다. [").append(statusCode).append("]");

				log.error(temp.toString());
				log.error(returnStr);

				return "FAIL_" + statusCode;
			}

			returnStr= postMethod.getResponseBodyAsString();

        }catch(Exception e){

			// Logs each stack frame on its own line, then rethrows so the caller sees the original
			// exception.
			StringBuffer sb = new StringBuffer();
			StackTraceElement[] trace = e.getStackTrace();
			for(int j = 0; j < trace.length; j++){
				sb.append(trace[j]).append("\n");
			}
			log.error(e.getMessage());
			log.error(sb.toString());
			throw e;

        }finally{

			// Runs on success, on the FAIL_ return and on exceptions, so the connection is always
			// released.
			postMethod.releaseConnection();
			connectionManager.shutdown();

		} //end try-catch

		// Surrounding whitespace is trimmed so the first key and last value parse cleanly.
		return returnStr.trim();

	}

	/**
	 * 전달받은 값들을 NameValuePair[] 형태로 리턴
	 */
	 private NameValuePair[] makeParam() throws Exception {

		Set keySet   = this.requestData.keySet();
		// The array has exactly one slot per key, filled in iteration order.
		NameValuePair[] nvp = new NameValuePair[keySet.size()];
		Iterator iter = keySet.iterator();
		int nvpCount = 0;

		while(iter.hasNext()){
			String keyString = (String)iter.next();
			String value = "";
			// Null values are sent as empty strings here, while makeRequestText fails on them.
			if(this.requestData.get(keyString) != null){
				value = (String)this.requestData.get(keyString);
			}

			nvp[nvpCount] = new NameValuePair(keyString, value);
			nvpCount++;
		}

		return nvp;

	} // end makeParam

	/**
	 * 응답 전문을 파싱
	 */
	private void parseResult(String resultMessage) throws Exception{

		// Mapped to JL41 by requestAction.
		if ( resultMessage == null ) throw new Exception("FENMETOR_41");

		temp = new StringBuffer();
		temp.append(pid).append("수신전문 [").append(resultMessage).append("]");


		// Splits on a literal pipe and cuts each segment at its first "=":
		// "ResultCode=3001|Msg=a=b" gives ResultCode "3001" and Msg "a=b". A segment without "="
		// throws StringIndexOutOfBoundsException.
		String[] parsedArr = resultMessage.split("\\|");

		for(int i = 0; i < parsedArr.length; i++){
			String key = parsedArr[i].substring(0, parsedArr[i].indexOf("="));
			String value = parsedArr[i].substring(parsedArr[i].indexOf("=") + 1);

			temp = new StringBuffer();
			temp.append(pid).append(" - ").append(key);
			temp.append(" : ").append(value);

			// Later duplicates of a key overwrite earlier ones.
			resultData.put(key, value);

		}

	}  // end parseResult

    /**
     * 거래번호 생성
     */
	private String generateTID(String mid, String svcCd){

	    // TID layout: MID, a 2-digit service code, "01", a 12-digit yyMMddHHmmss timestamp and 4
	    // random digits, so a 10-character MID gives a 30-character TID.
	    SimpleDateFormat sdfyyMMddHHmmss = new SimpleDateFormat("yyMMddHHmmss");

		Random random = new Random();

		// 주문번호 랜덤값 생성
		int iRandom = random.nextInt(10000);

		// Timestamp값 생성
		long   mills = System.currentTimeMillis();

		// 거래ID 생성
        String ranStr 			= "";						// randomNumber
        // The random value (0 to 9999) is zero-padded to four digits: 7 becomes "0007" and 42
        // becomes "0042".
        String strRandom 		= String.valueOf(iRandom);

        // 랜덤값을 4자리로 맞춤
        if (iRandom < 10) 		ranStr = "000" + strRandom;
        else if (iRandom < 100)	ranStr = "00" + strRandom;
        else if (iRandom < 1000)ranStr = "0" + strRandom;
        else 					ranStr = strRandom;

        StringBuffer sb = new StringBuffer();

        // A null MID is appended as the text "null".
        sb.append(mid);										// MID
        sb.append(getSvcCd(svcCd));							// SVC_CD (2)
        sb.append("01");									// METHOD_CD(2)
        sb.append(sdfyyMMddHHmmss.format(new Date(mills))); // MILLS(12)
        sb.append(ranStr);									// RandomNumber(4)

		return sb.toString();
	}

	/**
	 * 거래번호 생성시 사용할 서비스 코드 생성
	 */
	private String getSvcCd(String svcCd){

		/*
		 * 신용카드 - 01
		 * 계좌이체 - 02
		 * 가상계좌 - 03
		 * 휴대폰   - 05
		 * 빌링     - 01
		 */
		if("CARD".equals(svcCd) 		) return "01";
		else if("BILL".equals(svcCd) 	) return "01";
		else if("BANK".equals(svcCd) 	) return "02";
		else if("VBANK".equals(svcCd) 	) return "03";
		else if("CELLPHONE".equals(svcCd)) return "05";
		else if("MOBILE_BILLING".equals(svcCd)) return "05";
		else if("MOBILE_BILL".equals(svcCd)) return "05";
		else return "00";
	}

	/**
     * 해당 문자열이 숫자여부인지 체크 (true=>숫자만으로 구성됨)
     * @param str
     * @return boolean
     */
	private boolean isNumeric(String str){
		// Requires the whole string to be one or more ASCII digits: "" and "12a" are false, "0500"
		// is true.
		return Pattern.matches("[0-9]+", str);
	}  // end isNumeric

} // end class
