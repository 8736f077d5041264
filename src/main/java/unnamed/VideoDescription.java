/*
 * Defines the message type named video_description with number 186 and registers its three fields
 * once, in a static block; the constructor builds an instance from an existing Message through the
 * parent.
 */
package unnamed;

public class VideoDescription extends Message {

	public VideoDescription(Message mesg) {
		super(mesg);
	}

	public static final Message VIDEO_DESCRIPTION = new Message( "video_description", 186 );

	static {
		VIDEO_DESCRIPTION.addField( new MessageField( "message_index", 254, 132, 1.0, 0.0, "", false, FieldType.MESSAGE_INDEX ) );
		VIDEO_DESCRIPTION.addField( new MessageField( "message_count", 0, 132, 1.0, 0.0, "", false, FieldType.UINT16 ) );
		VIDEO_DESCRIPTION.addField( new MessageField( "text", 1, 7, 1.0, 0.0, "", false, FieldType.STRING ) );
	}

}
