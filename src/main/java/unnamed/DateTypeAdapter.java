/*
 * Gson serializer and deserializer for Date. Dates are written with a display format fixed to US
 * locale. They are read by trying, in turn, a parse format in the default locale, then the display
 * format, then ISO 8601. The constructors build both formats from the same pattern or date/time
 * styles. deserialize converts the parsed result to Timestamp or java.sql.Date when that type is
 * requested.
 */
package unnamed;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.bind.util.ISO8601Utils;
import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class DateTypeAdapter
  implements JsonSerializer<Date>, JsonDeserializer<Date>
{
  private final DateFormat displayFormat;
  private final DateFormat parseFormat;

  DateTypeAdapter()
  {
    this(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US),
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM));
  }

  DateTypeAdapter(String datePattern)
  {
    this(new SimpleDateFormat(datePattern, Locale.US), new SimpleDateFormat(datePattern));
  }

  public DateTypeAdapter(int dateStyle, int timeStyle)
  {
    this(DateFormat.getDateTimeInstance(dateStyle, timeStyle, Locale.US), DateFormat.getDateTimeInstance(dateStyle, timeStyle));
  }

  DateTypeAdapter(DateFormat displayFormat, DateFormat parseFormat)
  {
    this.displayFormat = displayFormat;
    this.parseFormat = parseFormat;
  }

  public JsonElement serialize(Date date, Type type, JsonSerializationContext context)
  {
    // One lock on parseFormat guards both formats, because DateFormat objects keep mutable state
    // during format and parse.
    synchronized (this.parseFormat)
    {
      return new JsonPrimitive(this.displayFormat.format(date));
    }
  }

  public Date deserialize(JsonElement element, Type type, JsonDeserializationContext context)
  {
    // A number primitive passes this check and is then parsed from its string form.
    if (!(element instanceof JsonPrimitive))
      throw new JsonParseException("The date should be a string value");
    Date date = parseDate(element);
    // Only Date, Timestamp and java.sql.Date are supported; any other target type throws
    // IllegalArgumentException after the text has already been parsed.
    if (type != Date.class)
    {
      if (type == Timestamp.class)
        date = new Timestamp(date.getTime());
      else
      {
        if (type != java.sql.Date.class)
          throw new IllegalArgumentException(getClass() + " cannot deserialize to " + type);
        date = new java.sql.Date(date.getTime());
      }
    }
    return date;
  }

  private Date parseDate(JsonElement element)
  {
    synchronized (this.parseFormat)
    {
      // Each format is tried only when the previous one fails. If ISO 8601 also fails, a
      // JsonSyntaxException carrying the raw text is thrown.
      try
      {
        return this.parseFormat.parse(element.getAsString());
      }
      catch (ParseException e1)
      {
        try
        {
          return this.displayFormat.parse(element.getAsString());
        }
        catch (ParseException e2)
        {
          try
          {
            return ISO8601Utils.parse(element.getAsString(), new ParsePosition(0));
          }
          catch (ParseException e3)
          {
            throw new JsonSyntaxException(element.getAsString(), e3);
          }
        }
      }
    }
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append(DateTypeAdapter.class.getSimpleName());
    builder.append('(').append(this.parseFormat.getClass().getSimpleName()).append(')');
    return builder.toString();
  }
}
