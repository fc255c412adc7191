/*
 * Drives FenmeTorWebConnector end to end against a local HTTP server started once for the class,
 * with a temporary home whose fenmetor.properties points FENMETOR_URL at that server. Each test
 * sets a home (sometimes a log home first), adds request fields, calls requestAction and reads
 * result fields, in the order a merchant page uses. The server records every POST it gets, and
 * most assertions compare the last recorded path and form fields with what the connector returns.
 * Server state is static and shared by all tests, so reset clears it before each one.
 */
package kr.co.fenmetor.module.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pgweb.PgWebStandIn;

/**
 * 가맹점 페이지가 부르는 순서대로 커넥터를 게이트웨이 스탠드인에 대해 실행
 */
public class FenmeTorWebConnectorTest {

	private static PgWebStandIn standIn;
	private static File home;

	/**
	 * As a class rule the folder lives for the whole class, so home stays valid across tests and
	 * is deleted at the end.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Port 0 lets the OS choose a free port; getPort reads the bound one, which makeHome
		// writes into FENMETOR_URL.
		standIn = new PgWebStandIn(0);
		home = makeHome(tmp.newFolder("fenmetor"), standIn.getPort());
	}

	@AfterClass
	public static void stopStandIn(){
		standIn.stop();
	}

	@Before
	public void reset(){
		// Without this, approval or a drop path set by one test would carry into the next, and
		// clearing the list keeps last() on this test's own requests.
		standIn.setApprove(false);
		standIn.setDropPath(null);
		standIn.getReceived().clear();
	}

	/**
	 * port is an Object so text can follow it: getPort() + "/none" gives a base URL under /none,
	 * where the server answers 404.
	 */
	private static File makeHome(File dir, Object port) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(dir, "fenmetor.properties"));
		out.write(("FENMETOR_URL=http://127.0.0.1:" + port + "\nLOG_SEVERITY=INFO\n").getBytes("UTF-8"));
		out.close();
		return dir;
	}

	/**
	 * fields alternate name and value; an odd-length array throws on fields[i + 1].
	 */
	private static FenmeTorWebConnector request(File home, String[] fields){
		FenmeTorWebConnector connector = new FenmeTorWebConnector();
		connector.setFenmeTorHome(home.getPath());
		for(int i = 0; i < fields.length; i += 2){
			connector.addRequestData(fields[i], fields[i + 1]);
		}
		connector.requestAction();
		return connector;
	}

	/**
	 * Every payment shares MID, MallIP and EncodeKey; the net-cancel test encrypts Amt with this
	 * same key text.
	 */
	private static FenmeTorWebConnector pay(String payMethod, String amt){
		return request(home, new String[] {"actionType", "PY0", "PayMethod", payMethod, "MID", "fenmetor1m",
				"Amt", amt, "MallIP", "127.0.0.1", "EncodeKey", "merchantKey=="});
	}

	/**
	 * Throws if the server recorded nothing since reset.
	 */
	private static PgWebStandIn.Received last(){
		List received = standIn.getReceived();
		return (PgWebStandIn.Received)received.get(received.size() - 1);
	}

	@Test
	public void setUpOpensLogInLogHomeOrHomeAndBadHomeOrLogGiveJL01JL02() throws Exception {
		File home2 = makeHome(tmp.newFolder("home"), standIn.getPort());
		File logDir = new File(tmp.getRoot(), "logs");

		FenmeTorWebConnector connector = new FenmeTorWebConnector();
		// The log home is set before the home; setFenmeTorHome is expected to write "Start
		// FenmeTor" into FenmeTor.log there and create no log folder under the home.
		connector.setLogHome(logDir.getPath());
		connector.setFenmeTorHome(home2.getPath());
		assertTrue(new String(Files.readAllBytes(new File(logDir, "FenmeTor.log").toPath())).contains("Start FenmeTor"));
		assertFalse(new File(home2, "log").exists());

		// With no log home the log is expected under home/log.
		new FenmeTorWebConnector().setFenmeTorHome(home2.getPath());
		assertTrue(new String(Files.readAllBytes(new File(home2, "log/FenmeTor.log").toPath())).contains("Start FenmeTor"));

		connector = new FenmeTorWebConnector();
		// A home without fenmetor.properties is expected to fail only at requestAction, as JL01.
		connector.setFenmeTorHome(new File(tmp.getRoot(), "none").getPath());
		connector.requestAction();
		assertEquals("JL01", connector.getResultData("ResultCode"));

		connector = new FenmeTorWebConnector();
		// The log home is an existing regular file, so no log can be made there: JL02.
		connector.setLogHome(new File(home2, "fenmetor.properties").getPath());
		connector.setFenmeTorHome(home2.getPath());
		connector.requestAction();
		assertEquals("JL02", connector.getResultData("ResultCode"));
	}

	@Test
	public void servletRequestParametersReachTheServer(){
		final HashMap params = new HashMap();
		params.put("actionType", new String[] {"PY0", "CL0"});
		params.put("PayMethod", new String[] {"CARD"});
		params.put("MID", new String[] {"fenmetor1m"});
		params.put("Amt", new String[] {"1004"});
		params.put("GoodsName", new String[] {"테스트 상품"});
		// The proxy answers getParameterMap with the map and returns null for every other method,
		// so the connector must get its fields from that map.
		HttpServletRequest request = (HttpServletRequest)Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {HttpServletRequest.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args){
						return "getParameterMap".equals(method.getName()) ? params : null;
					}
				});

		FenmeTorWebConnector connector = new FenmeTorWebConnector();
		connector.setFenmeTorHome(home.getPath());
		connector.setRequestData(request);
		connector.requestAction();

		// Of the two actionType values only PY0 is expected to be sent; the Korean GoodsName must
		// survive the server's EUC-KR form decoding and its EUC-KR answer.
		assertEquals("/lite/payProcess.jsp", last().path);
		assertEquals("PY0", last().fields.get("actionType"));
		assertEquals("테스트 상품", last().fields.get("GoodsName"));
		assertEquals("테스트 상품", connector.getResultData("GoodsName"));
	}

	@Test
	public void approvalMakesTidPostsToItsPageAndParsesTheAnswer(){
		// Approval makes the server answer 0000; otherwise it answers 9999.
		standIn.setApprove(true);
		FenmeTorWebConnector connector = pay("CARD", "1004");

		assertEquals("0000", connector.getResultData("ResultCode"));
		// The server sends Amt padded to 12 digits, 000000001004, yet the connector is expected to
		// give back 1004.
		assertEquals("1004", connector.getResultData("Amt"));
		// A key absent from the answer is expected to read as an empty string, not null.
		assertEquals("", connector.getResultData("NoSuchKey"));
		// The server echoes every field, so the TID the connector generated and sent is the one it
		// reports.
		assertEquals(last().fields.get("TID"), connector.getResultData("TID"));

		// Each row holds PayMethod, the page it must be posted to, and the two digits expected
		// after the MID in the generated TID.
		String[][] pages = {
			{"CARD", "/lite/payProcess.jsp", "01"}, {"BILL", "/lite/billingProcess.jsp", "01"},
			{"BANK", "/lite/payProcess.jsp", "02"}, {"VBANK", "/lite/payProcess.jsp", "03"},
			{"CELLPHONE", "/lite/payProcess.jsp", "05"}, {"MOBILE_BILL", "/lite/mobileBill.jsp", "05"},
			{"MOBILE_BILLING", "/lite/mobileBillingProcess.jsp", "05"}, {"UNKNOWN", "/lite/payProcess.jsp", "00"},
			{"CASHRCPT", "/lite/cashReceiptProcess.jsp", "00"}, {"BILLKEY", "/lite/billkeyProcess.jsp", "00"},
			{"MOBILE_AUTH", "/lite/mobileAuth.jsp", "00"}, {"MOBILE_AUTH_REQ", "/lite/mobileConfirmRequest.jsp", "00"},
			{"MOBILE_AUTH_RES", "/lite/mobileConfirmResult.jsp", "00"}, {"CARD_ARS", "/lite/cardArsProcess.jsp", "00"},
			{"MOBILE_AUTH_NS", "/lite/mobileAuth_NS.jsp", "00"}, {"OM_SUB_INS", "/lite/payproxy/subMallSetProcess.jsp", "00"},
			{"OM_SUB_PAY", "/lite/payproxy/subMallIcheProcess.jsp", "00"}, {"LOTTE_POINT", "/api/checkLottePoint.jsp", "00"},
			{"HPBILLKEY", "/lite/hpBillkeyProcess.jsp", "00"}, {"HPCARD_AUTH", "/lite/hpCardAuthProcess.jsp", "00"},
			{"HPCARD_BILLKEY", "/lite/hpCardBillkeyProcess.jsp", "00"} };
		for(int i = 0; i < pages.length; i++){
			connector = pay(pages[i][0], "1004");
			assertEquals(pages[i][0], pages[i][1], last().path);
			// TID shape is MID, method code, 01, then 16 digits; for CARD that is fenmetor1m, 01,
			// 01 and 16 digits.
			assertTrue(pages[i][0], connector.getResultData("TID").matches("fenmetor1m" + pages[i][2] + "01\\d{16}"));
		}
	}

	@Test
	public void cancelAndEscrowMakeNoTid(){
		// A cancel keeps the caller's TID instead of generating one, and with approval off the
		// server's 9999 comes back.
		FenmeTorWebConnector connector = request(home, new String[] {"actionType", "CL0", "PayMethod", "CARD",
				"MID", "fenmetor1m", "TID", "given", "CancelAmt", "1004"});
		assertEquals("/lite/cancelProcess.jsp", last().path);
		assertEquals("given", connector.getResultData("TID"));
		assertEquals("9999", connector.getResultData("ResultCode"));

		connector = pay("ESCROW", "1004");
		assertEquals("/lite/escrowProcess.jsp", last().path);
		// Escrow is expected to send no TID field at all.
		assertFalse(last().fields.containsKey("TID"));
	}

	@Test
	public void nullFieldBadActionTypeAndUnparsableAnswerGiveErrors(){
		assertEquals("JL20", request(home, new String[] {"actionType", "PY0", "MID", "fenmetor1m", "Amt", null})
				.getResultData("ResultCode"));
		assertEquals("JL34", request(home, new String[] {"actionType", "PZ0", "MID", "fenmetor1m"})
				.getResultData("ResultCode"));
		// The server joins its answer as key=value pieces split by |, so the echoed a|b leaves a
		// piece b without =, expected to be unparsable (JL40).
		assertEquals("JL40", request(home, new String[] {"actionType", "CL0", "GoodsName", "a|b"})
				.getResultData("ResultCode"));
	}

	@Test
	public void droppedApprovalIsNetCancelled() throws Exception {
		// Encrypts Amt as WebParamsCrypto decrypts it: AES-128 keyed with the first 16 bytes of
		// SHA-256 of the EncodeKey text, ECB with PKCS5 padding, as Base64.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest("merchantKey==".getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
		String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("1004".getBytes("UTF-8")));

		// The server closes billingProcess.jsp requests without any response, so the approval
		// answer is lost.
		standIn.setDropPath("/lite/billingProcess.jsp");
		FenmeTorWebConnector connector = pay("BILL", encrypted);

		// After the lost answer the connector is expected to report JL32 and post a network cancel
		// by itself.
		assertEquals("JL32", connector.getResultData("ResultCode"));
		assertEquals("/lite/cancelProcess.jsp", last().path);
		assertEquals("CL0", last().fields.get("actionType"));
		assertEquals("1", last().fields.get("NetCancelCode"));
		// CancelAmt is the decrypted 1004, so the connector must decrypt Amt with EncodeKey; BILL
		// is cancelled as CARD and MallIP becomes CancelIP.
		assertEquals("1004", last().fields.get("CancelAmt"));
		assertEquals("CARD", last().fields.get("PayMethod"));
		assertEquals("127.0.0.1", last().fields.get("CancelIP"));
	}

	@Test
	public void noServerGivesJL33AndMerchantNetCancelPostsCancelOrFailsOnNon200() throws Exception {
		// Binding and then closing a free port leaves a URL where nothing listens, expected to
		// give JL33.
		ServerSocket socket = new ServerSocket(0);
		File closed = makeHome(tmp.newFolder("closed"), socket.getLocalPort());
		socket.close();
		assertEquals("JL33", request(closed, new String[] {"actionType", "PY0", "PayMethod", "CARD",
				"MID", "fenmetor1m", "Amt", "1004", "MallIP", "127.0.0.1"}).getResultData("ResultCode"));

		standIn.setApprove(true);
		// After an approval, requestNetCancel is expected to post the same TID and Amt as
		// CancelAmt and return true.
		FenmeTorWebConnector connector = pay("CARD", "1004");
		assertTrue(connector.requestNetCancel());
		assertEquals("/lite/cancelProcess.jsp", last().path);
		assertEquals(connector.getResultData("TID"), last().fields.get("TID"));
		assertEquals("1004", last().fields.get("CancelAmt"));

		// Every page path now sits under /none, which the server answers with 404, so the net
		// cancel is expected to return false.
		File noPage = makeHome(tmp.newFolder("noPage"), standIn.getPort() + "/none");
		assertFalse(request(noPage, new String[] {"actionType", "PY0", "PayMethod", "CARD",
				"MID", "fenmetor1m", "Amt", "1004", "MallIP", "127.0.0.1"}).requestNetCancel());
	}
}
