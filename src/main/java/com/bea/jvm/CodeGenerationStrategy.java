package com.bea.jvm;

/**
 * <p>Describes a certain way to generation the assembler code for bytecoded methods.
 * It's quite common to set up two strategies an interpreted and a compiled 
 * one but it's not uncommon to have a unoptimising and an optimising compiler.</p>
 * <p>Usually {@link CompilePolicy} uses two code generation strategies, Interpreted,
 * i.e. byte code interpretation, and Compiled, i.e. raw assembler.</p>
 * <p>{@link CompilePolicy} can not tune the optimisation levels of the compiled
 * code. This is left to the underlying VM.
 */
public interface CodeGenerationStrategy extends Describable {

	/**
	 * Returns a level for this strategy, the higher the more optimizing the 
	 * strategy is.
	 * @return the level
	 */
	public int getLevel();
	
	/**
	 * Returns a description string for this strategy.
	 * @return The description of the strategy
	 */
	public String getDescription();

	/**
	 * Returns whether this strategy is optimizing or not.
	 * @return true if we optimize, false otherwise.
	 */
	public boolean isOptimizing();
}
