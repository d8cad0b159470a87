/*
 * Carries a receiver-link error code, up to two optional detail strings and an optional cause, and
 * builds its message text only when getMessage is called. getMessage maps each known code to a
 * fixed phrase and uses a general phrase for any other code. It then appends the code in
 * parentheses, followed by whichever details and cause are non-null.
 */
package com.telverel.wps;

/**
 * Error of the receiver link: a numeric code and up to two details (user and login code, a file,
 * a cause text).
 */
public class WPSException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int m_nErrorCode;
	private final String m_szDetail1;
	private final String m_szDetail2;

	/**
	 * Any of the details or the cause may be null; getMessage then leaves that part out.
	 */
	public WPSException(int nErrorCode, String szDetail1, String szDetail2, Throwable cause) {
		super(cause);
		m_nErrorCode = nErrorCode;
		m_szDetail1 = szDetail1;
		m_szDetail2 = szDetail2;
	}

	/**
	 * Lets callers branch on the code without parsing the message text.
	 */
	public int getErrorCode() {
		return m_nErrorCode;
	}

	@Override
	public String getMessage() {
		String szText;
		switch (m_nErrorCode) {
		case -6528301: szText = "Login rejected"; break;
		case -6528317: szText = "The receiver accepts no more users"; break;
		case -6527006: szText = "Expired or invalid licence"; break;
		case -6527007: szText = "The receiver is not in the white list"; break;
		case -6528306: szText = "Not connected to a receiver"; break;
		case -6528326: szText = "File not found"; break;
		case -6528316: szText = "The receiver refuses to play"; break;
		case -6528304: szText = "Play failed"; break;
		case -6527004: szText = "DLNA call failed"; break;
		case -6528201: szText = "Capture setup failed"; break;
		case -6528202: szText = "Capture failed"; break;
		case -6526000: szText = "Capture error"; break;
		case -6527003: szText = "Capture buffer too large"; break;
		default: szText = "Receiver link error"; break;
		}
		// For code -6528326 with details "a.pdf" and null, and no cause, the result is "File not
		// found (-6528326): a.pdf".
		StringBuilder sb = new StringBuilder(szText).append(" (").append(m_nErrorCode).append(")");
		if (m_szDetail1 != null)
			sb.append(": ").append(m_szDetail1);
		// The second detail follows a comma even when the first is null, giving "Text (code),
		// detail2".
		if (m_szDetail2 != null)
			sb.append(", ").append(m_szDetail2);
		// The cause is added through its toString, so both its class name and its message appear.
		if (getCause() != null)
			sb.append(" - ").append(getCause());
		return sb.toString();
	}
}
