/*
 * Checks a signed license certificate against the running product and machine.
 * validateAuthorization loads the certificate once from certPath (Base64 text parsed into a Cert),
 * then runs checks in a fixed order: signature against a hex-encoded public key, expiry, clock
 * rollback, motherboard serial, MAC address, product name and version. Each failing check records
 * errorMsg and throws CertificateException. The loaded cert, the cached hardware identifiers and
 * the last product name and version are held as instance state on a lazily created shared
 * instance, so the no-argument validateAuthorization and the certificate getters depend on an
 * earlier load.
 */
package com.gx.security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 证书校验器
 *
 */
public final class CertValidator {
		/** 要校验的证书 */
		private Cert cert = null;
		/** 错误信息 */
		private String errorMsg;
		/** 当前设备网卡 */
		private String mac = null;
		/** 公钥存放位置 */
		private String pubKeyPath = "";
		/** 证书存放位置 */
		private String certPath = "";
		/** 公钥信息 */
		private String publicKey;
		/** 当前完成的唯一静态实例对象 */
		private static CertValidator instance = null;
		private Logger log = Logger.getLogger(CertValidator.class);
		private String productName = "";
		private String productVersion = "";

		private static final String MSG_INVALID = "当前授权无效！";
		private static final String MSG_EXPIRED = "当前授权已过期！";
		private static final String MSG_NOT_FOUND = "未找到授权文件！";
		private String motherBoardSN = "";
		/**
		 * sequence starts as the one-character "G", which getSequence treats as unset because it
		 * only returns a cached value longer than one character.
		 */
		private String sequence = "G";

		/**
		 * 获得实例
		 */
		public static final CertValidator getInstance() {
				// Created on the first call and then reused by every later caller.
				if (null == instance) {
						instance = new CertValidator();
				}
				return instance;
		}

		/**
		 * 获得序列号，有硬件、MAC两个选择
		 *
		 */
		public final String getSequence() {
				//第一步：检查私有变量"sequence"是否设置过
				if(sequence.length() > 1){
						return sequence;
				}

				//第二步：检查硬件的"MotherBoardSN"是否可以被取到
				motherBoardSN = instance.getMotherBoardSN();
				// A serial of five or more characters is preferred; otherwise the MAC is used if
				// it is longer than one character. If neither qualifies, sequence stays "G" and
				// the whole lookup repeats on the next call. The serial is read through the static
				// instance, so getInstance must have run first.
				if (null != motherBoardSN && motherBoardSN.length() > 4) {
						sequence = motherBoardSN;
				} else {
						//第三步：检查MAC是否可被成功获取
						mac = getMac();
						if (null != mac && mac.length() > 1) {
								sequence = mac;
						}
				}

				return sequence;
		}

		public void setCertPath(String certPath) {
				this.certPath = certPath;
		}

		/**
		 * 验证授权
		 *
		 * @param productName
		 *            产品名称
		 * @param productVersion
		 *            产品版本
		 */
		public final boolean validateAuthorization(String productName,
				String productVersion) throws CertificateException {
				// Stored before any check, so the no-argument overload can repeat this validation
				// later even when this call throws.
				this.productName = productName;
				this.productVersion = productVersion;
				// loadCert returns the cached certificate when one is loaded. The argument checks
				// come after it, so a missing certificate is reported before an empty name or
				// version.
				cert = loadCert();
				if (null == cert) {
						throw new CertificateException(MSG_NOT_FOUND);
				}
				if (productName == null || "".equals(productName)) {
						throw new CertificateException("无效的授权名称");
				}
				if (productVersion == null || "".equals(productVersion)) {
						throw new CertificateException("无效的授权版本");
				}
				// The signature is verified before any certificate field is compared.
				// checkSystemTime may restamp a file, so it runs only after signature and expiry
				// have passed.
				verifySignature(cert);
				checkExpiry();
				checkSystemTime();
				checkMotherBoardSN();

				checkMac();

				checkProduct(productName);
				checkVersion(productVersion);
				// Returns true only when every check passes; each failure leaves by exception
				// rather than by returning false.
				return true;
		}

