/*
 * Passes incoming SSL certificate data to the HTTP channel. Before that, it tries to verify the
 * certificate against the SSLServerCert or SSLCert attribute, unless the channel or the caller has
 * already trusted it.
 */
package NorvaNo;

import rssbus.RSBException;

class SslChannelHandler {
   private SslSession.Listener listener;
   private HttpTransport session;
   private HttpLogger channel;
   private String sslCert;

   public SslChannelHandler(SslSession.Listener listener, QueryExecutor2 executor) throws RSBException {
      this.listener = listener;
      this.session = executor.getSettings();
      this.channel = executor.getReader();
      this.sslCert = StringUtil.firstNonEmpty(executor.getAttr("SSLServerCert"), executor.getAttr("SSLCert"));
   }

   public void processSslData(byte[] data, String subject, String issuer, String host, boolean[] trusted) {
      if (!this.channel.isVerified() && !trusted[0]) {
         try {
            // trusted is a one-element in/out flag. If verification throws, the exception is
            // swallowed and the flag stays false.
            trusted[0] = AbstractOperation.verifyCertificate(this.sslCert, this.session, host, data, false);
         } catch (RSBException ignored) {
         }
      }

      this.channel.process(this.session, data, this.listener, trusted);
   }
}
