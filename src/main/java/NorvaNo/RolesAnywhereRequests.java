/*
 * Creates a session request for the AWS IAM Roles Anywhere service, signed with an X.509
 * certificate and its private key, and sends it. sign loads the certificate for its PEM body and
 * thumbprint, builds the request, then loads the private key and picks RSA or ECDSA from the key's
 * signature algorithm. It signs a string made of the algorithm, timestamp, credential scope and
 * request hash, then adds the Authorization header. execute copies the signed request's URL,
 * headers and body into HTTP settings and turns the response into a result.
 */
package NorvaNo;

import java.util.Enumeration;
import java.util.Hashtable;

import rssbus.RSBException;

public class RolesAnywhereRequests {
    public static RolesAnywhereResult execute(Connection2 connection, RolesAnywhereArgs args)
            throws RSBException {
        ArgumentValidator.notNull(connection, "connection");
        ArgumentValidator.notNull(args, "args");
        SignedRequest awsRequest = sign(args);
        HttpRequestSettings settings = ConfigParser.createRequestSettings(connection);
        settings.setUrl(awsRequest.getUrl());
        {
            Enumeration enumer = StringUtil.keys(awsRequest.getHeaders());
            while (enumer.hasMoreElements()) {
                String header = (String) enumer.nextElement();
                String value = (String) awsRequest.getHeaders().get(header);
                // Content-Type, in any letter case, goes to the content-type setting; every other
                // header is copied as it is.
                if (StringUtil.equalsIgnoreCase(header, "Content-Type")) {
                    settings.setContentType(value);
                } else {
                    settings.setHeader(header, value);
                }
            }
        }
        HttpExchange exchange = new HttpExchange(settings);
        exchange.setBody(awsRequest.getBody());
        HttpExecutor executor = new HttpExecutor();
        return RolesAnywhereResult.fromResponse(
                executor.execute(exchange, awsRequest.getMethod()));
    }

    public static SignedRequest sign(RolesAnywhereArgs args) throws RSBException {
        ArgumentValidator.notNull(args, "args");
        CertificateManager x509 = new CertificateManager();
        // The certificate store is loaded first for its encoded form and thumbprint. The same
        // manager is later reloaded with the private key store, so the order of these two loads
        // matters.
        x509.loadCertificate(99,
                args.getCertificateStore(), args.getCertificatePassword(), "*");
        final String certificateText = StringUtil.bytesToString(x509.getEncoded());
        String thumbprint = StringUtil.convertHex(x509.getThumbprint()),
                certificate = extractPemBody(certificateText, "CERTIFICATE"), alg;
        SignedRequest awsRequest = new SignedRequest(args.getEndpoint(), args.getRegion(), certificate,
                args.getDate(), args.getProfileArn(),
                args.getRoleArn(), args.getTrustAnchorArn(),
                args.getDuration());
        String encodedPayload = awsRequest.getCanonicalRequestHash();
        // The scope is the date as yyyyMMdd, then the region, then rolesanywhere/aws4_request,
        // joined by slashes.
        String credentialScope = args.getDate().format("yyyyMMdd") + "/"
                + StringUtil.format("{0}/rolesanywhere/aws4_request", false, new Object[] { args.getRegion() });
        x509.loadCertificate(99, args.getPrivateKeyStore(), args.getPrivateKeyPassword(), "*");
        String signatureAlgorithm = x509.getSignatureAlgorithm();
        // Matching ignores case and looks for the text anywhere in the algorithm name; any other
        // algorithm throws.
        if (StringUtil.contains(signatureAlgorithm, "RSA", true)) {
            alg = "RSA";
        } else if (StringUtil.contains(signatureAlgorithm, "ECDSA", true)) {
            alg = "ECDSA";
        } else {
            throw ExceptionHelper.newException(
                    new ErrorDetail(ErrorCategory.CORE, 0, "Unsupported signature algorithm: " + signatureAlgorithm));
        }
        String signedHeaders = "content-type;host;x-amz-date;x-amz-x509",
                algorithm = StringUtil.format("AWS4-X509-{0}-SHA256", false, new Object[] { alg });
        // The string to sign has four lines: the algorithm name, the timestamp in
        // yyyyMMdd'T'HHmmssZ form, the credential scope and the canonical request hash.
        String canonicalRequest = StringUtil.format("{0}\n{1}\n{2}\n{3}", false, new Object[] { algorithm,
                args.getDate().format("yyyyMMdd'T'HHmmssZ"), credentialScope, encodedPayload }),
                signature = computeSignature(alg, x509.getPrivateKey(),
                        canonicalRequest);
        // The header joins the algorithm, the certificate thumbprint in hex, the scope, the signed
        // header names and the signature.
        String query = "{0} Credential={1}/{2}, SignedHeaders={3}, Signature={4}";
        String auth = StringUtil.format(query, false,
                new Object[] {
                        algorithm, thumbprint, credentialScope, signedHeaders, signature });
        Hashtable h = awsRequest.getHeaders();
        h.put("Authorization", auth);
        return awsRequest;
    }

