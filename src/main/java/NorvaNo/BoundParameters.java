/*
 * Pairs a DatePart descriptor with an array of typed values. clone copies each value through its
 * own clone but shares the descriptor.
 */
package NorvaNo;

/**
 * Parameter values together with their descriptor.
 */
public final class BoundParameters implements DeepCloneable {

    private DatePart descriptor;
    private TypedValue[] values;

    public BoundParameters(DatePart descriptor, TypedValue[] values) {
        this.descriptor = descriptor;
        this.values = values;
    }
    public DatePart getDescriptor() {
        return descriptor;
    }
    public TypedValue[] getValues() {
        return values;
    }
    @Override
    public Object clone()
    {
        TypedValue[] vals = new TypedValue[values.length];
        // Every element must be non-null, because clone is called on each one.
        for (int j = 0; j < vals.length; j++) {
            vals[j] = (TypedValue) values[j].clone(); 
        }
        return new BoundParameters(descriptor,vals);
    }
}
