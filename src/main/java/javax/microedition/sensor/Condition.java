/*
 * Declares tests for numeric and object values; all five operator constants are null, so comparing
 * an operator against them cannot tell them apart.
 */
package javax.microedition.sensor;

public abstract interface Condition
{
  public static final String OPERATOR_LESS_THAN = null;
  public static final String OPERATOR_LESS_OR_EQUAL = null;
  public static final String OPERATOR_GREATER_THAN = null;
  public static final String OPERATOR_GREATER_OR_EQUAL = null;
  public static final String OPERATOR_EQUAL = null;

  public abstract boolean isMet2(double value);

  public abstract boolean isMet3(Object value);
}
