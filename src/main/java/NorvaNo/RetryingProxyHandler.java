/*
 * Wraps another handler's invoke so that calls failing with retryable errors are repeated after a
 * delay. The delay and attempt limit come from the connection's retry policy, or are 2000 ms and 4
 * attempts without a connection. Non-retryable errors, cancelled sessions and calls with an
 * InputStream argument fail at once, as does transactional or prepared query work that has already
 * made progress. If the session's progress counter moved during a failed call, the count starts
 * over through a recursive invoke.
 */
package NorvaNo;

import java.io.InputStream;

import rssbus.RSBException;

public class RetryingProxyHandler extends DelegatingHandler
{
    private final QueryExecutor2 request;
    private final ConnectionConfig logger;
    private final ExecuteRequest session;
    
    /**
     * attemptCount, retryDelayMs and maxAttempts are reset at the start of every invoke.
     */
    private int attemptCount;
    private int retryDelayMs;
    private int maxAttempts;
    
    /**
     * Holds the first retryable error of the current run, including across restarts after
     * progress. It is rethrown when attempts run out and cleared on success.
     */
    private RSBException lastError = null;
    private final boolean noDelay;
    
    public RetryingProxyHandler(Result2 wrapped, QueryExecutor2 request, ExecuteRequest session)
            throws RSBException
    {
        super(wrapped);
        this.request = request;
        this.logger = request.getConnection();
        this.session = session;
        noDelay = ConfigParser.isNoDelay(request.getContext());
    }
    
    private void resetAttempts()
    {
        attemptCount = 0;
        if (logger != null)
        {
            retryDelayMs = RetryPolicy.getRetryDelay(logger);
            maxAttempts = RetryPolicy.getMaxAttempts(logger);
        }
        else
        {
            retryDelayMs = 2000;
            maxAttempts = 4;
        };
    }
    
    @Override
    public Object invoke(Object proxy, Object[] args) throws Throwable
    {
        RSBException rsb;
        
        resetAttempts();
        while (true)
        {
            // Progress is sampled before each try so that a failure after partial work can be told
            // apart from one that made none.
            long t = session.getProgress();
            try
            {
                Object ret = super.invoke(proxy, args);
                lastError = null;
                return ret;
            }
            catch (Exception e)
            {
                rsb = ExceptionHelper.asNonRetryable(e);
                if (rsb != null)
                {
                    // not a retryable exception; give up
                    throw rsb;
                }
                
                rsb = ExceptionHelper.asRetryable(e);
                if (rsb == null)
                {
                    // not a rse
                    throw ExceptionHelper.asRsbExceptionDefault(e);
                }
                
                if (lastError == null)
                {
                    lastError = rsb;
                }
                
                checkRetryable(rsb);
    
                if (session.cancelled)
                {
                    throw rsb;
                }
                
                if (args != null)
                {
                    for (Object arg : args)
                    {
                        if (arg instanceof InputStream)
                        {
                            // input streams are not resetable
                            throw rsb;
                        }
                    }
                }
                
                // The recursive call resets attemptCount and retryDelayMs through resetAttempts.
                if (session.getProgress() > t)
                {
                    // progress was made; start over with fresh attempts
                    return invoke(proxy, args);
                }
                
                attemptCount++;
                
                // Example with maxAttempts 4: the fourth failure without progress brings
                // attemptCount to 4 and ends the loop, so the call runs at most four times.
                if (attemptsExhausted()) break;
                
                // A positive secondary code replaces the delay. A negative one doubles the delay
                // after each sleep, giving 2000, 4000, 8000 ms. Zero leaves the delay unchanged.
                int delay = ExceptionHelper.getSecondaryCode(rsb);
                if (delay > 0) retryDelayMs = delay;
              
                // sleep before retrying
                try {
                  // noDelay skips only the sleep; the delay value is still updated. An interrupt
                  // is logged and the retry goes ahead.
                  if(!noDelay) Thread.sleep(retryDelayMs);
                }
                catch (InterruptedException e1) {
                  ErrorLogger.log(e1);
                }
                
                if (delay < 0)
                {
                    // exponential backoff if server does not say how long to wait
                    retryDelayMs = retryDelayMs * 2;
                }
    
                if (logger != null)
                {
                    String msg = ExceptionHelper.format("Retrying the request attempt number [{0}] after finding error: {1}",
                        attemptCount, StringUtil.errorMessage(rsb));
                    logger.log(2, LogCategory.RETRY, msg);
                }
    
                if (attemptsExhausted()) break;
            }
        }
        
        // re-throw
        throw ExceptionHelper.asRsbExceptionDefault(lastError);        
    }
    
    private boolean attemptsExhausted()
    {
        return attemptCount >= maxAttempts;
    }
    
    /**
     * In a transaction or a prepared statement, a retry is allowed for commands, or for queries
     * that have made no progress. Otherwise the error is thrown, wrapped through
     * asRsbExceptionDefault in the prepared case. Outside both, it returns without throwing.
     */
    private void checkRetryable(RSBException rse) throws RSBException
    {
        boolean isCommand = request.getDriverType().isCommand();
        boolean hasWork = session.getProgress() != 0;
        if (session.getTransaction() != null)
        {
            if (isCommand || !hasWork)
            {
                // queries can be replayed but only before any work has been done
                return;
            }
            throw rse;
        }
        
        if (session.isPrepared())
        {
            if (isCommand || !hasWork)
            {
                // queries can be replayed but only before any work has been done
                return;
            }
            throw ExceptionHelper.asRsbExceptionDefault(rse);
        }
    }
}
