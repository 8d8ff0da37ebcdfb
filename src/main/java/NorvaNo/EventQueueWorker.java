/*
 * Background worker that drains a shared list of queued events and runs each event's script
 * through the connection manager. The loop waits while there is no session handler or feature 55
 * is off. It takes items from the head of the list under that list's lock, and exits once stopped
 * is set or after 20 empty polls in a row. A script failure becomes an error event appended to the
 * same list.
 */
package NorvaNo;

import java.util.ArrayList;

class EventQueueWorker implements Runnable
{
	private ConnectionManager target;
	private ArrayList<QueuedEvent> queue = null;
    public boolean stopped = false;

	public EventQueueWorker(ConnectionManager target,  ArrayList<QueuedEvent> queue)
	{
		this.target = target;
		this.queue = queue;
	}

	
	@Override
	public void run() 
	{
		int idle = 0;
		
        while (true)
        {
            // Each empty poll waits 100 ms, so idle reaching 20 ends the thread after about two
            // seconds without work; any dispatched item resets the count.
            if (stopped || idle >= 20) break;
            QueuedEvent item = null;
            
            // Sleeping here does not add to idle, so the worker stays alive as long as the session
            // is not ready.
            if (target.getSessionHandler() == null || FeatureFlags.isFeatureEnabled(55)==false)
            {
            	// wait 1/2 sec if the session isn't ready
            	try
            	{
            		Thread.sleep(500);
            		continue;
            	}
            	catch (Exception runnerEx)
            	{
            		ErrorLogger.log(runnerEx);
            		break;
            	}
            }

            synchronized(queue)
            {
            	if (queue.size() > 0)
            	{
            		item = queue.get(0);
            		queue.remove(0);
            	}
            	else
            	{
            		idle++;
            		SyncUtil.waitOn(queue, 100);
            	}

            	SyncUtil.notifyWaiters(queue);
            }
            	
            if (item != null)
            {
            	idle = 0;
            	dispatch(item);
            }
        }
	}

	
    public void dispatch(QueuedEvent item)
    {
    	try
    	{
    		target.createContext(null, null, null, item.user, 8 ).call(item.script, item.input == null ? null : new RsbItemAdapter(item.input),  item.parameters,  item.output == null ? null : new RsbItemAdapter(item.output), item.defaults == null ? null : new RsbItemAdapter(item.defaults));
    	}
    	catch (Throwable pageError)
    	{ 
			// The error event is addressed to the session key script, and none is queued when the
			// session key is empty or when the failing script is that same script, so a failing
			// error script cannot queue itself again.
			if (StringUtil.isNullOrEmpty(ConnectionManager.sessionKey) == false && item.script.toLowerCase().equals(ConnectionManager.sessionKey.toLowerCase()) == false)
			{
	    		AttributeMap error = new AttributeMap(); 
	    		error.setAttr("message", "Exception caused when trying to execute the event " + item.script + ".\n" + ExceptionFormatter.format(pageError));
	    		error.setAttr("script", item.script);
	    		error.setAttr("type", "error");
	    		error.setAttr("timestamp", TimeUtil.timestamp());

	    		QueuedEvent eiError = new QueuedEvent(ConnectionManager.sessionKey,error,null,null, null);
	    		
	    		synchronized(queue)
	            {
		    		queue.add(eiError);
		    		SyncUtil.notifyWaiters(queue);
	            }

			}

		}
    }
 	
}