    /**
     * Returns the text between the BEGIN and END markers for the label, with each line trimmed and
     * the lines joined without line breaks. Markers that share a line with data are cut off that
     * line, and both markers may sit on one line. It throws with code 327685 when no BEGIN line
     * comes before the first END line, or when END is missing.
     */
    private static String extractPemBody(
            String pem,
            String label)
            throws RSBException {
        String endPlain = "-----END " + label + "-----", begin = "-----BEGIN " + label + "-----";
        String[] lines = pem.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            lines[i] = lines[i].trim();
        }
        StringBuilder sb = new StringBuilder();
        int index = -1, endLineIndex = -1;
        for (int i = 0; i < lines.length; i++) {
            if (StringUtil.startsWith(lines[i], begin)) {
                index = i;
                lines[i] = lines[index].substring(begin.length());
            }
            if (StringUtil.endsWith(lines[i], endPlain)) {
                endLineIndex = i;
                lines[i] = lines[endLineIndex].substring(0, lines[endLineIndex]
                        .length() - endPlain.length());
                break;
            }
        }
        if (index == -1) {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.CORE,
                    327685,
                    "PEM data does not start with expected begin marker: " + begin));
        }
        if (endLineIndex == -1) {
            throw ExceptionHelper.newException(new ErrorDetail(ErrorCategory.CORE,
                    327685,
                    "PEM data does not end with expected end marker: " + endPlain));
        }
        for (int i = index; i <= endLineIndex; i++) {
            sb.append(lines[i]);
        }
        return sb.toString();
    }

    /**
     * Both branches sign the text with hash algorithm setting 2 and hex output, and both return
     * the signature in lower case. Only the ECDSA branch also sets a signature format option.
     */
    private static String computeSignature(
            String algorithm,
            String privateKeyBase64,
            String canonicalRequest) {
        if (algorithm.equals("ECDSA")) {
            EcdsaSigner tool = new EcdsaSigner();
            tool.setPrivateKey(privateKeyBase64);
            tool.config("ECDSASignatureFormat=1");
            tool.setInputText(canonicalRequest);
            tool.setHexEncoded(true);
            tool.setHashAlgorithm(2);
            tool.sign();
            String hexSignature = StringUtil.bytesToString(tool.getSignature());
            return hexSignature.toLowerCase();
        } else {
            RsaSigner tool = new RsaSigner();
            tool.setPrivateKey(privateKeyBase64);
            tool.setInputText(canonicalRequest);
            tool.setHexEncoded(true);
            tool.setHashAlgorithm(2);
            tool.sign();
            String hexSignature = StringUtil.bytesToString(tool.getSignature());
            return hexSignature.toLowerCase();
        }
    }
}
