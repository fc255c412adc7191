package kr.co.fenmetor.module.lite.util;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 결제페이지에서 가맹점키(EncodeKey)로 암호화한 요청 파라메터 복호화
 *  - 암호화 : AES/ECB/PKCS5Padding, 결과는 Base64
 *  - 키 : EncodeKey(UTF-8)의 SHA-256 해시 앞 16바이트 (AES-128)
 */
public class WebParamsCrypto {

	private String key;

	public WebParamsCrypto(String key){
		this.key = key;
	}  // end constructor

	/**
	 * 복호화한 평문, 복호화할 수 없으면 null
	 */
	public String decrypt(String value){
		try{
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
			return new String(cipher.doFinal(Base64.getDecoder().decode(value)), "UTF-8");
		}catch(Exception e){
			return null;
		}
	}  // end decrypt

} // end class
