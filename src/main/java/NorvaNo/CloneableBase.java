/*
 * Abstract base whose subclasses inherit the Cloneable marker through it.
 */
package NorvaNo;

public abstract class CloneableBase implements Cloneable
{
    CloneableBase(){} 
}