		/**
		 * 获得证书到期剩余小时数，
		 * 如果没有证书或已过期，则返回0
		 */
		public final long getRemainingHour() {
				if (cert == null)
						return 0;
				// Integer division truncates, e.g. 50.5 hours left is 181800000 ms / 1000 / 3600 =
				// 50. An expired certificate gives a negative value, which is clamped to 0.
				long result = (cert.getExpiresDate().getTime() - NowTimeUtils
						.getNowDate().getTime()) / 1000 / 3600;
				if (result < 0)
						return 0;
				return result;
		}
		/**
		 * 使用上次传入的产品名称和版本验证授权
		 */
		public final boolean validateAuthorization() throws CertificateException {
				// Fails when no earlier call to the two-argument overload stored a name and
				// version.
				if (null == productName || "".equals(productName)
						|| null == productVersion || "".equals(productVersion)) {
						errorMsg = MSG_INVALID;
						log.error("productName:" + productName + "productVersion:"
								+ productVersion);
						throw new CertificateException(MSG_INVALID);
				}
				return validateAuthorization(productName, productVersion);
		}

		/**
		 * 读取公钥文件
		 */
		private String readPublicKey() throws CertificateException {
				// The key text is read once and cached; a key given through setPublicKey skips
				// file reading entirely.
				if (null != publicKey && publicKey.length() > 0) {
						return publicKey;
				}
				BufferedReader pubKeyReader = null;
				try {
						File keyFile = new File(pubKeyPath);
						// When pubKeyPath names no existing file, the classpath resource
						// /pubkey.dat is read instead. With the default empty path, new
						// File("").exists() is false, so the resource is always used.
						if (null != keyFile && keyFile.exists()) {
								log.debug("指定的公钥路径为：" + pubKeyPath);
								pubKeyReader = new BufferedReader(new FileReader(pubKeyPath));
						} else {
								log.debug("系统根目录下未找到公钥，jar路径下去找");
								InputStreamReader isr = new InputStreamReader(
										CertValidator.class.getResourceAsStream("/pubkey.dat"));
								pubKeyReader = new BufferedReader(isr);
						}
						if (null != pubKeyReader) {
								// Only the first line is used as the hex-encoded key; an empty
								// file leaves publicKey null.
								publicKey = pubKeyReader.readLine();
						}
				} catch (FileNotFoundException e) {
						throw new CertificateException("授权证书验证：公钥文件没找到");
				} catch (IOException e) {
						throw new CertificateException("授权证书验证：公钥文件读取错误");
				} finally {
						if (null != pubKeyReader) {
								try {
										pubKeyReader.close();
								} catch (IOException e) {

								}
						} else {
								log.error("未找到公钥文件");
						}
				}
				return publicKey;
		}

		/**
		 * 验证证书
		 */
		final boolean verifySignature(Cert cert) throws CertificateException {
				boolean result = false;
				try {
						// The hex text is decoded into X.509 encoded key bytes, and the key and
						// signature algorithm names come from CertEnum constants.
						publicKey = readPublicKey();
						// 构建X509EncodedKeySpec对象
						X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(
								CertUtil.decodeHex(publicKey));
						// KEY_INIT_CODE指定的加密算法
						KeyFactory keyFactory = KeyFactory
								.getInstance(CertEnum.KEY_INIT_CODE);
						// 取公钥对象
						PublicKey pubKey = keyFactory.generatePublic(x509EncodedKeySpec);
						Signature signature = Signature.getInstance(CertEnum.SIGN_RNG_NAME);
						signature.initVerify(pubKey);
						// The signed bytes come from the certificate's signature data, and the
						// expected signature is hex text stored in the same certificate.
						signature.update(cert.getSignnatureData());
						result = signature.verify(CertUtil.decodeHex(cert.getSignature()));
						if (!result) {
								log.error("验证授权文件签名失败！" + cert.getSignature());
						}
				} catch (NoSuchAlgorithmException e) {
						throw new CertificateException("授权证书验证：算法异常（找不到这样的算法）");
				} catch (InvalidKeySpecException e) {
						throw new CertificateException("授权证书验证：无效密钥规范");
				} catch (InvalidKeyException e) {
						throw new CertificateException("授权证书验证：无效 Key");
				} catch (SignatureException e) {
						throw new CertificateException("授权证书验证：签名异常");
				}
				// A well-formed signature that does not match reaches this point and is reported
				// with the certificate's issuer named in the message.
				if (!result) {
						errorMsg = MSG_INVALID;
						throw new CertificateException(errorMsg + "请与" + cert.getIssuer()
								+ "联系");
				}
				return result;
		}

