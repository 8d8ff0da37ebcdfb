/*
 * Packs TLS session state into a ticket. The fields are encrypted with AES and the whole ticket
 * carries an HMAC-SHA256 tag. The layout is a 16-byte label, a 16-byte IV, a 2-byte ciphertext
 * length, the ciphertext and a 32-byte MAC over everything before it. decryptTicket checks the tag
 * before it decrypts, and fills the fields only after that.
 */
package NorvaNo;

class SessionTicket {

	/**
	 * Created once when the class loads. The first 16 bytes are the AES key and the last 16 the
	 * HMAC key. Only a process holding these same bytes can read a ticket back.
	 */
	private static byte[] keyMaterial = CryptoEngine.randomBytes(32);

	/** TLS version */
	public int version = 0x0304;
	/** The cipher suite of the original session */
	public int cipherSuite;
	/** The master secret of the session */
	public byte[] masterSecret;
	/** creation time of this ticket */
	public int creationTime = (int)ByteUtils.currentTime();
	/** flags about this ticket */
	public int ticketFlags = 0;

	public SessionTicket() {
	}

	public SessionTicket(int version, int cipherSuite, byte[] masterSecret) {
		this();
		this.version = version;
		this.cipherSuite = cipherSuite;
		this.masterSecret = masterSecret;
	}

	/** Encrypt the session ticket */
	public byte[] encryptTicket() throws Exception {


		byte[] aesKey = ByteUtils.subArray(SessionTicket.keyMaterial, 0, 16); // AES-128
		byte[] hmacKey = ByteUtils.subArray(SessionTicket.keyMaterial, 16, 16);
		// Each ticket gets a fresh IV, so the same state encrypts differently each time.
		byte[] iv = CryptoEngine.randomBytes(16);

		ProtoWriter writer = new ProtoWriter();
		// The field order here must match the read order in decryptTicket.
		writer.writeUnsignedShort(version);
		writer.writeUnsignedShort(cipherSuite);
		writer.writeUnsignedShort(masterSecret.length);
		writer.writeBytes(masterSecret);
		writer.writeInt(creationTime);
		writer.writeInt(ticketFlags);

		CryptoEngine aes = new CryptoEngine();
		aes.initCipher("AES", aesKey, iv, false, 6, 1);

		byte[] encrypted = aes.transform(writer.toByteArray(), 0, writer.size(), true);

		ProtoWriter out = new ProtoWriter();
		out.writeBytes(ByteUtils.toBytes("TLS13 Ticket Key"));
		out.writeBytes(iv);
		out.writeUnsignedShort(encrypted.length);
		out.writeBytes(encrypted);

		// generate hmac of out
		CryptoEngine hmac = new CryptoEngine();
		hmac.initMac("HMACSHA256", hmacKey);
		hmac.updateMac(out.toByteArray(), true);
		out.writeBytes(hmac.finishMac());

		return out.toByteArray();
	}

	public void decryptTicket(byte[] data) throws Exception {

		byte[] aesKey = ByteUtils.subArray(SessionTicket.keyMaterial, 0, 16); // AES-128
		byte[] hmacKey = ByteUtils.subArray(SessionTicket.keyMaterial, 16, 16);

		ProtoWriter buffer = new ProtoWriter(data, 0, data.length);
		// The 16-byte label is skipped, not compared.
		buffer.readBytes(16); // TicketKey
		byte[] iv = buffer.readBytes(16);
		byte[] encrypted = buffer.readBytes(buffer.readUnsignedShort());

		// The MAC covers the label, IV, 2-byte length and ciphertext: 16+16+2 = 34 bytes plus the
		// ciphertext length.
		byte[] actualMac = buffer.readBytes(32);

		// Verify HMac
		byte[] macData = ByteUtils.subArray(data, 0, 34 + encrypted.length);
		CryptoEngine hmac = new CryptoEngine();
		hmac.initMac("HMACSHA256", hmacKey);
		hmac.updateMac(macData, true);
		// A mismatch throws before any field changes, so the object keeps its earlier state.
		if (!ByteUtils.areEqual(hmac.finishMac(), actualMac)) {
			throw new ZlibFormatException("Invalid ticket mac");
		}
		// Decrypt with AES
		CryptoEngine aes = new CryptoEngine();
		aes.initCipher("AES", aesKey, iv, false, 6, 1);

		byte[] decrypted = aes.transform(encrypted, 0, encrypted.length, true);

		ProtoWriter read = new ProtoWriter(decrypted);
		version = read.readUnsignedShort();
		cipherSuite = read.readUnsignedShort();
		masterSecret = read.readBytes(read.readUnsignedShort());
		creationTime = read.readInt();
		ticketFlags = read.readInt();
	}
}
