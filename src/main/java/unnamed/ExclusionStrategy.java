/*
 * Decides which fields and which whole classes get skipped.
 */
package unnamed;

public abstract interface ExclusionStrategy
{
  public abstract boolean shouldSkipField(FieldAttributes attributes);

  public abstract boolean shouldSkipClass(Class<?> clazz);
}
