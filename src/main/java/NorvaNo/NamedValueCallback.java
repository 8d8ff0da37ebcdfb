/*
 * Callback that receives a name together with its ValueNode.
 */
package NorvaNo;

interface NamedValueCallback
{
    void accept(String name, ValueNode value);
}