		/**
		 * 加载证书，可以使用重复调用该方法，成功加载后只加载一次而已
		 */
		private final synchronized Cert loadCert() {
				// Because of this cache, a new file at certPath is ignored until reloadCert clears
				// cert.
				if (null != cert) {
						return cert;
				}
				File file = new File(certPath);
				if (!file.exists()) {
						log.error("未找到证书:" + certPath);
						errorMsg = MSG_NOT_FOUND;
						return null;
				}
				if (!file.canRead()) {
						log.error("找到证书，但是不能读取:" + certPath);
						errorMsg = MSG_INVALID;
						return null;
				}
				BufferedReader reader = null;
				try {
						reader = new BufferedReader(new FileReader(file));
						StringBuffer strBuf = new StringBuffer();
						final int bufSize = 1024;
						char cbuf[] = new char[bufSize];
						int len;
						// Keeps only letters, digits, '+', '/' and '=', dropping line breaks and
						// whitespace before Base64 decoding. Character.isLetter also accepts
						// non-ASCII letters.
						while ((len = reader.read(cbuf)) >= 0) {
								for (int i = 0; i < len; i++) {
										char c = cbuf[i];
										if (Character.isLetter(c) || Character.isDigit(c) || c == '+'
												|| c == '/' || c == '=') {
												strBuf.append(c);
										}
								}
						}
						cert = CertUtil.fromXML(CertUtil.decodeBase64(strBuf.toString()));
				} catch (Exception e) {
						errorMsg = MSG_INVALID;
						log.error(e);
						cert = null;
				} finally {
						if (null != reader) {
								try {
										reader.close();
								} catch (IOException e) {
								}
						}
				}
				return cert;
		}
		/**
		 * 验证证书到期
		 */
		private final void checkExpiry() throws CertificateException {
				// The test is strictly before, so a certificate whose expiry equals the current
				// instant still passes.
				if (cert.getExpiresDate().before(NowTimeUtils.getNowDate())) {
						errorMsg = MSG_EXPIRED;
						throw new CertificateException(MSG_EXPIRED);
				}
		}

		/**
		 * 校验网卡地址是否授权
		 *
		 */
		private final void checkMac() throws CertificateException {
				// Trial certificates skip the network-card binding.
				boolean ifCheckMac = true;// 是否校验网卡地址
				// 临时版本授权不校验mac地址
				if (cert.getCertType().getType()
						.equals(Cert.CertType.TRIAL.getType())) {
						ifCheckMac = false;
				}
				if (ifCheckMac) {
						// An empty or one-character certificate MAC disables the check. Otherwise
						// the current MAC must appear as a substring of the certificate value, so
						// one certificate can list several addresses.
						if (null != cert.getMac() && cert.getMac().length() > 1
								&& !cert.getMac().contains(getMac())) {
								errorMsg = "该证书未对当前设备授权！";
								throw new CertificateException(errorMsg);
						}
				}
		}

		/**
		 * 验证主板SN
		 */
		private final void checkMotherBoardSN() throws CertificateException {
				boolean ifCheckMotherBoardSN = true;// 是否校验主板SN
				// 临时版本授权不校验motherBoardSN
				if (cert.getCertType().getType()
						.equals(Cert.CertType.TRIAL.getType())) {
						ifCheckMotherBoardSN = false;
				}
				if (ifCheckMotherBoardSN) {
						// Same rule as checkMac: a short value disables the check, and otherwise a
						// substring match lets one certificate cover several boards.
						if (null != cert.getMotherBoardSN()
								&& cert.getMotherBoardSN().length() > 1
								&& !cert.getMotherBoardSN().contains(
										getMotherBoardSN())) {
								errorMsg = "该证书未对当前设备SN授权！";
								throw new CertificateException(errorMsg);
						}
				}
		}

