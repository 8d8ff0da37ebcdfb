/*
 * Drives a QUIC-mode TLS handshake through a TlsEngine and holds client and server cipher states
 * for three levels: initial, handshake and application. createClientHello must run first, because
 * it creates the engine that most other methods read. The engine calls back into this object.
 * onOutput buffers handshake bytes until the hello has been taken, then sends output through the
 * session. Initial keys come from a supplied secret, while handshake and application keys are
 * derived once from the engine's secrets. startKeyUpdate and endKeyUpdate bracket a key update,
 * and rotateKeys advances the application ciphers.
 */
package NorvaNo;

import java.util.Hashtable;

/**
 * 【TLS上下文，管理握手过程以及各阶段的密钥】
 */
public class TlsContext implements HandshakeListener, BaseListener, BaseEventSink {

	/**
	 * Fixed salts and labels; getVersion picks which of them deriveInitialKeys and deriveSecret
	 * use.
	 */
	public static final byte[] LABEL_SET_A = new byte[16];
	public static final byte[] SECRET_SEED_B = new byte[12];
	public static final byte[] SECRET_SEED_A = new byte[20];
	public static final byte[] LABEL_SET_B = new byte[16];
	public static final byte[] LABEL_SET_C = new byte[12];
	public static final byte[] SECRET_SEED_C = new byte[20];

	private boolean isClient = true;
	private byte[] clientRandom = Constants.EMPTY_BYTES;
	private byte[] serverRandom = Constants.EMPTY_BYTES;
	private String serverName = "";
	private String cipherSuites = "";
	private KeyShare keyShare = null;
	private TlsEngine engine = null;
	private ByteBuffer handshakeOut = new ByteBuffer();
	private ByteBuffer handshakeIn = new ByteBuffer();
	/**
	 * 0 after reset, 1 while the ClientHello is being built, 2 once it has been taken; onOutput
	 * routes output by this value.
	 */
	private int state = 0;
	
	private CipherState handshakeCipher = null;
	private CipherState clientWriteCipher = null;
	private CipherState serverWriteCipher = null;
	private CipherState clientHandshakeCipher = null;
	private CipherState serverHandshakeCipher = null;
	private CipherState clientAppCipher = null;
	private CipherState serverAppCipher = null;
	/**
	 * The last secret given to deriveInitialKeys, used to skip rederiving when the same bytes
	 * arrive again.
	 */
	private byte[] secret = Constants.EMPTY_BYTES;
	
	private SessionInfo session = null;
	
	private boolean keyUpdating = false;
	private int keyPhase = 0;
	private long keyUpdateDeadline = 0;
	/**
	 * The server application cipher in force before the last rotateKeys; endKeyUpdate and reset
	 * clear it.
	 */
	private CipherState previousCipher = null;
	/**
	 * -1 means no key update is in progress.
	 */
	private long packetNumber = -1;
	
	private boolean trustAll = false;
	private CertificateInfo expectedCert = null;
	private CertificateInfo peerCert = null;
	private CertificateInfo pendingCert = null;	
	
    /**
     * 【session是建立TLS的会话，理论上会从中读取其余客户端参数】
     * @param session
     */
	public TlsContext(SessionInfo session) {
		this.session = session;
	}

	public long getVersion() {
		return this.session.getVersion();
	}	

	public CipherState getCipher() {
		return this.handshakeCipher;
	}	

	public CipherState getActiveCipher() {
		return this.handshakeCipher;
	}	

	public CipherState getClientWriteCipher() {
		return this.clientWriteCipher;
	}	

	public CipherState getServerWriteCipher() {
		return this.serverWriteCipher;
	}	

	public CipherState getClientHandshakeCipher() {
		return this.clientHandshakeCipher;
	}	

	public CipherState getServerHandshakeCipher() {
		return this.serverHandshakeCipher;
	}	

	public CipherState getClientAppCipher() {
		return this.clientAppCipher;
	}	

