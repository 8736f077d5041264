/*
 * Builds one shared static definition named course, numbered 31, with four fields (sport, name,
 * capabilities and sub_sport) numbered 4 to 7, and reads the name field back as the message's
 * name.
 */
package unnamed;

/**
 * Definition of the "course" message: sport, name, capabilities and sub sport fields.
 */


public class CourseMesg extends FieldDefinition
{
    public CourseMesg( FieldDefinition jef)
    { super(jef);}


	public static final FieldDefinition COURSE;

	static
	{
		COURSE=new FieldDefinition("course",31);

		COURSE.addField(new FieldDef("sport",4,0,1,0,"",false,FieldType.SPORT));
		COURSE.addField(new FieldDef("name",5,7,1,0,"",false,FieldType.STRING));
		COURSE.addField(new FieldDef("capabilities",6,0x8c,1,0,"",false,FieldType.COURSE_CAPABILITIES));
		COURSE.addField(new FieldDef("sub_sport",7,0,1,0,"",false,FieldType.SUB_SPORT));
	}

	@Override
	public String getName()
	{
		// Field number 5 is the one registered as name in the static block, so this returns that
		// field's string value.
		return getFieldStringValue(5,0,65535);
	}
}
