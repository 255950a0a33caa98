package unnamed;

import java.lang.reflect.Field;

public final class FieldAttributes
{
  private final Field javaField;

  public FieldAttributes(Field field)
  {
    Preconditions.checkNotNull(field);
    this.javaField = field;
  }
}