	public CipherState getServerAppCipher() {
		return this.serverAppCipher;
	}	

    /**
     * 【设置服务器的名称】
     * @param serverName
     */
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}	

    /**
     * 【设置加密族的名称】
     * @param cipherSuites
     */
	public void setCipherSuites(String cipherSuites) {
		this.cipherSuites = cipherSuites;
	}	

	public String getCipherSuites() {
		return this.cipherSuites;
	}	

	public int getKeyPhase() {
		return this.keyPhase;
	}	

	public boolean isKeyUpdating() {
		return this.keyUpdating;
	}	

	public long getPacketNumber() {
		return this.packetNumber;
	}	

	public CipherState getPreviousCipher() {
		return this.previousCipher;
	}	

	public long getKeyUpdateDeadline() {
		return this.keyUpdateDeadline;
	}	

    /**
     * 【获取握手引擎的属性表】
     * @return
     */
	public Hashtable getProperties() {
		// Needs the engine made by createClientHello, as do the other methods that read
		// this.engine.
		return this.engine.getProperties();
	}

    /**
     * 【获取对端的密钥交换数据，不存在时返回null】
     * @return
     */
	public KeyShare getKeyShare() {
		// The peer key share is parsed anew on each call, so each caller gets its own KeyShare.
		byte[] b = this.engine.getPeerKeyShare();
		if (b == null) return null;
		
		KeyShare k = new KeyShare();
		k.load(b);
		return k;
	}

    /**
     * 【设置指定级别与方向的加密状态的序号，对应的加密状态与会话参数有关】
     * @param level
     * @param isClient
     * @param sequence
     */
	public void setSequence(int level, boolean isClient, long sequence) {
		CipherState s = null;
		
		// Level 0 means the initial write ciphers, 1 the handshake ciphers and 2 the application
		// ciphers. isClient true selects this session's own side, false the peer's. For example,
		// on a server-side session, level 1 with isClient false updates clientHandshakeCipher.
		switch (level) {
		case 0:
			if (isClient) {
				s = this.session.isClientSide() ? getClientWriteCipher() : getServerWriteCipher();
			} else {
				s = this.session.isClientSide() ? getServerWriteCipher() : getClientWriteCipher();
			}
			break;
		case 1:
			if (isClient) {
				s = this.session.isClientSide() ? getClientHandshakeCipher() : getServerHandshakeCipher();
			} else {
				s = this.session.isClientSide() ? getServerHandshakeCipher() : getClientHandshakeCipher();
			}			
			break;
		case 2:
			if (isClient) {
				s = this.session.isClientSide() ? getClientAppCipher() : getServerAppCipher();
			} else {
				s = this.session.isClientSide() ? getServerAppCipher() : getClientAppCipher();
			}
			break;
		}
		
		// level must be 0, 1 or 2, and that level's ciphers must already exist, or s is null here.
		s.sequence = sequence;
	}

    /**
     * 【握手阶段的密钥是否就绪】
     * @return
     */
	public boolean hasHandshakeSecrets() {
		return (this.engine.getClientHandshakeSecret() != null && this.engine.getServerHandshakeSecret() != null);
	}

    /**
     * 【应用阶段的密钥是否就绪】
     * @return
     */
	public boolean hasApplicationSecrets() {
		return (this.engine.getClientAppSecret() != null && this.engine.getServerAppSecret() != null);
	}

    /**
     * 【依据传入的数据生成初始阶段的密钥，数据未变化时不重新生成】
     * @param newSecret
     */
	public void deriveInitialKeys(byte[] newSecret) {
		// Rederives only when the bytes differ from the stored secret, so the same secret keeps
		// the current ciphers and their sequence numbers.
		if (!ByteBuffer.sameBytes(newSecret, this.secret)) {
			try {
				////由固定的盐值与传入数据派生出初始密钥，再分别扩展出客户端和服务器的密钥
				byte[] k1 = CryptoEngine.extract(3, this.getVersion() == 1798521807L ? TlsContext.SECRET_SEED_C : TlsContext.SECRET_SEED_A, newSecret);
	
				// Each side's 32-byte key is expanded from the extracted key under its own label.
				byte[] k2 = CipherState.expandLabel(3, k1, "client in", 32);
				byte[] k3 = CipherState.expandLabel(3, k1, "server in", 32);
				
				this.clientWriteCipher = CipherState.create(k2, null, this.getVersion());
				this.serverWriteCipher = CipherState.create(k3, null, this.getVersion());
				
				this.secret = newSecret;
				// Later-level ciphers are dropped, so deriveHandshakeKeys and
				// deriveApplicationKeys rebuild them from the engine.
				this.clientHandshakeCipher = null;
				this.serverHandshakeCipher = null;
				this.clientAppCipher = null;
				this.serverAppCipher = null;
			} catch(Exception e) {
			}
		}
	}

    /**
     * 【这是密钥加密通信的第二阶段，进行握手操作的密钥生成】
     * @throws Exception
     */
	public void deriveHandshakeKeys()  throws Exception {
		// The pair is set and cleared together, so only the client one is tested; a second call
		// keeps the existing pair.
		if (this.clientHandshakeCipher == null) {
			this.clientHandshakeCipher = CipherState.create(this.engine.getClientHandshakeSecret(), this.engine.getCipherSuite(), this.getVersion());
			this.serverHandshakeCipher = CipherState.create(this.engine.getServerHandshakeSecret(), this.engine.getCipherSuite(), this.getVersion());
		}
	}

    /**
     * 【这是密钥加密的第三阶段，生成应用数据的密钥】
     * @throws Exception
     */
	public void deriveApplicationKeys()  throws Exception {
		// Same once-only rule as deriveHandshakeKeys, using the engine's application secrets and
		// negotiated suite.
		if (this.clientAppCipher == null) {
			this.clientAppCipher = CipherState.create(this.engine.getClientAppSecret(), this.engine.getCipherSuite(), this.getVersion());
			this.serverAppCipher = CipherState.create(this.engine.getServerAppSecret(), this.engine.getCipherSuite(), this.getVersion());
		}
	}

    /**
     * 【写入记录，其会借助于TLS的引擎进行业务操作】
     * @param buffer
     */
	public void writeRecord(byte[] buffer) {
		try {
			// Any engine failure is rethrown as ZlibFormatException.
			this.engine.processRecord(buffer);
		} catch (Exception e) {
			throw new ZlibFormatException(e);
		}		
	}

    /**
     * 【创建ClientHello数据，失败时返回null】
     * @param k
     * @return
     */
	public byte[] createClientHello(KeyShare k) {
		byte[] result = null;
		try {
			// While state is 1, onOutput appends what startHandshake produces to handshakeOut
			// instead of sending it.
			this.state = 1;
			
			this.engine = new TlsEngine(this.isClient, 0);
			this.engine.setTlsSettings(this.session.getTlsSettings());
			this.engine.setListener(this);
			this.engine.setQuicMode(true);
			this.engine.setFlags(12288);
			// An empty cipherSuites setting falls back to the three suites listed here.
			this.engine.setCipherSuites(ByteUtils.isEmpty(this.cipherSuites) ? "TLS_AES_128_GCM_SHA256;TLS_AES_256_GCM_SHA384;TLS_CHACHA20_POLY1305_SHA256" : this.cipherSuites);
			this.engine.setNamedGroups("ecdhe_x25519,ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1");
			this.engine.setServerName(this.serverName);
			this.engine.setKeyShare(k.getEncoded());
			
			///启动握手，输出的握手数据会写入handshakeOut
			this.engine.startHandshake(this);
	
			// The collected output is the ClientHello; the buffer is emptied so it is not returned
			// twice.
			result = this.handshakeOut.toByteArray();
			this.handshakeOut.clear();
			
			// From here on, onOutput sends engine output straight to the session.
			this.state = 2;
		} catch(Exception e) {
			// Any failure, including a null k, gives null instead of an exception.
			result = null;
		}

		return result;
	}

    /**
     * 【依据密钥与附加数据计算摘要，失败时返回空数组】
     * @param secret
     * @param transcript
     * @return
     */
	public byte[] deriveSecret(byte[] secret, byte[] transcript) {
		byte[] result = null;
		
		try {
			ProtoWriter protoWriter = new ProtoWriter();
			// The length prefix keeps the boundary between secret and transcript clear in the KDF
			// input.
			protoWriter.writeVarInt(secret.length);
			protoWriter.writeBytes(secret);
			protoWriter.writeBytes(transcript);
			
			CryptoEngine kdf = CipherState.newKdf();

			// Salt and info are chosen by version, the same way deriveInitialKeys picks its seed.
			byte[] salt = this.getVersion() == 1798521807L ? TlsContext.LABEL_SET_B : TlsContext.LABEL_SET_A; 
			byte[] info = this.getVersion() == 1798521807L ? TlsContext.LABEL_SET_C : TlsContext.SECRET_SEED_B; 

			kdf.setKey(salt, Constants.EMPTY_BYTES);			
			kdf.update(info, protoWriter.toByteArray(), null);
			
			result = kdf.doFinal(Constants.EMPTY_BYTES);
		} catch(Exception e) {
			// On failure the result is an empty array rather than an exception.
			result = Constants.EMPTY_BYTES;
		}
		
		return result;
	}

    /**
     * 【更新应用阶段的密钥，并保留先前的服务器密钥】
     * @throws Exception
     */
	public void rotateKeys() throws Exception {
		// Both application ciphers move to their next state. The old server cipher stays reachable
		// through getPreviousCipher until endKeyUpdate or reset clears it.
		this.clientAppCipher = CipherState.next(this.clientAppCipher);
		this.previousCipher = this.serverAppCipher;
		this.serverAppCipher = CipherState.next(this.serverAppCipher);
	}

    /**
     * 【开始密钥更新】
     * @param packetNumber
     * @param phase
     */
	public void startKeyUpdate(long packetNumber, int phase) {
		// Start and end must alternate; starting twice throws.
		if (this.keyUpdating)
			throw new ZlibFormatException("startKeyUpdating: IsKeyUpdating is true");
		
		this.keyUpdating = true;
		// The deadline is the current time plus the session timeout looked up with 0L.
		this.keyUpdateDeadline = System.currentTimeMillis() + this.session.getTimeouts().getTimeout(0L);
		this.packetNumber = packetNumber;
		this.keyPhase = phase;
		
		this.session.log("KeyUpdate Start: PktNum(" + packetNumber + "), KeyPhase(" + phase + ")");
	}
	
	public void endKeyUpdate() {
		if (!this.keyUpdating)
			throw new ZlibFormatException("endKeyUpdating: IsKeyUpdating is false");
		
		// Clears the deadline, packet number and previous cipher; keyPhase keeps the phase of the
		// last update.
		this.keyUpdating = false;
		this.keyUpdateDeadline = 0;
		this.packetNumber = -1;
		this.previousCipher = null;
		
		this.session.log("KeyUpdate End");
	}

    /**
     * 【重置TLS的上下文，基本的引用指向空】
     */
	public void reset() {
		// Drops the engine, buffers, secrets and ciphers. The session, serverName, cipherSuites
		// and certificate expectations are kept for a fresh createClientHello.
		this.clientRandom = Constants.EMPTY_BYTES;
		this.serverRandom = Constants.EMPTY_BYTES;
		this.keyShare = null;
		this.engine = null;
		this.handshakeOut.clear();
		this.handshakeIn.clear();
		this.state = 0;
		this.handshakeCipher = null;
		this.clientWriteCipher = null;
		this.serverWriteCipher = null;
		this.clientHandshakeCipher = null;
		this.serverHandshakeCipher = null;
		this.clientAppCipher = null;
		this.serverAppCipher = null;
		this.secret = Constants.EMPTY_BYTES;
		
		this.keyUpdating = false;
		this.keyPhase = 0;
		this.keyUpdateDeadline = 0;
		this.previousCipher = null;
		this.packetNumber = -1;
		
		this.peerCert = null;
	}

	@Override
	public int readInput(byte[] zlibStreamContent, int metaStruct, int status)
			throws ZlibFormatException {
		// Input is not consumed here; the result is 0 on every call.
		return 0;
	}

    /**
     * 【输出握手数据：握手完成后交给会话发送，否则暂存到握手输出缓冲中】
     * @param crcCheck
     * @param globalisLast
     * @param isLast
     * @param crcValue
     * @param windowSize
     * @throws ZlibFormatException
     */
	@Override
	public void onOutput(byte[] crcCheck, int globalisLast, int isLast,
			int crcValue, int windowSize) throws ZlibFormatException {
		// Only the first argument, the bytes, is used.
		if (this.state == 2) {
			///为当前会话写入数据
			this.session.sendData(crcCheck);
		} else {
			///写入握手数据
			this.handshakeOut.append(crcCheck);
		}
	}

	@Override
	public void onData(byte[] targetBuf) {
	}

	@Override
	public void onError(ZlibFormatException e) {
	}


	@Override
	public void onConnected() {
		this.session.handshakeCompleted();
	}	

	@Override
	public void onAuthResult(boolean isAuth) {
	}
	
	@Override
	public void onDisconnected() {
	}

	@Override
	public void onCipherSuite(String chosenCiphersuite) {
		this.session.setCipherSuite(chosenCiphersuite);
	}

	@Override
	public void onServerCertificate(byte[] cert, String certType, String certName,
			String validFrom, boolean[] trusted) {
		// Built before the trust decision so its thumbprint can be compared and it can be kept as
		// peerCert.
		CertificateInfo cerInfo = new CertificateInfo(cert);
		
		// trustAll overrides whatever trusted already held. Otherwise an expected certificate can
		// change trusted only while it is still false.
		if (this.trustAll) {
			trusted[0] = true;
		} else if (this.expectedCert != null) {
			byte[] thumb = this.expectedCert.getThumbprint();
			// A thumbprint is compared only when trust is not already set and the expected
			// thumbprint is not empty; the presented certificate must carry the expected thumbprint.
			if (!trusted[0] && thumb.length > 0) {		
				trusted[0] = ByteUtils.areEqual(thumb, cerInfo.getThumbprint());
			}
		}

		this.peerCert = cerInfo;
		
		// The session receives the trusted array as set above, together with the raw certificate
		// bytes.
		this.session.onServerCertificate(cert, certType, certName, validFrom, trusted);
	}	

	@Override
	public void onCertificate(String hostname, byte[] cert, String certType,
			String certName, String validFrom, boolean[] trusted) {
		// Forwarded unchanged, like the issuer and chain callbacks below.
		this.session.onCertificate(hostname, cert, certType, certName, validFrom, trusted);
	}	
	
	@Override
	public void onCertificateIssuer(String hostname, String issuerCN) {
		this.session.onCertificateIssuer(hostname, issuerCN);
	}	
	
	@Override
	public void onCertificateChain(String hostname, String subject, String serial,
			int[] intermediates, String[] MD5Thumbprints,
			String[] SHA1Thumbprints, String[] SHA256Thumbprints) {
		this.session.onCertificateChain(hostname, subject, serial, intermediates,
				MD5Thumbprints, SHA1Thumbprints, SHA256Thumbprints);
	}
}
