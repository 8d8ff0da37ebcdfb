/*
 * Pools PooledConnection entries for one name and caps the number alive at maxSize. Idle entries
 * sit in a FIFO list under that list's lock; idleCount mirrors the list size, and there is one
 * semaphore permit per idle entry, so each permit taken matches an entry to remove. activeCount
 * counts entries created and not yet destroyed, and only create and destroy change it. acquire
 * makes a new entry when none is idle, otherwise waits briefly for an idle one, and may return
 * null when the pool is full.
 */
package NorvaNo;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import rssbus.RSBException;

class TokenPool {
  
  private String name;
  /**
   * How long a released entry may sit idle before evictExpired destroys it.
   */
  private long timeoutMillis;
  private int maxSize;
  
  
  private final LinkedList<PooledConnection> idleTokens = new LinkedList<PooledConnection>();
    
  private AtomicInteger idleCount;
  private AtomicInteger activeCount;
  
  private Semaphore permits;
  
  /**
   * acquire waits at most this long, 1000 ms, for an idle entry.
   */
  private int waitMillis;
  
  public TokenPool(String name, long timeoutMillis, int maxSize) {
    this.name = name;
    this.timeoutMillis = timeoutMillis;
    this.maxSize = maxSize;
    
    idleCount = new AtomicInteger(0);
    activeCount = new AtomicInteger(0);
    
    // one permit per idle entry
    permits = new Semaphore(0, true);
    
    waitMillis = 1000;
  }
  
  public String getName() {
    return name;
  }
  
  public PooledConnection acquire() throws RSBException {
    PooledConnection pooledToken = null;
    
    // A new entry is made up front only when nothing is idle, so idle entries are reused first.
    if (idleCount.get() == 0 && activeCount.get() < maxSize) {
      pooledToken = create();
    }
    
    if (pooledToken == null) {
      pooledToken = pollIdle(waitMillis);
    }
    
    // An invalid idle entry is destroyed, which frees its slot for the create below.
    if (pooledToken != null && !pooledToken.isValid()) {
      destroy(pooledToken);
      pooledToken = null;
    }
    
    if (pooledToken == null && activeCount.get() < maxSize) {
      pooledToken = create();
    }
    
    // Null means the pool stayed full and no idle entry turned up within waitMillis.
    return pooledToken;
  }
  
  public void release(PooledConnection token) {
    returnToPool(token, true);
  }
  
  public void discard(PooledConnection token) {
    destroy(token);
  }
  
  /**
   * Takes the count first so each idle entry is examined at most about once. Survivors go back
   * with their expire time, so their idle deadline is not extended.
   */
  public void evictExpired() {
    int count = idleCount.get();
    for (int i = 0; i < count; i++) {
      if (idleCount.get() > 0) {
        try {
          // A 1 ms wait keeps the scan from blocking when another thread has taken the entry
          // meanwhile.
          PooledConnection pooledToken = pollIdle(1);
          if (pooledToken != null) {
            if (!pooledToken.isValid() || pooledToken.getExpireTime() < System.currentTimeMillis()) {
              destroy(pooledToken);
            } else {
              returnToPool(pooledToken, false);
            }                        
          }
        } catch (Exception ex) {
        }
      }
    }
  }
  
  /**
   * A touched entry expires timeoutMillis from now, e.g. 1000 + 30000 = 31000 ms. An untouched one
   * keeps its expire time.
   */
  private void returnToPool(PooledConnection token, boolean touchAccessTime) {
    // The URL and tokens are captured here and written back after reset, so they survive it.
    String url = token.getUrl();
    String accessToken = token.getAccessToken();
    String refreshToken = token.getRefreshToken();
    
    long expiresIn = touchAccessTime ? System.currentTimeMillis() + timeoutMillis : token.getExpireTime();
    
    if (!token.isValid()) {
      destroy(token);
      return;
    }
    
    token.reset();
    token.setExpireTime(expiresIn);
    
    boolean pass = true;
    try {
      // An entry whose normalized URL does not match the pool name, or cannot be parsed, is
      // destroyed instead of pooled.
      String newUrl = new UrlUtils(url).toNormalizedString();
      pass = StringUtil.matches(name, newUrl, true);
    } catch (Exception ex) {
      pass = false;
    }
    if (!pass) {
      destroy(token);
      return;
    }
    
    synchronized (idleTokens) {
      token.setAccessToken(accessToken);
      token.setRefreshToken(refreshToken);
      token.setUrl(url);
      idleTokens.addLast(token);
      idleCount.incrementAndGet();
      try {
        // The permit is released only after the entry is in the list, so pollIdle never holds a
        // permit without an entry to remove.
        permits.release();
      } catch (Exception ex) {
        throw new RuntimeException("[HttpUrlGroup] Failed to release semaphore, error: " + StringUtil.getMessage(ex), ex);
      }
    }
  }
  
  private PooledConnection pollIdle(int timeout) {
    boolean acquired = false;
    PooledConnection pooledToken = null;
    long expiredTime = timeout + System.currentTimeMillis();
    
    // A timeout of zero or less retries in 20 ms slices until a permit arrives, while a positive
    // timeout stops at its deadline. Interrupts are logged and the wait continues.
    while (timeout <= 0 || (timeout > 0 && expiredTime > System.currentTimeMillis())) {
      try {
        if (timeout <= 0) {
          acquired = permits.tryAcquire(20, TimeUnit.MILLISECONDS);
        } else {
          acquired = permits.tryAcquire(timeout, TimeUnit.MILLISECONDS);
        }
        if (acquired) {
          break;
        }
      } catch (InterruptedException ex) {
        ErrorLogger.log(ex);
      }
    }
        
    if (acquired) {
      synchronized (idleTokens) {
        idleCount.decrementAndGet();
        // The oldest entry comes out first, since returned entries are added at the end.
        pooledToken = idleTokens.removeFirst();
      }
    }
    return pooledToken;
  }
  
  private void destroy(PooledConnection pooledToken) {
    // Each destroyed entry must have been counted by create, or activeCount drifts below the true
    // number.
    activeCount.decrementAndGet();
    pooledToken.close();
  }
  
  private PooledConnection create() {
    // Incrementing before the check keeps concurrent creates within maxSize. With maxSize 2 and 2
    // active, the count goes to 3, is rolled back to 2, and null is returned.
    if (activeCount.incrementAndGet() > maxSize) {
      activeCount.decrementAndGet();
      return null;
    }
    return new PooledConnection(getName(), new HttpRequestSettings());
  }  
}
