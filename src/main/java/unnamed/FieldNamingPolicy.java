/*
 * Maps a Java field name to a JSON key by one of five fixed rules: name unchanged, first letter
 * upper-cased, or words split at capitals with spaces, underscores or dashes, the last two
 * lower-cased.
 */
package unnamed;

import com.google.gson.FieldNamingStrategy;
import java.lang.reflect.Field;
import java.util.Locale;

public enum FieldNamingPolicy
  implements FieldNamingStrategy
{
  IDENTITY

  {
    @Override
    public String translateName(Field field)
    {
      return field.getName();
    }
  }
  , UPPER_CAMEL_CASE
  {
    @Override
    public String translateName(Field field)
    {
      return upperCaseFirst(field.getName());
    }
  }
  , UPPER_CAMEL_CASE_WITH_SPACES
  {
    @Override
    public String translateName(Field field)
    {
      return upperCaseFirst(separateCamelCase(field.getName(), " "));
    }
  }
  , LOWER_CASE_WITH_UNDERSCORES
  {
    @Override
    public String translateName(Field field)
    {
      return separateCamelCase(field.getName(), "_").toLowerCase(Locale.ENGLISH);
    }
  }
  , LOWER_CASE_WITH_DASHES
  {
    @Override
    public String translateName(Field field)
    {
      return separateCamelCase(field.getName(), "-").toLowerCase(Locale.ENGLISH);
    }
  };

  static String separateCamelCase(String name, String separator)
  {
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      // A separator goes before each capital except the first character, so someFieldName with "_"
      // gives some_Field_Name, then some_field_name once lower-cased.
      if ((Character.isUpperCase(c)) && (builder.length() != 0))
        builder.append(separator);
      builder.append(c);
    }
    return builder.toString();
  }

  static String upperCaseFirst(String name)
  {
    StringBuilder builder = new StringBuilder();
    int i = 0;
    char c = name.charAt(0);
    // Leading non-letters are kept and the first letter is upper-cased, so _value becomes _Value.
    // A name whose letter is already upper-case is returned unchanged, and an empty name throws at
    // charAt(0).
    while ((i < name.length() - 1) && (!Character.isLetter(c)))
    {
      builder.append(c);
      i++;
      c = name.charAt(i);
    }
    if (i == name.length())
      return builder.toString();
    if (!Character.isUpperCase(c))
      return builder.append(concatCharAndSuffix(Character.toUpperCase(c), name, i + 1)).toString();
    return name;
  }

  private static String concatCharAndSuffix(char c, String name, int index)
  {
    return index < name.length() ? c + name.substring(index) : String.valueOf(c);
  }
}
