package NorvaNo;

import java.util.Vector;

import rssbus.RSBException;

/**
 * This class is responsible for evaluating a format chain comprised of one or more functions. The result of each
 * function is passed to the subsequent function in the chain.
 */
class FormatterChain
{
    /** The mode used to indicate that the first formatter should receive data from a context item. */
    final static int PARENT_MODE = 0;

    /** The mode used to indicate that the first formatter should receive explicit data. */
    final static int EXPLICIT_MODE = 1;

    /** The mode currently in effect. */
    int mode = PARENT_MODE;

    /** The value expression of the format element. */
    ConditionValue valueExpr;

    /** The expression used to identify the target data. */
    ConditionValue targetExpr;

    /** The formatter elements used to identify the functions involved in the chain. */
    Vector parts = new Vector();

    /**
     * Evaluates a formatter chain and returns the results.
     *
     * @param context The <code>ContextBuilder</code> instance used to track the data involved.
     * @param node The <code>ConditionNode</code> that references the formatter instance.
     *
     * @return The result of the evaluation.
     *
     * @throws RSBException If formatter resolution fails in any fashion.
     */
    public String evaluate(ContextBuilder context, ConditionNode node)
        throws RSBException
    {
        // initialize all the locals we need to get the formatter evaluated
        int sourceMode = 0;
        // These carry across iterations: value from each part feeds the next one.
        AttributeMap map = null;
        String value = "";
        boolean isInputItem = false;
        FormatterPart formatterBase = null;

        // iterate over all of the components in the formatter
        for (int t = 0; t < this.parts.size(); t++) {
            formatterBase = (FormatterPart) this.parts.elementAt(t);

            // if this is the first part of the formatter
            if (t == 0) {
                String expression = null;

                // evaluate the expression from the formatter
                if (this.valueExpr != null) {
                    expression = this.valueExpr.evaluate(context);
                }

                // PARENT_MODE indicates the preferred source is a context item
                if (this.mode == PARENT_MODE) {
                    // source mode 2 is a plain item, 4 an event item
                    sourceMode = 2;
                    map = null;

                    // without a target expression the input item is used
                    if (this.targetExpr == null) {
                        isInputItem = true;
                        map = context.getCurrentItem();

                        // if this target is for an event item, then switch to feeds
                        if ((expression != null) && (0 < expression.length())) {
                            if ('@' == expression.charAt(0)) {
                                sourceMode = 4;
                                map = context.getItem("_feeds");
                            }
                        }
                    } else {
                        // Targets whose names start with "_" are treated as input items.
                        isInputItem = targetExpr.evaluate(context).startsWith("_");

                        // compile the target into a context item name
                        map = context.getItem(targetExpr.evaluate(context));

                        // no such item
                        if (null == map) {
                            throw (new ConditionException(
                                    "rsb:format",
                                    "Item " + targetExpr.evaluate(context) +
                                    " specified in the formatter, does not exist.",
                                    node));
                        }
                    }

                    // sourceMode 4 is only set when expression is non-empty, so the substring call
                    // cannot fail on null.
                    if (sourceMode == 4) {
                        value = formatterBase.formatItem(context, map, isInputItem,
                                expression.substring(1), sourceMode);
                    } else {
                        value = formatterBase.formatItem(context, map, isInputItem,
                                expression, sourceMode);
                    }
                } else if (this.mode == EXPLICIT_MODE) {
                    String path = null;

                    // the target expression gives the path, if any
                    if (this.targetExpr != null) {
                        path = targetExpr.evaluate(context);
                    }

                    // In explicit mode the path and the expression may each be null.
                    value = formatterBase.formatExplicit(context, path, expression);
                }
            } else {
                value = formatterBase.formatValue(context, value);
            }
        }

        return (value);
    }
}
