package NorvaNo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import rssbus.RSBContext;
import rssbus.RSBException;

/**
 * Base of the HTTP operations (httpGet, httpPost ...): {@link #execute(RSBContext)} keeps the
 * context and runs the request of the subclass. It also checks a server certificate against the
 * SSLServerCert setting.
 */
public abstract class AbstractOperation {
	protected RSBContext context;

	/** Runs the request of the operation with the context. */
	public void execute(RSBContext context) throws RSBException {
		// The context is stored before the request is sent, so the subclass's request can use
		// this.context.
		this.context = context;
		sendRequest(context);
	}

	/** Sends the request and pushes its outputs. */
	protected abstract void sendRequest(RSBContext context) throws RSBException;

	/**
	 * Whether the server certificate (DER bytes) is the one the SSLServerCert setting accepts:
	 * "*" accepts any; a PEM certificate, a path to a certificate file or a PEM public key must
	 * match; a hex MD5, SHA-1 or SHA-256 thumbprint (colons and spaces allowed) must be the
	 * certificate's. An empty setting accepts nothing here, so the platform's trust decides. With
	 * throwOnMismatch a mismatch is an error instead of false.
	 */
	public static boolean verifyCertificate(String sslCert, HttpTransport transport, String host, byte[] certificate,
			boolean throwOnMismatch) throws RSBException {
		// An empty setting returns false without logging and without throwing, even with
		// throwOnMismatch.
		if (StringUtil.isNullOrEmpty(sslCert)) {
			return false;
		}
		// Trimmed so surrounding whitespace does not stop "*", a thumbprint or a file path from
		// matching.
		String spec = sslCert.trim();
		boolean match;
		try {
			if (spec.equals("*")) {
				match = true;
			} else if (spec.contains("-----BEGIN CERTIFICATE-----")) {
				// Both sides are parsed and re-encoded, so PEM text compares equal to the DER
				// bytes of the same certificate. MessageDigest.isEqual compares in constant time.
				match = sameCertificate(spec.getBytes(StandardCharsets.US_ASCII), certificate);
			} else if (spec.contains("-----BEGIN PUBLIC KEY-----")) {
				// The header lines are removed and the MIME decoder skips line breaks. The decoded
				// key is compared with the certificate's encoded public key.
				byte[] key = Base64.getMimeDecoder().decode(spec.replaceAll("-----[A-Z ]+-----", "").trim());
				match = MessageDigest.isEqual(key, parse(certificate).getPublicKey().getEncoded());
			} else if (spec.replaceAll("[:\\s]", "").matches("(?i)[0-9a-f]{32}|[0-9a-f]{40}|[0-9a-f]{64}")) {
				String hex = spec.replaceAll("[:\\s]", "").toLowerCase();
				String alg = hex.length() == 32 ? "MD5" : hex.length() == 40 ? "SHA-1" : "SHA-256";
				match = hex.equals(RsaSigner.toHex(MessageDigest.getInstance(alg).digest(certificate)).toLowerCase());
			} else {
				// Any other value is taken as a file path. A missing file means no match, not an
				// error.
				Path file = Paths.get(spec);
				match = Files.isRegularFile(file) && sameCertificate(Files.readAllBytes(file), certificate);
			}
		} catch (Exception ex) {
			// A parse or read failure is always an error, even when throwOnMismatch is false.
			throw ExceptionHelper.wrapWithMessage(ex, "Could not check the server certificate of {0}: {1}", host, StringUtil.getErrorMessage(ex));
		}
		if (transport != null) {
			// A match is logged at level 3 and a mismatch at level 1.
			transport.log(match ? 3 : 1, LogCategory.ROOT.child("SSL"),
					"The server certificate of " + host + (match ? " is the one SSLServerCert names." : " is not the one SSLServerCert names."));
		}
		if (!match && throwOnMismatch) {
			throw ExceptionHelper.create("The server certificate of {0} was rejected: it does not match SSLServerCert.", host);
		}
		return match;
	}

	private static boolean sameCertificate(byte[] expected, byte[] actual) throws Exception {
		return MessageDigest.isEqual(parse(expected).getEncoded(), parse(actual).getEncoded());
	}

	private static X509Certificate parse(byte[] data) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
	}
}
