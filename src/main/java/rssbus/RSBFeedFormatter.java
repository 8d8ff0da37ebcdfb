package rssbus;

/**
 * Marks a formatter that FormatterLoader loads for a whole feed (kind 4), as opposed to an
 * attribute formatter (RSBFormatter) or an item formatter (RSBItemFormatter).
 */
public interface RSBFeedFormatter {
}