		/**
		 * 防止系统时间被恶意修改验证
		 */
		private final void checkSystemTime() throws CertificateException {
				// Every time comparison in this method uses this single reading from NowTimeUtils.
				Date nowDate = NowTimeUtils.getNowDate();
				// 找到任何磁盘固定不变的系统文件，方便进行时间校验（如windows\cmd.exe）
				String comspec = System.getenv("ComSpec");
				File systemFile = null;
				// The file named by ComSpec stores the date of the last passing check. Without it,
				// cert.cer in the user home directory is used and created if absent, and creation
				// errors are ignored.
				if (null != comspec && !"".equals(comspec)) {
						systemFile = new File(comspec);
				}
				if (null == systemFile || !systemFile.exists()) {
						// 如果没找到cmd.exe这样的文件就在用户根目录写一个
						systemFile = new File(System.getProperty("user.home")
								+ File.separator + "cert.cer");
						try {
								systemFile.createNewFile();
						} catch (IOException e) {
						}
				}
				// A certificate whose creation and expiry times are equal acts as an initializer.
				// It stamps the file with the creation time and always throws, asking for the real
				// certificate.
				if (cert.getExpiresDate().getTime() == cert.getCreationDate().getTime()) {
						// 初始化证书：系统文件的最后修改时间设为授权生成时间
						if (null != systemFile && systemFile.exists()) {
								systemFile.setLastModified(cert.getCreationDate().getTime());
						}
					errorMsg = "初始化完成，请在5分钟后重新导入正确的授权文件！";
					throw new CertificateException(errorMsg);
				}
				// A clock earlier than the certificate's creation time is reported as expired.
				if (nowDate.before(cert.getCreationDate())) {
						errorMsg = MSG_EXPIRED;
						throw new CertificateException(errorMsg);
				}
				// 取一个磁盘上固定的文件，读取到当前日期，防止通过修改时间的方式重新使用到期的签名
				if (null != systemFile && systemFile.exists()) {
						long currTime = nowDate.getTime();
						long sysFileTime = systemFile.lastModified();
						// 最后一次使用授权的日期
						Calendar calLast = Calendar.getInstance();
						calLast.setTimeInMillis(sysFileTime);
						// 把时间去掉，只保留年月日，方便判断系统时间是否被修改
						calLast.set(Calendar.HOUR_OF_DAY, 0);
						calLast.set(Calendar.SECOND, 0);
						calLast.set(Calendar.MINUTE, 0);
						calLast.set(Calendar.MILLISECOND, 0);
						if (calLast.getTimeInMillis() > currTime) {
								errorMsg = "由于系统时间被修改，导致授权文件失效！";
								log.error("最后使用授权日期为："
										+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
										.format(calLast.getTime()));
								log.error("当前数据库服务器或时间戳服务器时间为："
										+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
										.format(nowDate));
								throw new CertificateException(errorMsg);
						}// 否则更新系统文件中记录的时间
						// A passing check restamps the file with today's midnight. The old stamp
						// is at most now, so the stored date never moves backward.
						calLast = Calendar.getInstance();
						calLast.setTimeInMillis(currTime);
						// 把时间去掉，只保留年月日
						calLast.set(Calendar.HOUR_OF_DAY, 0);
						calLast.set(Calendar.SECOND, 0);
						calLast.set(Calendar.MINUTE, 0);
						calLast.set(Calendar.MILLISECOND, 0);
						// 把当前日期写入系统文件的最后修改时间
						systemFile.setLastModified(calLast.getTimeInMillis());
				}
		}

		/**
		 * 校验产品是否授权
		 *
		 */
		private final void checkProduct(String product)
				throws CertificateException {
				// Case-insensitive match against the certificate's product.
				if (!cert.getProduct().equalsIgnoreCase(product)) {
						log.error("当前产品：" + product + "；授权产品：" + cert.getProduct());
						errorMsg = "该证书未对当前产品授权！";
						throw new CertificateException(errorMsg);
				}
		}

		/**
		 * 校验版本是否授权
		 *
		 */
		private final void checkVersion(String version)
				throws CertificateException {
				if (!cert.getVersion().equalsIgnoreCase(version)) {
						log.error("当前版本：" + version + "；授权版本：" + cert.getVersion());
						errorMsg = "该证书未对当前版本授权！";
						throw new CertificateException(errorMsg);
				}
		}

