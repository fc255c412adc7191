/*
 * Sends one payment request from the command line: args[0] names the FenmeTor home, every later
 * key=value argument becomes a request field, and after requestAction the result code, message,
 * TID and amount are printed.
 */
import kr.co.fenmetor.module.lite.FenmeTorWebConnector;

/**
 * 가맹점 페이지의 결제 요청 예제
 *  java -cp 'target/classes:target/dependency/*' example/PayExample.java FenmeTorHome key=value ...
 */
public class PayExample {

	public static void main(String[] args){

		FenmeTorWebConnector connector = new FenmeTorWebConnector();
		connector.setFenmeTorHome(args[0]);

		for(int i = 1; i < args.length; i++){
			// Splits at the first =, so a value may itself contain =.
			int eq = args[i].indexOf("=");
			connector.addRequestData(args[i].substring(0, eq), args[i].substring(eq + 1));
		}

		connector.requestAction();

		System.out.println("ResultCode : " + connector.getResultData("ResultCode"));
		System.out.println("ResultMsg  : " + connector.getResultData("ResultMsg"));
		System.out.println("TID        : " + connector.getResultData("TID"));
		System.out.println("Amt        : " + connector.getResultData("Amt"));
	}

}
