/*
 * Holds one reflected Field; the constructor rejects a null field.
 */
package unnamed;

import com.google.gson.internal.$Gson$Preconditions;

import java.lang.reflect.Field;

public final class FieldAttributes
{
  private final Field javaField;

  public FieldAttributes(Field field)
  {
    $Gson$Preconditions.checkNotNull(field);
    this.javaField = field;
  }
}
