/*
 * Checked exception for license failures. The message constructor logs the message and keeps it
 * for getMsg; the other constructors leave msg null.
 */
package com.gx.security;

import org.apache.log4j.Logger;

public final class CertificateException extends Exception { 
		
		private static final long serialVersionUID = 1L;
		private String msg;
		private static final Logger log = Logger.getLogger(CertificateException.class);

		public CertificateException() {
		}

		public CertificateException(String message) {
				super(message);
				log.error(message);
				msg=message;
		}

		public CertificateException(Exception ex) {
				super(ex);
		}

		public String getMsg() {
				return msg;
		}
		
}
