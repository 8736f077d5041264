package unnamed;

import java.io.IOException;

public abstract class NumericValue2 extends AbstractToggle {
  
  @Deprecated
  public final static COSInteger ZERO = COSInteger.ZERO2;  
  @Deprecated
  public final static COSInteger ONE = COSInteger.ONE2;

  public abstract int intValue();
  public abstract long longValue();
  public abstract float floatValue();
  public abstract double doubleValue();
  
  /**
   * Parses a string into the matching numeric object.
   * 
   * @param value The string value of the numerical object.
   * @return The parsed object.
   * 
   * @throws IOException If the string is not a number.
   */
  public static NumericValue2 parse(String value) throws IOException
  {
      NumericValue2 number;
      // A single character is handled apart: a digit maps straight to its integer value, and a
      // lone sign or point reads as zero.
      if(value.length() == 1)         
      {
          char digit = value.charAt(0);
          if('0'<=digit && digit<='9') 
          {
              number = COSInteger.valueOf(digit-'0');
          }
          else if (digit == '-' || digit == '.')
          {
              // a lone sign or decimal point is read as zero
              number = COSInteger.ZERO2;
          }
          else
          {
              throw new IOException( "Not a number: "+value );
          }
      }
      else if(value.indexOf('.') == -1 && value.toLowerCase().indexOf('e') == -1)
      {
          // With no point and no exponent the text is read as a long, with a leading plus stripped
          // first, e.g. "+42" gives 42.
          try
          {
              if(value.charAt(0) == '+')
              {
                  number = COSInteger.valueOf(Long.parseLong(value.substring(1)));
              }
              else
              {
                  number = COSInteger.valueOf(Long.parseLong(value));
              }
          }
          catch (NumberFormatException e)
          {
              // Text outside the long range also fails here and is reported as an IOException.
              throw new IOException("Value is not an integer: " + value, e);
          }
      }
      else
      {
          // Anything with a point or an e/E exponent becomes a PdfReal.
          number = new PdfReal(value);
      }
      return number;
  }

}
