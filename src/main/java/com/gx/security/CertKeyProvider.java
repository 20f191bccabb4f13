/*
 * Generates an asymmetric key pair using the algorithm, random-source name and key length taken
 * from CertEnum, and writes each key as hex text to its own file. writeKeys drives the flow:
 * generateKeyPair fills the generator, random and pair fields, then the public key goes to pubPath
 * and the private key to privPath. CertUtil.encodeHex turns the encoded key bytes into text. Both
 * paths can be changed through their setters before writeKeys runs.
 */
package com.gx.security;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

/**
 * 生成公钥/私钥对并保存到文件
 * 
 */
public final class CertKeyProvider {

	private KeyPairGenerator keyPairGenerator;

	private String keyInitCode = CertEnum.KEY_INIT_CODE;

	private SecureRandom secureRandom;

	private String rngName = CertEnum.RNG_NAME;

	private int keyLength = CertEnum.KEY_LENGTH_LONG; // 默认使用长密钥

	private KeyPair keyPair;

	private PrivateKey privateKey;

	private PublicKey publicKey;

	private String pubPath = CertEnum.PUB_KEY_PATH;

	private String privPath = CertEnum.PRIV_KEY_PATH;

	public String getKeyInitCode() {
		return this.keyInitCode;
	}

	public String getRngName() {
		return this.rngName;
	}

	public int getKeyLength() {
		return this.keyLength;
	}

	public String getPubPath() {
		return this.pubPath;
	}

	public String getPrivPath() {
		return this.privPath;
	}

	public void setPubPath(String pubPath) {
		this.pubPath = pubPath;
	}

	public void setPrivPath(String privPath) {
		this.privPath = privPath;
	}

	/**
	 * 生成密钥对
	 * 
	 * @return
	 * @throws NoSuchAlgorithmException
	 */
	private KeyPair generateKeyPair() throws NoSuchAlgorithmException {
		// keyInitCode names the KeyPairGenerator algorithm and rngName the SecureRandom algorithm;
		// an unknown name throws NoSuchAlgorithmException, which writeKeys turns into
		// CertificateException.
		keyPairGenerator = KeyPairGenerator.getInstance(keyInitCode);
		secureRandom = SecureRandom.getInstance(rngName);
		keyPairGenerator.initialize(keyLength, secureRandom);
		// The pair is kept in the field as well as returned.
		keyPair = keyPairGenerator.generateKeyPair();
		return this.keyPair;
	}

	/**
	 * 将产生的公钥和密钥写入相应的文件中
	 * 
	 * @throws CertificateException
	 * 
	 */
	private void writeKeys() throws CertificateException {
		try {
			KeyPair keyPair = generateKeyPair();
			this.publicKey = keyPair.getPublic();
			this.privateKey = keyPair.getPrivate();
			// The directory is the text before the last '/', so "keys/pub.key" creates "keys"; a
			// path with no slash makes substring throw StringIndexOutOfBoundsException. Only the
			// public key's directory is created, so privPath's directory must already exist.
			String dirPath = pubPath.substring(0, pubPath.lastIndexOf("/"));
			File dirFile = new File(dirPath);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}

			FileWriter fw = new FileWriter(pubPath);
			// Keys are saved as hex text of their standard encodings (X.509 for public, PKCS#8 for
			// private on common providers).
			fw.write(CertUtil.encodeHex(publicKey.getEncoded()));
			fw.close();
			System.out.println("公钥生成成功！保存位置：" + pubPath);

			fw = new FileWriter(privPath);
			fw.write(CertUtil.encodeHex(privateKey.getEncoded()));
			fw.close();
			System.out.println("私钥生成成功！保存位置：" + privPath);
		} catch (NoSuchAlgorithmException e) {
			throw new CertificateException("生成密钥：算法异常!");
		} catch (IOException e) {
			throw new CertificateException("生成密钥：文件读取出现异常!");
		}
	}

	public static void main(String[] args) {
		if (0 == 0) {
			System.out.println("不能随便生成新的证书！");
			return;
		}

		CertKeyProvider keyProvider = new CertKeyProvider();
		try {
			keyProvider.writeKeys();
		} catch (CertificateException e) {
			e.printStackTrace();
		}
	}

}
