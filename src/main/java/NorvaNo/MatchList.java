package NorvaNo;

/**
 * The matches found at one position, shortest first: lengths[i] bytes at distance
 * distances[i] + 1 back, for i below count.
 */
final class MatchList {

    final int[] lengths;
    final int[] distances;
    /**
     * Entries at and after count are left over and hold no match.
     */
    int count = 0;

    MatchList(int countMax) {
        lengths = new int[countMax];
        distances = new int[countMax];
    }
}
