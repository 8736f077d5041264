/*
 * Builds a map from strings to an enum class's constants in one of three ways: names from an
 * introspector with name() as fallback, values from an accessor rendered with toString(), or each
 * constant's own toString(). The map is kept together with the constants array and an optional
 * default constant. The static factories do the building, and the raw variants only cast a
 * Class<?> unchecked and delegate. Callers then read the result through findEnum, getKeys,
 * getEnums or toLookup.
 */
package unnamed;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;

/**
 * Name-to-enum mapping information for an enum class, optionally also knowing
 * which enum value (if any) has been designated as the default value.
 */
public class EnumValues           implements Serializable
{
   /**
    * The enum class
    */
   public final Class<Enum<?>> enumClass;

   /** Array of enum constants
    */
   public final Enum<?>[] enumConstants;

   /**
    * Mapping used for 'from String to enum' resolution
    */
   public final HashMap<String, Enum<?>> valuesByName;

   /**
    * The default value of the enum class, or null
    */
   public final Enum<?> defaultEnum;

   /**
    * Stores the references as given; the map and array are not copied, so later changes made by
    * the caller show through.
    */
   public EnumValues(Class<Enum<?>> enumClass, Enum<?>[] enumConstants, HashMap<String, Enum<?>> valuesByName, Enum<?> defaultEnum)
   {
      this.enumClass = enumClass;
      this.enumConstants = enumConstants;
      this.valuesByName = valuesByName;
      this.defaultEnum = defaultEnum;
   }

   /**
    * Needs a non-null introspector, which is used for both the names and the default; throws
    * IllegalArgumentException when the class has no enum constants.
    */
   public static EnumValues constructUsingNames(Class<Enum<?>> enumClass, EnumIntrospector introspector)
   {
      final Enum<?>[] enumValues = enumClass.getEnumConstants();
      if(enumValues == null)
      {
         throw new IllegalArgumentException("No enum constants for class "+enumClass.getName());
      }
      
      // The introspector fills the pre-sized array by index, and a null slot means name() is used:
      // names {"a", null} for constants X, Y map "a" to X and "Y" to Y.
      final String[] names = introspector.findEnumNames(enumClass, enumValues, new String[enumValues.length]);
      
      final HashMap<String, Enum<?>> map = new HashMap<String, Enum<?>>();
      
      for(int i = 0, len = enumValues.length; i < len; ++i)
      {
         String name = names[i];
         if (name == null) name = enumValues[i].name();

         // When two constants get the same name, the later put wins, so the higher-index constant
         // is kept.
         map.put(name, enumValues[i]);
      }
      
      final Enum<?> defaultEnum = introspector.findDefaultEnum(enumClass);
      
      return(new EnumValues(enumClass, enumValues, map, defaultEnum));
   }
   
   public static EnumValues constructUsingJsonValues(Class<Enum<?>> enumClass, EnumValueAccessor accessor, EnumIntrospector introspector)
   {
      Enum<?>[] enumValues = (Enum<?>[]) enumClass.getEnumConstants();

      final HashMap<String, Enum<?>> map = new HashMap<String, Enum<?>>();

      // Runs from last to first, so on duplicate strings the lowest-index constant is put last and
      // wins.
      for(int i = enumValues.length; --i >= 0;)
      {
         Enum<?> en = enumValues[i];

         try
         {
            Object value = accessor.getValue(en);

            // A constant whose accessor returns null gets no key and can only be reached through
            // getEnums.
            if (value != null)
            {
               map.put(value.toString(), en);
            }

         }
         catch (Exception e)
         {
            // Any accessor failure aborts the whole build; only the message of the original
            // exception is kept, not the exception as cause.
            throw new IllegalArgumentException("Failed to access @JsonValue of Enum value " + en + ": " + e.getMessage());
         }
      }
      
      // Unlike constructUsingNames, a null introspector is accepted here and gives no default.
      final Enum<?> defaultEnum = (introspector != null) ? introspector.findDefaultEnum(enumClass) : null;
      
      return(new EnumValues(enumClass, enumValues, map, defaultEnum));
   }

   public static EnumValues constructUsingToString(final Class<Enum<?>> enumClass, final EnumIntrospector introspector)
   {
      Enum<?>[] enumValues = enumClass.getEnumConstants();

      final HashMap<String, Enum<?>> map = new HashMap<String, Enum<?>>();

      // Same backward loop as the accessor variant: if two constants share a toString() result,
      // the first-declared one wins.
      for(int i = enumValues.length; --i >= 0;)
      {
         Enum<?> en = enumValues[i];
         
         map.put(en.toString(), en);
      }

      final Enum<?> defaultEnum = (introspector == null) ? null : introspector.findDefaultEnum(enumClass);
      
      return(new EnumValues(enumClass, enumValues, map, defaultEnum));
   }
   
   public static EnumValues rawConstructUsingNames(Class<?> rawClass, EnumIntrospector introspector)
   {
      @SuppressWarnings("unchecked")
      Class<Enum<?>> enumClass = (Class<Enum<?>>) rawClass;
      return constructUsingNames(enumClass, introspector);
  }

   public static EnumValues rawConstructUsingJsonValues(Class<?> rawClass, EnumValueAccessor accessor, EnumIntrospector introspector)
   {
      @SuppressWarnings("unchecked")
      Class<Enum<?>> enumClass = (Class<Enum<?>>) rawClass;
      return constructUsingJsonValues(enumClass, accessor, introspector);
   }  

   public static EnumValues rawConstructUsingToString(Class<?> rawClass, EnumIntrospector introspector)
   {
      @SuppressWarnings("unchecked")
      Class<Enum<?>> enumClass = (Class<Enum<?>>) rawClass;
      return constructUsingToString(enumClass, introspector);
   }

   public CompactStringMap toLookup()
   {
      return(CompactStringMap.of(this.valuesByName));
   }
   
   public Enum<?> findEnum(String key)
   {
      // Returns null for an unknown key; matching is exact and case-sensitive.
      return(this.valuesByName.get(key));
   }

   public Enum<?> getDefaultEnum()
   {
      return(this.defaultEnum);
   }

   public Class<Enum<?>> getEnumClass()
   {
      return(this.enumClass);
   }

   public Collection<String> getKeys()
   {
      // A live view of the map's keys, not a copy.
      return(this.valuesByName.keySet());
   }

   public Enum<?>[] getEnums()
   {
      // Returns the stored array itself, so writes by the caller change this object's contents.
      return(this.enumConstants);
   }

}