		/**
		 * 产品类型等级
		 *
		 * @param productType
		 */
		private static int productTypeCode(String productType) {
				// Maps the basic, professional and enterprise constants to 1, 2 and 3, and any
				// other value to 0.
				if (CertEnum.PRODUCT_TYPE_BASIC.equals(productType)) {
						return 1;
				}
				if (CertEnum.PRODUCT_TYPE_PROFESSIONAL.equals(productType)) {
						return 2;
				}
				if (CertEnum.PRODUCT_TYPE_ENTERPRISE.equals(productType)) {
						return 3;
				}
				return 0;
		}

		// -------------------------------------------------------获取系统参数---------------------------------------------------------------------------------
		/**
		 * 获得MotherboardSerialNumber
		 */
		public String getMotherBoardSN() {
				// SystemTool is queried only while the cached value is null or empty, so a failed
				// lookup is retried on the next call; null is returned as "".
				if (null == motherBoardSN || "".equals(motherBoardSN)) {
						motherBoardSN = SystemTool.getMotherboardSN();
				}
				return null != motherBoardSN ? motherBoardSN : "";
		}

		/**
		 * 获得网卡号
		 */
		public String getMac() {
				// Same caching as getMotherBoardSN; a value given through setMac prevents the
				// SystemTool lookup.
				if (null == mac || "".equals(mac)) {
						mac = SystemTool.getMACAddress();
				}
				return null != mac ? mac : "";
		}

		// -------------------------------------------------------GetSet方法---------------------------------------------------------------------------------

		public String getErrorMsg() {
				return errorMsg;
		}

		public String getPubKeyPath() {
				return pubKeyPath;
		}

		public void setPubKeyPath(String pubKeyPath) {
				this.pubKeyPath = pubKeyPath;
		}

		public void setErrorMsg(String errorMsg) {
				this.errorMsg = errorMsg;
		}

		public void setPublicKey(String publicKey) {
				this.publicKey = publicKey;
		}

		/**
		 * 外部程序调用的场景是使用这个方法更新证书
		 */
		public void reloadCert() {
				// Clearing cert forces loadCert to reread certPath. If the reread fails, cert
				// stays null.
				cert = null;
				loadCert();
		}

		public String getCertPath() {
				return certPath;
		}

		/**
		 * 设置网卡
		 *
		 * @param mac
		 */
		public void setMac(String mac) {
				this.mac = mac;
		}

		/**
		 * This and the following getters read the loaded certificate directly, so they need a
		 * successful earlier load.
		 */
		public long getCertId() {
				return cert.getCertId();
		}

		public String getProduct() {
				return cert.getProduct();
		}

		public String getVersion() {
				return cert.getVersion();
		}

		public Cert.CertType getCertType() {
				return cert.getCertType();
		}

		public String getName() {
				return cert.getName();
		}

		public String getCompany() {
				return cert.getAuthor();
		}

		public int getNumCopies() {
				return cert.getNumCopies();
		}

		public Date getExpiresDate() {
				if (cert.getExpiresDate() == null) {
						return null;
				}
				// Returns a copy, so callers cannot alter the certificate's expiry;
				// getCreationDate passes on what the certificate returns.
				return new Date(cert.getExpiresDate().getTime());
		}

		public Date getCreationDate() {
				return cert.getCreationDate();
		}

		/**
		 * Standalone diagnostic that prints ComSpec, its modification time, the current time, all
		 * system properties and all environment variables.
		 */
		public static void main(String[] args) {
				System.out.println(System.getenv("ComSpec"));
				System.out.println(new File(System.getenv("ComSpec")).lastModified());
				System.out.println(new Date().getTime());
				for (Map.Entry<Object, Object> sdp : System.getProperties().entrySet()) {
						System.out.println(sdp.getKey() + "-->" + sdp.getValue());
				}
				System.out.println("======================");
				System.out.println(System
						.getProperty("##########################"));
				for (Map.Entry<String, String> sdp : System.getenv().entrySet()) {
						System.out.println(sdp.getKey() + "-->" + sdp.getValue());
				}
		}
}
