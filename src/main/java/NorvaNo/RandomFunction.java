package NorvaNo;

import java.util.Random;

public class RandomFunction extends SqlFunction
{
    private static final Random GENERATOR = new Random();

    public RandomFunction()
    {
        super("RAND", 8, 0, 1);
    }
    
    @Override
	public Object evaluate(EvalContext variables, Object[] parameters) throws Exception
	{
        checkArguments(parameters);
		
		// With no argument one shared generator supplies the next value, so calls within one
		// millisecond differ.
		if(parameters.length == 0)
		{
            return nextRandom(); // returns random value between 0 and 1
		}
		
		// A seeded call always yields the same value for the same seed.
		int seed = converter.asInt(parameters[0], 0);
		
		return randomFromSeed(seed);
	}
    
    @Override
    public boolean isDeterministic()
    {
        return false; // RAND is not deterministic
    }

	private double nextRandom()
	{
		return GENERATOR.nextDouble();
	}
	
	private double randomFromSeed(long seed)
	{
		Random r = new Random(seed);
		return r.nextDouble();
	}
}
