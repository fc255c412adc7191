/*
 * 스탠드인(stand-in): 결제 게이트웨이 웹서버(PGWEB)의 대역. 실제 서버가 아니며 결제를 처리하지 않는다.
 * 이 머신에서 커넥터의 각 요청을 실행하기 위한 것으로, 받은 필드를 되돌려 주고
 * 기본적으로 요청을 거절(미결제)한다. 승인은 테스트 자신의 호출(setApprove)로만 설정된다.
 *
 * 실행 : java stubs/pgweb/PgWebStandIn.java [port]
 */
package pgweb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves local HTTP POSTs to a fixed list of page paths and answers 404 to any other path or
 * method. Each accepted request's EUC-KR form fields are recorded in received before any reply, so
 * a request on the drop path is still logged. The reply echoes those fields, zero-pads an
 * all-digit Amt to twelve digits (1000 becomes 000000001000), adds ResultCode and ResultMsg, and
 * joins them as key=value pairs separated by | in EUC-KR.
 */
public class PgWebStandIn implements HttpHandler {

	private static final List PAGES = Arrays.asList(new String[] {
		"/lite/cancelProcess.jsp", "/lite/payProcess.jsp", "/lite/cashReceiptProcess.jsp",
		"/lite/billingProcess.jsp", "/lite/billkeyProcess.jsp", "/lite/escrowProcess.jsp",
		"/lite/mobileAuth.jsp", "/lite/mobileBill.jsp", "/lite/mobileBillingProcess.jsp",
		"/lite/mobileConfirmRequest.jsp", "/lite/mobileConfirmResult.jsp", "/lite/cardArsProcess.jsp",
		"/lite/mobileAuth_NS.jsp", "/lite/payproxy/subMallSetProcess.jsp",
		"/lite/payproxy/subMallIcheProcess.jsp", "/api/checkLottePoint.jsp",
		"/lite/hpBillkeyProcess.jsp", "/lite/hpCardAuthProcess.jsp", "/lite/hpCardBillkeyProcess.jsp" });

	/** 받은 요청 (경로와 필드) */
	public static class Received {
		public String path;
		public LinkedHashMap fields;
	}

	private HttpServer server;
	private volatile boolean approve = false;
	private volatile String dropPath;
	private List received = Collections.synchronizedList(new ArrayList());

	public PgWebStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort(){ return server.getAddress().getPort(); }

	/** 테스트 전용 : 승인 응답 여부 */
	public void setApprove(boolean approve){ this.approve = approve; }

	/** 테스트 전용 : 이 경로의 요청은 응답 없이 연결을 끊는다 (null이면 해제) */
	public void setDropPath(String path){ this.dropPath = path; }

	public List getReceived(){ return received; }

	public void stop(){ server.stop(0); }

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if(!"POST".equals(ex.getRequestMethod()) || !PAGES.contains(path)){
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}

		Received req = new Received();
		req.path = path;
		req.fields = parseForm(readAll(ex.getRequestBody()));
		received.add(req);

		if(path.equals(dropPath)){
			ex.close();	// 응답 헤더 없이 닫으면 연결이 끊긴다
			return;
		}

		LinkedHashMap answer = new LinkedHashMap(req.fields);
		String amt = (String)answer.get("Amt");
		if(amt != null && amt.matches("[0-9]+")){
			answer.put("Amt", String.format("%012d", Long.parseLong(amt)));
		}
		answer.put("ResultCode", approve ? "0000" : "9999");
		answer.put("ResultMsg", approve ? "정상 처리되었습니다." : "미결제 거절 (스탠드인)");

		StringBuffer sb = new StringBuffer();
		for(Iterator it = answer.keySet().iterator(); it.hasNext(); ){
			Object key = it.next();
			sb.append(key).append("=").append(answer.get(key));
			if(it.hasNext()) sb.append("|");
		}

		byte[] body = sb.toString().getBytes("EUC-KR");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=EUC-KR");
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for(int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
		return buf.toString("ISO-8859-1");
	}

	private static LinkedHashMap parseForm(String body) throws IOException {
		LinkedHashMap fields = new LinkedHashMap();
		String[] pairs = body.split("&");
		for(int i = 0; i < pairs.length; i++){
			if(pairs[i].length() == 0) continue;
			int eq = pairs[i].indexOf('=');
			String key = eq < 0 ? pairs[i] : pairs[i].substring(0, eq);
			String value = eq < 0 ? "" : pairs[i].substring(eq + 1);
			fields.put(URLDecoder.decode(key, "EUC-KR"), URLDecoder.decode(value, "EUC-KR"));
		}
		return fields;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		PgWebStandIn standIn = new PgWebStandIn(port);
		System.out.println("PGWEB stand-in on http://127.0.0.1:" + standIn.getPort());
	}

}
