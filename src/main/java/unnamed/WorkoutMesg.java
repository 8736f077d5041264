/*
 * Defines the workout message layout as one shared definition, numbered 26. Four fields are added
 * to it once when the class loads: sport, capabilities, valid step count and name. Instances are
 * built from a given definition through the superclass constructor.
 */
package unnamed;

public class WorkoutMesg extends FieldDefinition {
   public static final FieldDefinition WORKOUT = new FieldDefinition("workout", 26);

   public WorkoutMesg(FieldDefinition definition) {
      super(definition);
   }

   static {
      WORKOUT.addField(new FieldDef("sport", 4, 0, 1.0D, 0.0D, "", false, FieldType.SPORT));
      WORKOUT.addField(new FieldDef("capabilities", 5, 140, 1.0D, 0.0D, "", false, FieldType.WORKOUT_CAPABILITIES));
      WORKOUT.addField(new FieldDef("num_valid_steps", 6, 132, 1.0D, 0.0D, "", false, FieldType.UINT16));
      WORKOUT.addField(new FieldDef("wkt_name", 8, 7, 1.0D, 0.0D, "", false, FieldType.STRING));
   }
}
