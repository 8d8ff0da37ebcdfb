package NorvaNo;

/**
 * The component a MIME part is read for; one that is also a ContentNotifier is told about each
 * part before its body is stored.
 */
public interface ContentSource
{
}
