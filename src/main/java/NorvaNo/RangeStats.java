/*
 * Holds a minimum, a maximum and a count; both bounds start at zero.
 */
package NorvaNo;

class RangeStats {
    long minValue = 0;
    long maxValue = 0;
    int count;
}
