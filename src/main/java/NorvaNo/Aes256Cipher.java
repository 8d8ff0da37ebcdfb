/*
 * Puts the AES engine behind a string cipher. A key and an IV are cut from derived key material,
 * and plain text is encoded as UTF-8 before it goes to the engine. The engine output is turned
 * into a string, and decryption reverses these steps.
 */
package NorvaNo;

class Aes256Cipher extends BaseCipher {

    private final AesEngine engine = new AesEngine();
    private final byte[] key;
    private final byte[] iv;

    private Aes256Cipher(byte[] key, byte[] iv) throws Exception {
        engine.setMode(1);
        engine.setPadding(3);
        this.key = key;
        this.iv = iv;
    }

    public static Aes256Cipher fromKeyMaterial(String keyMaterial) throws Exception {
        // 48 bytes are derived; the first 32 become the key and the next 16 the IV.
        byte[] kiv = BaseCipher.deriveKey(keyMaterial, 48);
        byte[] key = new byte[32];
        byte[] iv = new byte[16];

        System.arraycopy(kiv, 0, key, 0, key.length);
        System.arraycopy(kiv, key.length, iv, 0, iv.length);
        return new Aes256Cipher(key, iv);
    }

    @Override
    public String getName() {
        return "AES256";
    }

    @Override
    public String encrypt(String plainText) throws Exception {
        byte[] inBuf = StringUtil.getBytes(plainText, "utf-8");

        // Key and IV are applied again on every call, since one engine instance serves both
        // encrypt and decrypt.
        engine.setKey(this.key);
        engine.setIv(this.iv);
        engine.setInput(inBuf);

        byte[] bytes = engine.getOutput();
        return StringUtil.encodeBytes(bytes);
    }

    @Override
    public String decrypt(String cipherText) throws Exception {
        byte[] inBuf = StringUtil.decodeBytes(cipherText);

        engine.setKey(this.key);
        engine.setIv(this.iv);
        engine.setInput(inBuf);
        engine.decrypt();
        byte[] outBuf = engine.getOutput();

        return StringUtil.newString(outBuf, "utf-8");
    }

    @Override
    public void release() {
    }
}
