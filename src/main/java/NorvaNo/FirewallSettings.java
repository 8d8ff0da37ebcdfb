package NorvaNo;

/**
 * Firewall Settings.
 *
 */
public class FirewallSettings extends BaseValue {
    /**
     * The setters for host, user, password, authorization, port, type and auto-detect all throw
     * once this is true, so it must be cleared before any of them can change.
     */
    private boolean   connected     = false;
    private String    authorization = "";
    private String    host          = "";
    private String    password      = "";
    private int       port          = 0;
    private int       type          = 0;
    private String    user          = "";
    private boolean   autoDetect    = false;
    private String    domain        = "";
    private String    label         = "";
    private boolean   sharedSession = true;
    private boolean   silent        = false;
    
    public String getAuthorization () {
      return authorization;
    }
  
    public String getHost () {
      return host;
    }
  
    public String getPassword () {
      return password;
    }
  
    public int getPort () {
      return port;
    }
  
    public int getType () {
      return type;
    }
  
    public String getUser () {
      return user;
    }
    
    public boolean isConnected () {
      return connected;
    }

    public boolean isAutoDetect () {
      return autoDetect;
    }
    
    public boolean isSilent () {
      return silent;
    }
    
    public String getDomain() {
      return domain;
    }

    public String getLabel() {
      return label;
    }

    public boolean isSharedSession() {
      return sharedSession;
    }
  
    /**
       * Set the firewall authorization string. A null value is stored as an
       * empty string.
       * 
       * @param   authorization   Firewall authorization.
       * @throws ZlibFormatException  If called while connected.
       */
      public void setAuthorization (String authorization) throws ZlibFormatException {
        if (connected) {
          throw new ZlibFormatException (211, "Cannot change Firewall Authorization while connected.");
        }
        // A null authorization is kept as an empty string, so equals can compare it without null
        // checks.
        this.authorization = authorization != null ? authorization : "";
      }
    
      /**
       * Sets a value indicating whether to auto-detect firewall settings.
       * Enabling it fails where the platform does not support it.
       *
       * @param value The value
       * @throws ZlibFormatException  If not supported or called while connected.
       */
      public void setAutoDetect(boolean value) {
        // The platform check comes before the connected check, so enabling auto-detect off the
        // desktop reports code 702 even while connected.
        if (value && !ByteUtils.isPlatform(Constants.PLATFORM_DESKTOP))
          throw new ZlibFormatException(702, "Automatic firewall detection functionality is not available in android.");
  
        if (connected)
          throw new ZlibFormatException(211, "Cannot change Firewall AutoDetect while connected.");
  
        autoDetect = value;
      }
    
      /**
       * Sets the domain.
       *
       * @param value The value
       */
      public void setDomain(String value) {
         // Unlike the other string setters this keeps null as given, so equals throws a
         // NullPointerException when this object's domain is null.
         domain = value;
      }

      /**
       * Sets the label.
       *
       * @param value The value
       */
      public void setLabel(String value) {
        // Null is kept as given here too, so equals throws a NullPointerException when this
        // object's label is null.
        label = value;
      }
    
      /**
       * Set the firewall host.
       * 
       * @param   host   Firewall host.
       * @throws ZlibFormatException Cannot change Firewall Host while connected.
       */
      public void setHost (String host) {
        if (connected) {
          throw new ZlibFormatException (211, "Cannot change Firewall Host while connected.");
        }
        this.host = host != null ? host : "";
      }
  
      /**
       * Set the firewall password. Setting Password will modify the
       * Authorization property to use the specified password with the
       * currently configured user.
       *  
       * @param   password  Password to use to access firewall.
       * @throws ZlibFormatException Cannot change Firewall Password while connected.
       */
      public void setPassword (String password) {
        if (connected) {
          throw new ZlibFormatException (211, "Cannot change Firewall Password while connected.");
        }
        this.password = password != null ? password : "";
        // Any earlier explicit authorization string is overwritten with one derived from user and
        // password.
        updateAuthorization();
      }
  
      /**
       * Set the firewall port.
       * 
       * @param   port  Port value.
       * @throws ZlibFormatException  Cannot change Firewall Port while connected.
       */
      public void setPort (int port) {
        if (connected) {
          throw new ZlibFormatException (211, "Cannot change Firewall Port while connected.");
        }
        this.port = port;
      }
  
      /**
       * Set the firewall type. 
       * <p/>
       * Note: If <i>Port</i> is set to 0 when this property is assigned, Firewall port
       * will be set to the default value.
       * 
       * @param type  Firewall type.
       * @throws ZlibFormatException  Cannot change Firewall Type while connected.
       */
      public void setType (int type) {
        if (connected) {
          throw new ZlibFormatException (211, "Cannot change Firewall Type while connected.");
        }
        this.type = type;
        
        // A default port is filled in only when no port was set and a type other than 0 is given:
        // type 1 gets 80, any other non-zero type gets 1080.
        if (this.port==0 && this.type!=0)
          this.port = (this.type == 1) ? 80 : 1080; 
      }
  
      /**
       * Set the firewall user.
       * 
       * @param user  User
       * @throws ZlibFormatException  Cannot change Firewall User while connected.
       */
      public void setUser (String user) {
        if (connected) {
          throw new ZlibFormatException (211, "Cannot change Firewall User while connected.");
        }
        this.user = user != null ? user : "";
        // This rebuilds the authorization from the new user and the current password, replacing
        // any value set directly.
        updateAuthorization();
      }
  
      // Rebuilds the authorization from the encoded "user:password" pair.
      private void updateAuthorization() {
  
        // With both parts empty the authorization is cleared rather than encoding a lone ":".
        if (user.length()==0 && password.length()==0)
          authorization = "";
        else {
          
          ZBase64Writer w = new ZBase64Writer (null, new Object());
          w.setMode (1);
          // A line length of 65535 keeps the encoded pair on one line for credentials of ordinary
          // length.
          w.setLineLength (65535);
          w.write(ByteUtils.toBytes(user + ":" + password));
          // Errors from finishing the encoder are swallowed, so the authorization is whatever
          // output was produced.
          try { w.finish (2); } catch (ZlibFormatException e) {}
          authorization = ByteUtils.toText(w.toByteArray());
        }
      }

      public void setSharedSession(boolean value) {
        sharedSession = value;
      }

      public void setConnected(boolean value) {
        connected = value;
      }
  
      /**
       * Connected and silent are left out of the comparison, so a live copy can equal an idle one.
       */
      public boolean equals(Object value) {
        if (this == value) return true;
        
        if (!(value instanceof FirewallSettings)) return false;
  
        FirewallSettings other = (FirewallSettings) value;
  
        return 
        authorization.equals (other.authorization) &&
        host.equals          (other.host)          &&
        password.equals      (other.password)      &&
        user.equals          (other.user)          &&
        domain.equals        (other.domain)        &&
        label.equals         (other.label)         &&
        autoDetect == other.autoDetect             &&
        port == other.port                         &&
        type == other.type                         &&
        sharedSession == other.sharedSession;

      } 
}
