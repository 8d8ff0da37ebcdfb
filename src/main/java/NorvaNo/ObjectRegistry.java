/*
 * Registers objects and finds them again by name.
 */
package NorvaNo;

public interface ObjectRegistry 
{
    void register(RegisteredObject obj);
    
    RegisteredObject find(String name);
}
