package NorvaNo;

/**
 * One field of a {@link TableRow}, as {@link TableBuilder#addField} fills it.
 */
class FieldInfo
{
    /**
     * Unset fields keep Java's defaults, 0 for numbers and null for text.
     */
    int fieldType;
    String fieldId;
    int precision;
    String style;
    String footer;
    String title;
    String defaultValue;
    int maxLength;
    int rowspan;
    int colspan;
}
