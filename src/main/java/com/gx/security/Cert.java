/*
 * Holds the fields of a product license certificate and builds from them the byte string that a
 * signature covers. The constructor sets identity and type, and setters add the optional parts.
 * getSignnatureData then joins the fields in a fixed order, with names passed through
 * AsciiUtil.toCodes, and returns the bytes. Two certificates count as equal when their certId
 * values match. CertType offers a closed set of type constants that can be looked up by their type
 * string.
 */
package com.gx.security;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Cert {

	private long certId;// 证书序列号

	private String product; // 产品名称

	private String version; // 产品版本

	private CertType certType; // 证书类型

	private String name; // 许可名称（如，许可所属的组织名称、企业名称、最终用户名称等）

	private String author; // 授权名称（如，授权所属的组织名称等）

	private int numCopies; // 许可的产品数量

	private Date expiresDate; // 许可的过期时间

	private Date creationDate; // 创建时间

	private String signature; // 认证签名

	private String mac;// MAC地址

	private String motherBoardSN;// 主板SN

	private String issuer; // 颁发者

	/**
	 * Not set by the constructor, so it stays at the long default 0 and the signature data carries
	 * "0" until set.
	 */
	private long expiresTimes;// 有效时长

	/**
	 * Shared by all instances; both dates are written to the second, so milliseconds never change
	 * the signature data.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Only identity and type are required; numCopies starts at 1 and creationDate at
	 * NowTimeUtils.getNowDate(), while name, author, expiry, mac, SN and signature stay null.
	 */
	public Cert(long certId, String product, String version, CertType certType) {
		this.certId = certId;
		this.product = product;
		this.version = version;
		this.certType = certType;
		this.name = null;
		this.author = null;
		this.numCopies = 1;
		this.expiresDate = null;
		this.creationDate = NowTimeUtils.getNowDate();
		this.mac = null;
		this.motherBoardSN = null;
		this.signature = null;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getMotherBoardSN() {
		return motherBoardSN;
	}

	public void setMotherBoardSN(String motherBoardSN) {
		this.motherBoardSN = motherBoardSN;
	}

	public long getCertId() {
		return certId;
	}

	public void setCertId(long certId) {
		this.certId = certId;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public CertType getCertType() {
		return certType;
	}

	public void setCertType(CertType certType) {
		this.certType = certType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public int getNumCopies() {
		return numCopies;
	}

	public void setNumCopies(int numCopies) {
		this.numCopies = numCopies;
	}

	/**
	 * Returns a copy so callers cannot alter the stored expiry; the setter and getCreationDate, by
	 * contrast, pass the stored object through.
	 */
	public Date getExpiresDate() {
		if (expiresDate == null) {
			return null;
		} else {
			return new Date(expiresDate.getTime());
		}
	}

	public void setExpiresDate(Date expiresDate) {
		this.expiresDate = expiresDate;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public long getExpiresTimes() {
		return expiresTimes;
	}

	public void setExpiresTimes(long expiresTimes) {
		this.expiresTimes = expiresTimes;
	}

	/**
	 * A null issuer reads as the administrator label here, but getSignnatureData uses the raw
	 * field and adds nothing for null.
	 */
	public String getIssuer() {
		if (null == issuer)
			return "管理员";
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	/**
	 * Fields are concatenated with no separators in this order: certId, product, version, type
	 * string, numCopies, mac, motherboard SN, expiry, creation date, expiresTimes, then the coded
	 * name, author and issuer. For example, certId 7, product "P", version "1", TRIAL, 1 copy and
	 * no mac or SN start the text as "7P1Trial1--". Because nothing separates fields, any change
	 * to this order or format changes what an existing signature covers.
	 */
	public byte[] getSignnatureData() {
		final StringBuffer sb = new StringBuffer(100);
		// 需要签名证书中的内容，包括：序列号、产品、版本、过期时间、有效时长、MAC、主板SN、名称（编码）、作者（编码）、颁发者（编码）等
		sb.append(this.certId);
		sb.append(this.product);
		sb.append(this.version);
		// certType must be set, or this call throws NullPointerException.
		sb.append(this.certType.getType());
		sb.append(this.numCopies);
		sb.append(null != mac && mac.length() > 0 ? mac : "-");
		sb.append(null != motherBoardSN && motherBoardSN.length() > 0 ? motherBoardSN : "-");
		if (this.expiresDate != null) {
			sb.append(dateFormat.format(this.expiresDate));
		}

		// Unlike the expiry, creationDate is formatted with no null check, so it must be set.
		sb.append(dateFormat.format(creationDate));
		sb.append(expiresTimes + "");

		if (this.name != null) {
			sb.append(AsciiUtil.toCodes(this.name));
		}
		if (this.author != null) {
			sb.append(AsciiUtil.toCodes(this.author));
		}

		if (this.issuer != null) {
			sb.append(AsciiUtil.toCodes(this.issuer));
		}
		// getBytes uses the platform default charset; coded names are plain digits, but product,
		// version, mac and SN text go through that charset as they are.
		return sb.toString().getBytes();
	}

	/**
	 * 两个证书比较的时候只比较证书ID，只要证书ID一致，就认为这两个证书是同一个。
	 */
	@Override
	public boolean equals(final Object obj) {
		// instanceof is false for null, so equals(null) returns false.
		if (!(obj instanceof Cert)) {
			return false;
		}
		return (this == obj) || (this.certId == ((Cert) obj).getCertId());
	}

	/**
	 * The private constructor means only the five constants below exist, so two CertType values
	 * match exactly when they are the same object.
	 */
	public static final class CertType {
		private final String type;
		private final String name;

		public static final CertType FORMAL = new CertType("Formal", "正式版");

		public static final CertType INFORMAL = new CertType("Informal", "非正式版");

		public static final CertType COMMERCIAL = new CertType("Commercial", "商业版");

		public static final CertType TRIAL = new CertType("Trial", "试用版");

		public static final CertType DEMO = new CertType("Demo", "演示版");

		public String getType() {
			return type;
		}

		public String getName() {
			return name;
		}

		/**
		 * Matches case-sensitively against each constant's type string; null or any other value,
		 * such as "trial", falls back to FORMAL.
		 */
		public static CertType fromType(String type) {
			if (FORMAL.getType().equals(type)) {
				return FORMAL;
			} else if (INFORMAL.getType().equals(type)) {
				return INFORMAL;
			} else if (COMMERCIAL.getType().equals(type)) {
				return COMMERCIAL;
			} else if (TRIAL.getType().equals(type)) {
				return TRIAL;
			} else if (DEMO.getType().equals(type)) {
				return DEMO;
			} else {
				return FORMAL;
			}
		}

		private CertType(final String type, final String name) {
			this.type = type;
			this.name = name;
		}
	}
}
