package NorvaNo;

/**
 * The base of the result types of calls; a result type adds what its call gives back.
 */
public class BaseResult {
}
