/*
 * Runs the licence validator against licences built here and signed with a key pair generated once
 * per class. Each case writes the licence as Base64 of XStream XML into a temporary folder,
 * validates it for a product and version, and compares the refusal message, with null meaning it
 * passed. The user home points at the same folder, where the reference file cert.cer is created
 * and read.
 */
package com.gx.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.thoughtworks.xstream.XStream;

public class CertValidatorTest {
	private static final String MAC = "02-00-00-00-00-01";
	private static final long HOUR = 3600 * 1000L;
	private static KeyPair keyPair;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Taken from getInstance; setUp sets its key and MAC before each test and validate reloads the
	 * licence file, so each case starts from what it wrote.
	 */
	private CertValidator validator = CertValidator.getInstance();

	@BeforeClass
	public static void makeKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(CertEnum.KEY_INIT_CODE);
		generator.initialize(CertEnum.KEY_LENGTH_MIDDLE);
		keyPair = generator.generateKeyPair();
	}

	@Before
	public void setUp() {
		// checkSystemTime 的参考文件 cert.cer 写在临时目录
		System.setProperty("user.home", folder.getRoot().getPath());
		// The key goes in as hex of its encoded form, the same text encoding used for signatures.
		validator.setPublicKey(CertUtil.encodeHex(keyPair.getPublic().getEncoded()));
		validator.setMac(MAC);
	}

	/** 本机MAC的正式版证书，expiresIn 毫秒后到期，未签名 */
	private static Cert cert(long expiresIn) {
		Cert cert = new Cert(1, "security", "1.0", Cert.CertType.FORMAL);
		cert.setName("张小明");
		cert.setAuthor("测试公司");
		cert.setMac(MAC);
		// Expiry is counted from the creation date, so a negative expiresIn yields a licence that
		// has already expired.
		cert.setExpiresDate(new Date(cert.getCreationDate().getTime() + expiresIn));
		return cert;
	}

	private static Cert sign(Cert cert) throws Exception {
		Signature signature = Signature.getInstance(CertEnum.SIGN_RNG_NAME);
		signature.initSign(keyPair.getPrivate());
		// The signature covers getSignnatureData, so changing a field afterwards, as with the name
		// in the changed-licence test, makes the licence invalid.
		signature.update(cert.getSignnatureData());
		cert.setSignature(CertUtil.encodeHex(signature.sign()));
		return cert;
	}

	/** 写入授权文件（cert 为 null 时指向不存在的文件）并校验：通过返回 null，否则返回异常信息 */
	private String validate(Cert cert, String product, String version) throws Exception {
		// With no licence the file is never written, which gives the not-found refusal.
		File file = new File(folder.getRoot(), null != cert ? "license.lic" : "missing.lic");
		if (null != cert) {
			FileWriter writer = new FileWriter(file);
			writer.write(Base64.getEncoder().encodeToString(
					new XStream().toXML(cert).getBytes(StandardCharsets.UTF_8)));
			writer.close();
		}
		validator.setCertPath(file.getPath());
		// Reloaded after each write so the new file is read.
		validator.reloadCert();
		try {
			validator.validateAuthorization(product, version);
			return null;
		} catch (CertificateException e) {
			return e.getMessage();
		}
	}

	@Test
	public void goodLicenceValidates() throws Exception {
		// 50.5 hours left is reported as 50 remaining hours, the half hour dropped.
		assertNull(validate(sign(cert(50 * HOUR + HOUR / 2)), "security", "1.0"));
		assertTrue(validator.validateAuthorization());
		assertEquals(50, validator.getRemainingHour());
	}

	@Test
	public void licenceChangedAfterSigningIsInvalid() throws Exception {
		Cert cert = sign(cert(HOUR));
		cert.setName("李四");
		assertEquals("当前授权无效！请与管理员联系", validate(cert, "security", "1.0"));
	}

	@Test
	public void refusalsHaveTheirOwnMessage() throws Exception {
		assertEquals("当前授权已过期！", validate(sign(cert(-HOUR)), "security", "1.0"));
		assertEquals("该证书未对当前产品授权！", validate(sign(cert(HOUR)), "other", "1.0"));
		assertEquals("该证书未对当前版本授权！", validate(sign(cert(HOUR)), "security", "2.0"));
		assertEquals("未找到授权文件！", validate(null, "security", "1.0"));
		// 拒绝可跨远程调用或会话序列化传递
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ObjectOutputStream(bytes).writeObject(new CertificateException("当前授权已过期！"));
		assertEquals("当前授权已过期！", ((CertificateException) new ObjectInputStream(
				new ByteArrayInputStream(bytes.toByteArray())).readObject()).getMsg());
	}

	@Test
	public void formalLicenceChecksTheMacAndTrialDoesNot() throws Exception {
		Cert cert = cert(HOUR);
		cert.setMac("02-00-00-00-00-02");
		assertEquals("该证书未对当前设备授权！", validate(sign(cert), "security", "1.0"));
		// The same licence with a foreign MAC passes once it is re-signed as a trial.
		cert.setCertType(Cert.CertType.TRIAL);
		assertNull(validate(sign(cert), "security", "1.0"));
	}

	@Test
	public void initialisationLicenceStampsReferenceFile() throws Exception {
		Cert cert = cert(0);
		// Creation a day ahead, cut to whole seconds so the file timestamp can match it exactly;
		// with expiry equal to creation, validation answers with the initialisation message and
		// sets cert.cer's modification time to that date.
		cert.setCreationDate(new Date((System.currentTimeMillis() / 1000 + 24 * 3600) * 1000));
		cert.setExpiresDate(cert.getCreationDate());
		assertEquals("初始化完成，请在5分钟后重新导入正确的授权文件！", validate(sign(cert), "security", "1.0"));
		assertEquals(cert.getCreationDate().getTime(), new File(folder.getRoot(), "cert.cer").lastModified());
	}

	@Test
	public void referenceFileFromALaterDayMeansChangedClock() throws Exception {
		File reference = folder.newFile("cert.cer");
		// A reference file dated 48 hours ahead reads as the clock having been set back, so even a
		// valid licence is refused.
		reference.setLastModified(System.currentTimeMillis() + 48 * HOUR);
		assertEquals("由于系统时间被修改，导致授权文件失效！", validate(sign(cert(HOUR)), "security", "1.0"));
	}

}
