package NorvaNo;

public class TernaryFunction extends BasicPair {
    /**
     * Kind 3 marks this option as the ternary form.
     */
    public TernaryFunction(Object trueValue, Object falseValue) {
        super(trueValue, falseValue);
        setKind(3);
    }
}
