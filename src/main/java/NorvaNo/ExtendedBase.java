/*
 * Declares no members, so it behaves exactly as ElementBase.
 */
package NorvaNo;

class ExtendedBase extends ElementBase
{
}
