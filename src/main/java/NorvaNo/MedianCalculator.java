/*
 * Finds the middle value of a list of Expressions by quickselect, choosing each pivot as a median
 * of medians over groups of nine. For even-sized lists it averages the two middle values with
 * ValueMath. Lists shorter than nine elements are sorted with ValueComparator instead. All
 * comparisons and arithmetic use the EvalContext passed to the constructor. percentile is the
 * public entry point, and it routes its values through offsetResult.
 */
package NorvaNo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Computes medians of Expression lists, picking the middle element in linear time by
 * median-of-medians selection instead of a full sort.
 */
public class MedianCalculator {

    private static int groupSize = 9;
    private ValueComparator comparator;
    private EvalContext context;

    public MedianCalculator(EvalContext context) {
        this.comparator = new ValueComparator(context);
        this.context = context;
    }

    /**
     * Sorts the list in place, so a caller's list of fewer than nine elements ends up reordered.
     * An empty list fails at the get call.
     */
    private Expression sortedMedian(List<Expression> list) throws Exception {
        int listSize = list.size();
        Collections.sort(list, comparator);
        Expression rv = list.get(listSize / 2);
        if (listSize % 2 == 1) {
            return rv;
        }
        return ValueMath.divide(ValueMath.add(list.get(listSize / 2 - 1), rv, context), 2l);
    }

    /**
     * For 20 elements, the groups hold 9, 9 and 2. That gives three medians, and their median,
     * found by medianValue, becomes the pivot.
     */
    private Expression medianOfMedians(List<Expression> list) throws Exception {
        if (list.size() < groupSize) {
            return sortedMedian(list);
        }
        List<List<Expression>> groups = splitIntoGroups(list, groupSize);
        List<Expression> medians = new ArrayList<Expression>();
        for (List<Expression> group : groups) {
            medians.add(sortedMedian(group));
        }
        return medianValue(medians);
    }

    /**
     * The last group holds the remainder and may be smaller, for example 2 of 20 elements.
     */
    private List<List<Expression>> splitIntoGroups(List<Expression> list, int groupSize) {
        List<List<Expression>> rv = new ArrayList<List<Expression>>();
        for (int i = 0; i < list.size(); i += groupSize) {
            List<Expression> group = new ArrayList<Expression>();
            for (int j = 0; j < groupSize; j++) {
                int pos = i + j;
                if (pos < list.size()) {
                    group.add(list.get(pos));
                }
            }
            rv.add(group);
        }
        return rv;
    }

    /**
     * Partitions around the pivot and recurses into one side. Example: [7,3,9,3,5] with k=2 gives
     * pivot 5, less [3,3] and equal [5]. k is not below 2 but is below 3, so 5 is returned.
     */
    private Expression selectKth(List<Expression> list, int k) throws Exception {
        if (list.size() == 1) {
            return list.get(0);
        }
        Expression pivot = medianOfMedians(list);
        List<Expression> less = new ArrayList<Expression>();
        List<Expression> greater = new ArrayList<Expression>();
        List<Expression> equal = new ArrayList<Expression>();
        for (Expression value : list) {
            int cmp = value.compareWith(pivot, context);
            if (cmp < 0) {
                less.add(value);
            } else if (cmp > 0) {
                greater.add(value);
            } else {
                equal.add(value);
            }
        }
        int lessSize = less.size();
        if (k < lessSize) {
            return selectKth(less, k);
        }
        int equalSize = equal.size();
        if (k < lessSize + equalSize) {
            return equal.get(0);
        }
        return selectKth(greater, k - lessSize - equalSize);
    }

    /**
     * Adds a zero, built as a BigDecimal when m is 3 and as a Double otherwise, as the left
     * operand of ValueMath.add.
     */
    private Expression offsetResult(Expression value, int m) throws Exception {
        Expression offset = new IntValue(m == 3 ? new BigDecimal(0) : Double.valueOf(0));
        return ValueMath.add(offset, value, context);
    }

    private Expression medianValue(List<Expression> list) throws Exception {
        int listSize = list.size();
        Expression rv = selectKth(list, listSize / 2);
        if (listSize % 2 == 1) {
            return rv;
        }
        return ValueMath.divide(ValueMath.add(selectKth(list, listSize / 2 - 1), rv, context), 2l);
    }

    /**
     * k is size/2. For 4 elements, the 3rd and 2nd smallest are each offset, then averaged and
     * offset again. For 5 elements, only the 3rd smallest is returned, offset once.
     */
    public Expression percentile(List<Expression> list, int m) throws Exception {
        int listSize = list.size();
        Expression rv = offsetResult(selectKth(list, listSize / 2), m);
        if (listSize % 2 == 1) {
            return rv;
        }
        return offsetResult(ValueMath.divide(ValueMath.add(offsetResult(selectKth(list, listSize / 2 - 1), m), rv, context), 2l), m);
    }

    /**
     * Adapts Expression.compareWith to the raw Comparator interface that Collections.sort needs. A
     * non-Expression argument fails the cast.
     */
    public class ValueComparator implements Comparator {

        private EvalContext context;

        public ValueComparator(EvalContext context) {
            this.context = context;
        }

        public int compareValues(Expression o1, Expression o2) {
            return o1.compareWith(o2, context);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareValues((Expression) o1, (Expression) o2);
        }
    }
}
