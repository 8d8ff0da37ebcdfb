/*
 * Fluent builder that collects option settings and turns them into an ArgumentSpec. Each
 * buildNamed call that passes its name check resets every field afterwards, even when building the
 * spec throws, so one builder can produce several specs in sequence.
 */
package NorvaNo;

import rssbus.RSBException;

public class OptionBuilder
{
    private String name;
    private String prefix;
    private String argName;
    private boolean required;
    /**
     * Stays -1 until withSingleArg or withOptionalArg sets it to 1.
     */
    private int argCount = -1;
    private boolean optionalValue;
    
    private void reset()
    {
        prefix = null;
        argName = "arg";
        name = null;
        required = false;
        argCount = -1;
        optionalValue = false;
    }
    
    public OptionBuilder setName(String name)
    {
        this.name = name;
        return this;
    }
    
    public OptionBuilder withSingleArg()
    {
        argCount = 1;
        return this;
    }
    
    public OptionBuilder setArgName(String argName)
    {
        this.argName = argName;
        return this;
    }
    
    /**
     * An optional argument is recorded as arity 1 plus the optionalValue flag, which buildNamed
     * passes to setHidden.
     */
    public OptionBuilder withOptionalArg()
    {
        argCount = 1;
        optionalValue = true;
        return this;
    }
    
    public OptionBuilder setPrefix(String prefix)
    {
        this.prefix = prefix;
        return this;
    }
    
    /**
     * Requires a short name from setName; the resulting spec has a null long name.
     */
    public ArgumentSpec build()
        throws RSBException
    {
        if (name == null)
        {
            throw new RSBException("OptionBuilder", OptionMessages.NAME_REQUIRED);
        }
        
        return buildNamed(null);
    }
    
    /**
     * Needs either longName or the short name. The check throws before the try block, so a
     * rejected call leaves the settings in place for another attempt.
     */
    public ArgumentSpec buildNamed(String longName)
        throws RSBException
    {
        ArgumentSpec spec = null;
        if (StringUtil.isNullOrEmpty(longName) && StringUtil.isNullOrEmpty(name))
        {
            throw new RSBException("OptionBuilder", OptionMessages.NAME_OR_LONG_NAME_REQUIRED);
        }
        
        try 
        {
            spec = new ArgumentSpec(longName, prefix);
            spec.setShortName(name);
            spec.setRequired(required);
            spec.setHidden(optionalValue);
            spec.setArity(argCount);
            spec.setValueName(argName);
        } finally
        {
            reset();
        }

        return spec;
    }
}
