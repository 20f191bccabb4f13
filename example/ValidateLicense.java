/*
 * Checks a licence file from the command line as a protected program would: the paths go to the
 * shared validator before validation, then the licence details or the refusal message are printed.
 */
import com.gx.security.CertValidator;
import com.gx.security.CertificateException;

/**
 * 示例：像受保护的程序那样校验授权文件
 *
 * 用法：java -cp ... example/ValidateLicense.java 授权文件 公钥文件 产品名称 产品版本
 */
public class ValidateLicense {

	public static void main(String[] args) {
		if (args.length != 4) {
			System.out.println("用法：ValidateLicense 授权文件 公钥文件 产品名称 产品版本");
			return;
		}
		CertValidator validator = CertValidator.getInstance();
		validator.setCertPath(args[0]);
		validator.setPubKeyPath(args[1]);
		// Printed before validation so the machine code shows even when the licence is refused.
		System.out.println("机器码：" + validator.getSequence());
		try {
			validator.validateAuthorization(args[2], args[3]);
			System.out.println("授权有效");
			System.out.println("名称：" + validator.getName());
			System.out.println("公司：" + validator.getCompany());
			System.out.println("类型：" + validator.getCertType().getName());
			System.out.println("到期时间：" + validator.getExpiresDate());
			System.out.println("剩余小时数：" + validator.getRemainingHour());
		} catch (CertificateException e) {
			System.out.println(e.getMessage());
		}
	}

}
