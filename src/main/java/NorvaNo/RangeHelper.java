package NorvaNo;

/**
 * The helper object each {@link RangeState} carries. RangeState only creates it; nothing in the
 * tree reads or calls it, so it has no members.
 */
final class RangeHelper
{
}
