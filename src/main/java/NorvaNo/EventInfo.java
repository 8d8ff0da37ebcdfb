package NorvaNo;

/**
 * The event that opens or closes a row, cell or group of a {@link TableBuilder}. The tree passes
 * it along and reads nothing from it, so the class has no members.
 */
class EventInfo
{
}
