/*
 * Acts as a log channel that returns this same object for any channel name. Setting the info,
 * error or warning message stores it and sends it to the context's logger under the script name.
 * Level names match case-insensitively; reading an unknown level gives null, and setting one does
 * nothing.
 */
package NorvaNo;

import java.util.Vector;

class LogChannel extends AttributeMapBase
{

    public static String LOG_NAME_SUFFIX = "_log";
    ErrorLogger logger = null;

    ContextBuilder context = null;

    String infoMessage = "";
    String errorMessage = "";
    String warningMessage = "";



    public LogChannel(ContextBuilder oContext)
    {
        // The suffix itself serves as the channel name.
        name = LOG_NAME_SUFFIX;
        context = oContext;
    }

    @Override
    public AttributeMap getChannel(String name, boolean readOnly) {
        return this;
    }

    
    @Override
    public java.lang.String getLevelMessage(java.lang.String level, boolean readOnly)
    {
       
        if (level.toLowerCase().equals("info"))
            return infoMessage;
        else if (level.toLowerCase().equals("error"))
            return errorMessage;
        else if (level.toLowerCase().equals("warning"))
            return warningMessage;
        else
            return null;
    }
    
    @Override
    public void setLevelMessage(java.lang.String level, java.lang.String message)
    {
        // The logger is taken from the context on first use and kept once found; while it is null,
        // the lookup repeats on each call.
        if (logger == null)
            logger = context.logger;

        // With no logger the message is not stored either, so getLevelMessage keeps returning the
        // earlier text.
        if (logger != null)
        {
            if (level.toLowerCase().equals("info"))
            {
                infoMessage = message;
                logger.log(context.getScriptName(), "info", message);
            }
            else if (level.toLowerCase().equals("error"))
            {
                errorMessage = message;
                logger.log(context.getScriptName(), "error", message);
            }
            else if (level.toLowerCase().equals("warning"))
            {
                warningMessage = message;
                logger.log(context.getScriptName(), "warning", message);
            }
        }
        
    }
    
	// The levels a message can be logged at
    @Override
	public java.util.Vector getLevels(String name, boolean readOnly)
    {
        // Builds a new list on each call, so a caller's changes never affect later calls.
        Vector levels = new Vector();
        levels.add("error");
        levels.add("info");
        levels.add("warning");
        
        return levels;
    }
}
