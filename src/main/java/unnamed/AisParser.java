/*
 * Decodes AIS radio sentences of the !AIVDM form into AisMessage objects that can render
 * themselves as an HTML fragment. parseSentence checks the sentence and turns the armored payload
 * into a string of '0' and '1' characters with toSixBitBinary. It joins multi-fragment payloads
 * using the channel, sequenceNumber and multipartBuffer fields, which persist between calls, and
 * then picks a field enum by message type. Each enum constant holds a bit range; the parser cuts
 * that range out and hands it to an assign method, whose AisMessage setter applies scaling, sign
 * recovery or six-bit text decoding. Incomplete fragments and unhandled types give null, so
 * callers must feed fragments to one parser in arrival order and skip null results.
 */
package unnamed;

import android.text.TextUtils;
import android.util.SparseArray;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Holds the fragment state for one stream at a time. The static helpers work without an instance,
 * but assignStaticValue needs one because it uses twoDigitFormat.
 */
public class AisParser {

    /**
     * Radio channel of the fragment sequence being collected, taken from the first character of
     * field 4. Later fragments are compared against it, so parts from another channel are
     * rejected. It starts as 'U', the same default used when a fragment has no channel, so
     * channel-less fragments still match each other.
     */
    public char channel = 'U';

    /**
     * Number of the last fragment accepted; each next fragment must carry exactly this plus one.
     * It is set to -1 when a fragment is out of order, so fragments numbered 2 or higher are
     * dropped until a fragment numbered 1 restarts collection.
     */
    public int sequenceNumber;

    /**
     * Bit string collected so far for the current multipart message. It is replaced, not appended
     * to, whenever a fragment numbered 1 arrives, so an unfinished earlier message is discarded.
     * It is null until the first fragment 1 is seen.
     */
    public StringBuffer multipartBuffer;

    /**
     * Pads month, day, hour and minute to two digits for the ETA text, e.g. 3 becomes "03".
     */
    public final DecimalFormat twoDigitFormat = new DecimalFormat("00");

    /**
     * Returns null for a fragment that does not complete a message and for message types other
     * than 1, 2, 3, 5, 18, 19 and 24; otherwise it returns a new AisMessage stamped with the
     * current time. It throws on a bad checksum or prefix. Index and parse exceptions escape when
     * the fragment count or payload field is missing or malformed, or when the payload is shorter
     * than a field's end bit.
     */
    public AisMessage parseSentence(String sentence) throws Exception {

        // The checksum test runs on the whole sentence before it is split, and the exception text
        // carries the full sentence.
        if (!NmeaValidator.isValid(sentence)) {

            throw new RuntimeException("Invalid AIS Data (Bad checksum) for ["+sentence+"]");

        }

        // Comma-separated fields: 0 is the prefix, 1 the fragment count, 2 the fragment number, 4
        // the radio channel and 5 the armored payload; field 3 is not read.
        String[] fields = sentence.split(",");

        // Any other prefix throws, even when the checksum passed.
        if (!fields[0].equals("!AIVDM")) {

            throw new RuntimeException("Invalid AIS Prefix.");

        }

        // The payload is converted before the fragment logic, so each fragment adds its bits, not
        // its characters, to multipartBuffer.
        String rawBinary = toSixBitBinary(fields[5]);


        // Parse multi-part message
        int fc = Integer.parseInt(fields[1]);
        // A count of 0 or 1 bypasses reassembly and decodes this payload alone. A non-numeric
        // count has already thrown, because its parse sits outside the try block.
        if (fc > 1) {
            // Any exception from the fragment fields falls to the catch below. Decoding then
            // continues with this fragment's bits alone, so a malformed fragment header is treated
            // like a single-part message.
            try {
                int fn = Integer.parseInt(fields[2]);
                char ch = 'U';
                try {
                    ch = fields[4].charAt(0);
                } catch (Exception ignore) {
                    // Missing radio channel: keep the default
                }

                // A fragment numbered 1 always restarts collection, even in the middle of another
                // message. It returns null, since this branch only runs when the count is above 1.
                if (fn == 1) {
                    // First fragment: start collecting the parts

                    multipartBuffer = new StringBuffer(rawBinary);
                    channel = ch;
                    sequenceNumber = 1;
                    return null;
                } else if(channel != ch || sequenceNumber != (fn - 1)) {
                    // Validate sequence number
                    sequenceNumber = -1;
                    return null;
                } else {
                    // Example with a count of 3 on channel A: fragment 1 sets sequenceNumber to 1;
                    // fragment 2 passes 1 == 2 - 1 and sets it to 2; fragment 3 passes, is
                    // appended and, being equal to the count, releases the joined bits.
                    channel = ch;
                    sequenceNumber = fn;

                    multipartBuffer.append(rawBinary);

                    if (fc == fn) {

                        // last fragment
                        rawBinary = multipartBuffer.toString();

                    } else {
                        // Intermediate fragments give null to the caller while their bits wait in
                        // multipartBuffer.
                        return null;
                    }
                }
            } catch(Exception ignore) {
                // Malformed fragment fields: continue with the data received
            }
        }
        
        // Stays null for message types that have no branch below, so those sentences give null
        // just like an incomplete fragment.
        AisMessage result = null;

        // The first six bits hold the message type in every layout, e.g. a payload starting with
        // '1' gives 000001, type 1.
        int messageType = Integer.parseInt(rawBinary.substring(0, 6), 2);

        // Types 1, 2 and 3 share one layout and are decoded together.
        if (messageType > 0 && messageType <= 3 ) {

            // This is class A Position Report

            result = new AisMessage(System.currentTimeMillis(), 'A');

            // Each value is parsed as an int before any field-specific handling. The widest field,
            // MMSI at 30 bits, still fits a positive int. TIME_STAMP is parsed too, but
            // assignPositionValue has no branch for it.
            for (PositionReportField field: PositionReportField.values()) {

                String tmp = rawBinary.substring(field.getStartBit(), field.getEndBit());

                int value = Integer.parseInt(tmp, 2);

                // Check negative compound values in Latitude and Longitude
                if ((field.equals(PositionReportField.LATITUDE)
                        || field.equals(PositionReportField.LONGITUDE))) {

                    // Longitude is 28 bits and latitude 27. A raw value above 180 or 90 degrees
                    // times 600000 is taken as negative, except 181 and 91 degrees, which are kept
                    // as received. Inverting and negating gives -(2^bits - 1 - value): a latitude
                    // of 133617727 inverts to 600000 and becomes -600000, which setLatitude turns
                    // into -1.0 degree.
                    if (( field.equals(PositionReportField.LATITUDE)
                            && value != 54600000 && value > 54000000)
                            ||(field.equals(PositionReportField.LONGITUDE)
                            && value != 108600000 && value > 108000000)) {

                        tmp = invertBits(tmp);
                        value = Integer.parseInt(tmp, 2);
                        value = -value;
                    }

                } else if (field.equals(PositionReportField.ROT)) {

                    // The 8-bit rate of turn above 128 is taken as negative, e.g. 129 (10000001)
                    // inverts to 126 and becomes -127. 128 itself is kept and is hidden by
                    // toString.
                    if (value > 128) {

                        tmp = invertBits(tmp);
                        value = Integer.parseInt(tmp, 2);
                        // The extra -1 makes the result match a signed 8-bit reading: 255 inverts
                        // to 0 and becomes -1.
                        value = -(value + 1);

                    }

                }

                // The value is already signed here, so setLatitude and setLongitude only scale it.
                // The Class B paths instead pass raw bits to the FromBits setters, which do their
                // own sign handling.
                assignPositionValue(field, result, value);

            }

        } else if (messageType == 5) {

            // This is a Class A vessel static data

            result = new AisMessage(System.currentTimeMillis(), 'A');

            // Goes through every StaticVoyageField in declaration order. DESTINATION ends at bit
            // 422, so a type 5 payload shorter than that makes substring throw out of
            // parseSentence.
            for (StaticVoyageField field: StaticVoyageField.values()) {

                String tmp = rawBinary.substring(field.getStartBit(), field.getEndBit());

                if (tmp.length() > 0) {

                    assignStaticValue(field, result, tmp);

                }

            }

        } else if (messageType == 24) {

            // Type 24 Class B Static Data report, part A or part B
            result = new AisMessage(System.currentTimeMillis(), 'U');


            // The part number occupies bits 38-39 in both part layouts, so the Type24AField range
            // is used to choose a layout before any other field is read.
            Type24AField partNumberField = Type24AField.PART_NUMBER;
            int partNumber = Integer.parseInt(
                    rawBinary.substring(partNumberField.getStartBit(), partNumberField.getEndBit()), 2);

            // Part 0 fills only the identity fields and the vessel name. Parts 2 and 3 match
            // neither branch and return a message with only its timestamp and class set.
            if (partNumber == 0) {

                // A part 0 payload must reach bit 160 for VESSEL_NAME, or substring throws.
                for (Type24AField field: Type24AField.values()) {

                    String tmp = rawBinary.substring(field.getStartBit(), field.getEndBit());

                    if (tmp.length() > 0) {

                        assignType24AValue(field, result, tmp);

                    }

                }


            } else if (partNumber == 1) {

                // The MMSI is read ahead of the loop because it decides whether any part B field
                // is decoded at all.
                Type24AField mmsiField = Type24AField.MMSI;
                int mmsi = Integer.parseInt(
                        rawBinary.substring(mmsiField.getStartBit(), mmsiField.getEndBit()), 2);

                // Part B is not decoded for MMSIs from 980000000 to 989999999
                if (!(mmsi >= 980000000
                        && mmsi < 990000000)) {
                    // Part B fields are assigned only here; when the MMSI check fails, the result
                    // keeps no MMSI, type, call sign or dimensions. The dimension ranges share
                    // bits 132-162 with MOTHERSHIP_MMSI, which assignType24BValue never reads.
                    for (Type24BField field : Type24BField.values()) {

                        // A part B payload must reach bit 162, the end of both DIMENSION_STARBOARD
                        // and MOTHERSHIP_MMSI.
                        String tmp = rawBinary.substring(field.getStartBit(), field.getEndBit());

                        if (tmp.length() > 0) {

                            assignType24BValue(field, result, tmp);

                        }
                    }
                }

            }

        } else if(messageType == 18) {

            // This is class B Standard Position Report
            result = new AisMessage(System.currentTimeMillis(), 'B');

            // Uses assignClassBStringValue, which knows only the position fields, and leaves the
            // loop at TIME_STAMP. The constants after it reach up to bit 305 and belong to the
            // type 19 layout, so stopping here means a type 18 payload only has to reach bit 139.
            for (ClassBReportField field: ClassBReportField.values()) {

                String tmp = rawBinary.substring(field.getStartBit(), field.getEndBit());

                if (tmp.length() > 0) {

                    assignClassBStringValue(field, result, tmp);

                }

                // Relies on the declaration order of ClassBReportField: moving TIME_STAMP later
                // would make type 18 read, and require, more bits.
                if(field == ClassBReportField.TIME_STAMP) return result;

            }

            return result;

        } else if( messageType == 19) {

            // This is class B Extended Position Report
            result = new AisMessage(System.currentTimeMillis(), 'B');

            // Type 19 reads every ClassBReportField through assignClassBValue, including name,
            // type and dimensions. Its payload must therefore reach bit 305 for POSITION_FIX_TYPE,
            // even though that field is not assigned.
            for (ClassBReportField field: ClassBReportField.values()) {

                String tmp = rawBinary.substring(field.getStartBit(), field.getEndBit());

                if (tmp.length() > 0) {

                    assignClassBValue(field, result, tmp);

                }

            }
        }

        return result;

    }

    /**
     * Flips each character: '0' becomes '1' and anything else becomes '0', e.g. "1101" gives
     * "0010". It is used for the Class A sign recovery; AisMessage uses invertBitString, which
     * maps characters the same way.
     */
    public static String invertBits(String source) {

        String x = "";

        for (int i = 0; i < source.length(); i++) {

            x += source.charAt(i) == '0' ? '1' : '0';

        }

        return x;

    }

    /**
     * Routes an already decoded int to the matching setter, and fields without a branch, here
     * TIME_STAMP, are dropped. Scaling happens in the setters: SOG and COG are divided by 10, and
     * latitude and longitude by 600000.
     */
    public static void assignPositionValue(PositionReportField field,
                                           AisMessage result,
                                           int value) {

        if (field.equals(PositionReportField.MESSAGE_TYPE)) {

            result.setMessageType(value);

        } else if (field.equals(PositionReportField.REPEAT_INDICATOR)) {

            result.setRepeatIndicator(value);

        } else if (field.equals(PositionReportField.MMSI)) {

            result.setMmsi(value);

        } else if (field.equals(PositionReportField.NAV_STATUS)) {

            result.setNavStatus(value);

        } else if (field.equals(PositionReportField.ROT)) {

            result.setRot(value);

        } else if (field.equals(PositionReportField.SOG)) {

            result.setSog(value);

        } else if (field.equals(PositionReportField.POS_ACC)) {

            result.setPosAccuracy(value);

        } else if (field.equals(PositionReportField.LONGITUDE)) {

            result.setLongitude(value);

        } else if (field.equals(PositionReportField.LATITUDE)) {

            result.setLatitude(value);

        } else if (field.equals(PositionReportField.COG)) {

            result.setCog(value);

        } else if (field.equals(PositionReportField.HDG)) {

            result.setHdg(value);

        }

    }

    /**
     * Handles only the Class B position fields, which is what the type 18 loop needs. Latitude and
     * longitude go in as bit strings and get their sign inside AisMessage; every other field is
     * parsed as an unsigned binary number. TIME_STAMP and the later constants are ignored.
     */
    public static void assignClassBStringValue(ClassBReportField field,
                                               AisMessage result,
                                               String rawBinary) {

        if (field.equals(ClassBReportField.MESSAGE_TYPE)) {

            result.setMessageType(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(ClassBReportField.REPEAT_INDICATOR)) {

            result.setRepeatIndicator(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(ClassBReportField.MMSI)) {

            result.setMmsi(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(ClassBReportField.SOG)) {

            result.setSog(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(ClassBReportField.POS_ACC)) {

            result.setPosAccuracy(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(ClassBReportField.LONGITUDE)) {

            result.setLongitudeFromBits(rawBinary);

        } else if (field.equals(ClassBReportField.LATITUDE)) {

            result.setLatitudeFromBits(rawBinary);

        } else if (field.equals(ClassBReportField.COG)) {

            result.setCog(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(ClassBReportField.HDG)) {

            result.setHdg(Integer.parseInt(rawBinary, 2));

        }

    }

    /**
     * Numeric fields are read as unsigned binary numbers; latitude and longitude get their sign
     * from the raw bits.
     */
    public static void assignClassBValue(ClassBReportField field,
                                         AisMessage result,
                                         String rawBinary) {

        // Has the same position branches as assignClassBStringValue, plus the static data carried
        // by type 19. TIME_STAMP and POSITION_FIX_TYPE have no branch.
        if (field.equals(ClassBReportField.MESSAGE_TYPE)) {

            result.setMessageType(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(ClassBReportField.REPEAT_INDICATOR)) {

            result.setRepeatIndicator(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(ClassBReportField.MMSI)) {

            result.setMmsi(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(ClassBReportField.SOG)) {

            result.setSog(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(ClassBReportField.POS_ACC)) {

            result.setPosAccuracy(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(ClassBReportField.LONGITUDE)) {

            result.setLongitudeFromBits(rawBinary);

        } else if (field.equals(ClassBReportField.LATITUDE)) {

            result.setLatitudeFromBits(rawBinary);

        } else if (field.equals(ClassBReportField.COG)) {

            result.setCog(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(ClassBReportField.HDG)) {

            result.setHdg(Integer.parseInt(rawBinary, 2));

        } else if (field == ClassBReportField.SHIP_TYPE) {

            result.setShipType(Integer.parseInt(rawBinary, 2));

        } else if (field == ClassBReportField.VESSEL_NAME) {

            // VESSEL_NAME is 120 bits, or 20 six-bit characters, decoded by fromSixBit and
            // stripped of '@' padding in setVesselName.
            result.setVesselName(fromSixBit(rawBinary));

        } else if (field == ClassBReportField.DIMENSION_BOW) {

            result.setDimensionBow(Integer.parseInt(rawBinary, 2));

        } else if (field == ClassBReportField.DIMENSION_PORT) {

            result.setDimensionPort(Integer.parseInt(rawBinary, 2));

        } else if (field == ClassBReportField.DIMENSION_STARBOARD) {

            result.setDimensionStarboard(Integer.parseInt(rawBinary, 2));

        } else if (field == ClassBReportField.DIMENSION_STERN) {

            result.setDimensionStern(Integer.parseInt(rawBinary, 2));

        }

    }

    /**
     * An instance method because the ETA text uses twoDigitFormat; otherwise it maps type 5 fields
     * like the other assign methods. AIS_VERSION, POSITION_FIX_TYPE and DRAUGHT have no branch.
     */
    public final void assignStaticValue(StaticVoyageField field,
                                        AisMessage result,
                                        String rawBinary) {

        if (field.equals(StaticVoyageField.MESSAGE_TYPE)) {

            result.setMessageType(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(StaticVoyageField.REPEAT_INDICATOR)) {

            result.setRepeatIndicator(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(StaticVoyageField.MMSI)) {

            result.setMmsi(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(StaticVoyageField.IMO_NUMBER)) {

            // The IMO number is 30 bits, so it always fits a positive int. toString prints it only
            // when it is above 0.
            result.setImo(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(StaticVoyageField.VESSEL_NAME)) {

            result.setVesselName(fromSixBit(rawBinary));

        }  else if (field.equals(StaticVoyageField.DESTINATION)) {

            result.setDestination(fromSixBit(rawBinary));

        } else if (field.equals(StaticVoyageField.SHIP_TYPE)) {

            result.setShipType(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(StaticVoyageField.ETA_DESTINATION)) {

            // The 20-bit ETA range splits into month (4 bits), day (5), hour (5) and minute (6),
            // with offsets relative to the field start.
            int monthOfEstimatedArrival = Integer.parseInt(rawBinary.substring(0, 4), 2);
            int dayOfEstimatedArrival = Integer.parseInt(rawBinary.substring(4, 9), 2);

            int estimatedHourOfArrival = Integer.parseInt(rawBinary.substring(9, 14), 2);
            int estimatedMinuteOfArrival = Integer.parseInt(rawBinary.substring(14, 20), 2);

            // A zero month or day leaves eta null, so toString omits the line; hour and minute are
            // printed as received. Example: month 3, day 14, hour 9 and minute 5 give "03/14
            // 09:05".
            if (monthOfEstimatedArrival > 0
                    && dayOfEstimatedArrival > 0) {
                result.setEta(twoDigitFormat.format(monthOfEstimatedArrival)+ "/"
                        + twoDigitFormat.format(dayOfEstimatedArrival)+ " "
                        + twoDigitFormat.format(estimatedHourOfArrival)+ ":"
                        + twoDigitFormat.format(estimatedMinuteOfArrival));

            }

        } else if (field == StaticVoyageField.DIMENSION_BOW) {

            result.setDimensionBow(Integer.parseInt(rawBinary, 2));

        } else if (field == StaticVoyageField.DIMENSION_PORT) {

            result.setDimensionPort(Integer.parseInt(rawBinary, 2));

        } else if (field == StaticVoyageField.DIMENSION_STARBOARD) {

            result.setDimensionStarboard(Integer.parseInt(rawBinary, 2));

        } else if (field == StaticVoyageField.DIMENSION_STERN) {

            result.setDimensionStern(Integer.parseInt(rawBinary, 2));

        } else if (field == StaticVoyageField.CALL_SIGN) {

            // CALL_SIGN covers 42 bits, or seven characters.
            result.setCallSign(fromSixBit(rawBinary));

        }

    }

    /**
     * Type 24 part A carries only identity fields and the name. PART_NUMBER has no branch, since
     * parseSentence already used it to pick this layout.
     */
    public static void assignType24AValue(Type24AField field,
                                          AisMessage result,
                                          String rawBinary) {


        if (field.equals(Type24AField.MESSAGE_TYPE)) {

            result.setMessageType(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(Type24AField.REPEAT_INDICATOR)) {

            result.setRepeatIndicator(Integer.parseInt(rawBinary, 2));

        }  else if (field.equals(Type24AField.MMSI)) {

            result.setMmsi(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(Type24AField.VESSEL_NAME)) {

            result.setVesselName(fromSixBit(rawBinary));

        }

    }

    /**
     * Part B assigns ship type, call sign and dimensions. PART_NUMBER, VENDOR_ID and
     * MOTHERSHIP_MMSI have no branch, so only the dimension reading of bits 132-162 is stored.
     */
    public static void assignType24BValue(Type24BField field,
                                          AisMessage result,
                                          String rawBinary) {


        if (field.equals(Type24BField.MESSAGE_TYPE)) {

            result.setMessageType(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(Type24BField.REPEAT_INDICATOR)) {

            result.setRepeatIndicator(Integer.parseInt(rawBinary, 2));

        }  else if (field.equals(Type24BField.MMSI)) {

            result.setMmsi(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(Type24BField.SHIP_TYPE)) {

            result.setShipType(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(Type24BField.DIMENSION_BOW)) {

            result.setDimensionBow(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(Type24BField.DIMENSION_PORT)) {

            result.setDimensionPort(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(Type24BField.DIMENSION_STARBOARD)) {

            result.setDimensionStarboard(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(Type24BField.DIMENSION_STERN)) {

            result.setDimensionStern(Integer.parseInt(rawBinary, 2));

        } else if (field.equals(Type24BField.CALL_SIGN)) {

            result.setCallSign(fromSixBit(rawBinary));

        }

    }

    /**
     * Each character in the six-bit ASCII armoring represents
     * a 6-bit binary number (0 to 63).
     */
    public static String toSixBitBinary(String sixBitAsciiArmored) {

        StringBuffer armorBuffer = new StringBuffer();
        int sixBitChar;

        for (int i = 0; i < sixBitAsciiArmored.length(); i++) {

            // Subtracting 48 maps '0' to 0. 'W' (87) gives 39 and stays; '`' (96) gives 48, which
            // is above 40, so it becomes 40; 'w' (119) gives 71, so it becomes 63.
            sixBitChar = (int) sixBitAsciiArmored.charAt(i) - 48;

            if (sixBitChar > 40) sixBitChar = sixBitChar - 8;

            // Integer.toBinaryString drops leading zeros, so each value is padded to six
            // characters: 5 gives "101", then "000101". A character below '0' gives a negative
            // number whose binary string is 32 characters long, and padLeft leaves that length as
            // is.
            armorBuffer.append(
                    padLeft(
                            Integer.toBinaryString(sixBitChar), "0", 6)
            );

        }

        return armorBuffer.toString();

    }

    /**
     * Decodes each full six-bit group to a character; trailing bits that do not fill a group are
     * ignored. Codes 0-31 get 64 added, landing on '@' through '_', so 1 becomes 'A'. Codes 32-63
     * are used directly as space, digits and punctuation, e.g. 48 is '0'. Padding comes out as
     * '@', which the AisMessage setters replace with spaces and then trim.
     */
    public static String fromSixBit(String bitString) {

        StringBuilder sb = new StringBuilder();
        int sixCount = bitString.length() / 6;
        int code = 0;
        char c = ' ';

        for (int i = 0; i < sixCount; i++) {

            code = Integer.parseInt(bitString.substring(i * 6, (i + 1) * 6), 2);

            if (code < 32) {
                code += 64;
            }
            c = (char) code;

            sb.append(c);

        }

        return sb.toString();

    }

    /**
     * Prepends padding until the result is at least desiredLength, and longer subjects come back
     * unchanged. A multi-character padding can overshoot the length. Padding must be non-empty,
     * since an empty one never lengthens the string and the loop would not end.
     */
    public static String padLeft(String subject, String padding, int desiredLength) {

        String rtnValue = subject;

        while(rtnValue.length() < desiredLength) {
            rtnValue = padding + rtnValue;
        }

        return rtnValue;

    }

    /**
     * Same character mapping as invertBits, used by the latitude and longitude bit setters of
     * AisMessage.
     */
    public static String invertBitString(String input) {
        String output = "";

        for(int i = 0; i < input.length(); i++) {
            char inputChar = input.charAt(i);
            char outputChar = (inputChar == '0') ? '1' : '0';
            output+= outputChar;
        }

        return output;
    }

    /**
     * A decoded AIS message (which might not be a Class A position report!)
     */
    public static class AisMessage {

        /**
         * Message Type
         */
        public int messageType;

        /**
         * Indicator Type: 0-3
         */
        public int repeatIndicator;

        /**
         * Maritime Mobile Service Identifier
         */
        public int mmsi;

        /**
         * Navigation Status 0-15
         */
        public int navStatus;

        /**
         * Rate of turn as received.
         * +127 / -127 are shown as &gt;&gt; / &lt;&lt;, values of 128 and above are not shown,
         * other values are shown as (rot / 4.733)^2 degrees/min.
         */
        public int rot;


        /**
         * Speed over Ground (received value / 10)
         */
        public float sog;

        /**
         * Position Accuracy
         * 1: DGPS less than 10 mts
         * 0: more than 10 mts
         */
        public int posAccuracy;

        /**
         * Longitude in degrees
         * East(Positive) / West (Negative)
         */
        public float longitude;

        /**
         * Latitude in degrees
         * North(Positive) / South (Negative)
         */
        public float latitude;

        /**
         * Course Over Ground in degrees
         */
        public float cog;

        /**
         * True Heading (511 and above are not shown)
         */
        public int hdg;

        /**
         * IMO number
         */
        public int imo;

        /**
         * The Destination of the Vessel via the AIS
         */
        public String destination;

        /**
         * The name of the Vessel via the AIS
         */
        public String vesselName;

        /**
         * The call sign of the Vessel via the AIS
         */
        public String callSign;

        /**
         * Ship type description looked up in shipTypeNames
         */
        public String shipType;

        /**
         * Estimated arrival as "MM/DD HH:mm" text. It is null when no type 5 was decoded or when
         * its month or day was 0.
         */
        public String eta;

        /**
         * Distances from the reference point to each side, in metres per the field descriptions; a
         * value of 0 hides the line in toString.
         */
        public int dimensionBow, dimensionStern, dimensionPort, dimensionStarboard;

        /**
         * 'A' for types 1-3 and 5, 'B' for 18 and 19, and 'U' for type 24.
         */
        public char classType;

        /**
         * Milliseconds from System.currentTimeMillis at construction; copyFrom only moves it
         * forward.
         */
        public long timestamp;

        /**
         * One static table shared by all messages, filled once by the static initializer with
         * codes 20 to 99. A code outside it gives null from get.
         */
        public static SparseArray<String> shipTypeNames = new SparseArray<String>();

        /**
         * Numeric fields start at 0 and string fields at null until the assign methods call
         * setters, so toString sees those defaults for anything the message type did not carry.
         */
        public AisMessage(long timestamp, char cType){

            this.timestamp = timestamp;

            this.classType = cType;

        }

        static {

            initShipTypes();

        }

        /**
         * Calling it again puts the same keys and values, so the table stays unchanged.
         */
        public static void initShipTypes() {


            shipTypeNames.put(20, "Wing in ground (WIG), all ships of this type");
            shipTypeNames.put(21, "Wing in ground (WIG), Hazardous category A");
            shipTypeNames.put(22, "Wing in ground (WIG), Hazardous category B");
            shipTypeNames.put(23, "Wing in ground (WIG), Hazardous category C");
            shipTypeNames.put(24, "Wing in ground (WIG), Hazardous category D");
            shipTypeNames.put(25, "Wing in ground (WIG), Reserved for future use");
            shipTypeNames.put(26, "Wing in ground (WIG), Reserved for future use");
            shipTypeNames.put(27, "Wing in ground (WIG), Reserved for future use");
            shipTypeNames.put(28, "Wing in ground (WIG), Reserved for future use");
            shipTypeNames.put(29, "Wing in ground (WIG), Reserved for future use");


            shipTypeNames.put(30, "Fishing");
            shipTypeNames.put(31, "Towing");
            shipTypeNames.put(32, "Towing: length exceeds 200m or breadth exceeds 25m");
            shipTypeNames.put(33, "Dredging or underwater ops");
            shipTypeNames.put(34, "Diving ops");
            shipTypeNames.put(35, "Military Ops");
            shipTypeNames.put(36, "Sailing");
            shipTypeNames.put(37, "Pleasure Craft");
            shipTypeNames.put(38, "Reserved");
            shipTypeNames.put(39, "Reserved");


            shipTypeNames.put(40, "High speed craft (HSC), all ships of this type");
            shipTypeNames.put(41, "High speed craft (HSC), Hazardous category A");
            shipTypeNames.put(42, "High speed craft (HSC), Hazardous category B");
            shipTypeNames.put(43, "High speed craft (HSC), Hazardous category C");
            shipTypeNames.put(44, "High speed craft (HSC), Hazardous category D");
            shipTypeNames.put(45, "High speed craft (HSC), Reserved for future use");
            shipTypeNames.put(46, "High speed craft (HSC), Reserved for future use");
            shipTypeNames.put(47, "High speed craft (HSC), Reserved for future use");
            shipTypeNames.put(48, "High speed craft (HSC), Reserved for future use");
            shipTypeNames.put(49, "High speed craft (HSC), No additional information");


            shipTypeNames.put(50, "Pilot Vessel");
            shipTypeNames.put(51, "Search and Rescue vessel");
            shipTypeNames.put(52, "Tug");
            shipTypeNames.put(53, "Port Tender");
            shipTypeNames.put(54, "Anti-pollution equipment");
            shipTypeNames.put(55, "Law Enforcement");
            shipTypeNames.put(56, "Spare - Local Vessel");
            shipTypeNames.put(57, "Spare - Local Vessel");
            shipTypeNames.put(58, "Medical Transport");
            shipTypeNames.put(59, "Ship according to RR Resolution No. 18");


            shipTypeNames.put(60, "Passenger, all ships of this type");
            shipTypeNames.put(61, "Passenger, Hazardous category A");
            shipTypeNames.put(62, "Passenger, Hazardous category B");
            shipTypeNames.put(63, "Passenger, Hazardous category C");
            shipTypeNames.put(64, "Passenger, Hazardous category D");
            shipTypeNames.put(65, "Passenger, Reserved for future use");
            shipTypeNames.put(66, "Passenger, Reserved for future use");
            shipTypeNames.put(67, "Passenger, Reserved for future use");
            shipTypeNames.put(68, "Passenger, Reserved for future use");
            shipTypeNames.put(69, "Passenger, No additional information");


            shipTypeNames.put(70, "Cargo, all ships of this type");
            shipTypeNames.put(71, "Cargo, Hazardous category A");
            shipTypeNames.put(72, "Cargo, Hazardous category B");
            shipTypeNames.put(73, "Cargo, Hazardous category C");
            shipTypeNames.put(74, "Cargo, Hazardous category D");
            shipTypeNames.put(75, "Cargo, Reserved for future use");
            shipTypeNames.put(76, "Cargo, Reserved for future use");
            shipTypeNames.put(77, "Cargo, Reserved for future use");
            shipTypeNames.put(78, "Cargo, Reserved for future use");
            shipTypeNames.put(79, "Cargo, No additional information");


            shipTypeNames.put(80, "Tanker, all ships of this type");
            shipTypeNames.put(81, "Tanker, Hazardous category A");
            shipTypeNames.put(82, "Tanker, Hazardous category B");
            shipTypeNames.put(83, "Tanker, Hazardous category C");
            shipTypeNames.put(84, "Tanker, Hazardous category D");
            shipTypeNames.put(85, "Tanker, Reserved for future use");
            shipTypeNames.put(86, "Tanker, Reserved for future use");
            shipTypeNames.put(87, "Tanker, Reserved for future use");
            shipTypeNames.put(88, "Tanker, Reserved for future use");
            shipTypeNames.put(89, "Tanker, No additional information");


            shipTypeNames.put(90, "Other Type, all ships of this type");
            shipTypeNames.put(91, "Other Type, Hazardous category A");
            shipTypeNames.put(92, "Other Type, Hazardous category B");
            shipTypeNames.put(93, "Other Type, Hazardous category C");
            shipTypeNames.put(94, "Other Type, Hazardous category D");
            shipTypeNames.put(95, "Other Type, Reserved for future use");
            shipTypeNames.put(96, "Other Type, Reserved for future use");
            shipTypeNames.put(97, "Other Type, Reserved for future use");
            shipTypeNames.put(98, "Other Type, Reserved for future use");
            shipTypeNames.put(99, "Other Type, No additional information");
        }

        /**
         * '@' is what code 0 decodes to and is used as padding; replacing it and trimming turns
         * "PORT@@@@" into "PORT".
         */
        public void setDestination(String destination) {

            this.destination = destination.replace('@', ' ').trim();

        }

        public void setImo(int imo) {

            this.imo = imo;

        }

        /**
         * Stores the description, not the code. An unlisted code such as 0 or 100 stores null, and
         * toString then leaves the TYPE line out.
         */
        public void setShipType(int shipType) {

            this.shipType = shipTypeNames.get(shipType);

        }

        public void setEta(String eta) {

            this.eta = eta;

        }

        public void setDimensionBow(int dimensionBow) {

            this.dimensionBow = dimensionBow;

        }

        public void setDimensionStern(int dimensionStern) {

            this.dimensionStern = dimensionStern;

        }

        public void setDimensionPort(int dimensionPort) {

            this.dimensionPort = dimensionPort;

        }

        public void setDimensionStarboard(int dimensionStarboard) {

            this.dimensionStarboard = dimensionStarboard;

        }

        public int getMessageType() {

            return messageType;

        }

        /**
         * Same '@' replacement and trimming as setDestination.
         */
        public void setVesselName(String vesselName) {

            this.vesselName = vesselName.replace('@', ' ').trim();

        }

        /**
         * Same '@' replacement and trimming as setDestination.
         */
        public void setCallSign(String callSign) {

            this.callSign = callSign.replace('@', ' ').trim();

        }

        public void setMessageType(int messageType) {

            this.messageType = messageType;

        }

        public float getLongitude() {

            return this.longitude;

        }

        /**
         * Takes an already signed value and divides by 600000 to get degrees, e.g. 108000000 gives
         * 180.0.
         */
        public void setLongitude(int longitude) {

            this.longitude = longitude / 600000f;

        }

        /**
         * Reads the 28 raw bits as unsigned and applies the same threshold and inversion as the
         * Class A path in parseSentence. Example: 268435455 - 600000 = 267835455 inverts to
         * 600000, giving -1.0 degree.
         */
        public void setLongitudeFromBits(String longitudeBits) {

            int longitude = Integer.parseInt(longitudeBits, 2);

            if ((longitude != 108600000
                    && longitude > 108000000)) {

                longitudeBits = invertBitString(longitudeBits);
                longitude = -Integer.parseInt(longitudeBits, 2);
            }

            this.longitude = longitude / 600000f;

        }

        public float getLatitude() {

            return this.latitude;

        }

        public void setLatitude(int latitude) {

            this.latitude = latitude / 600000f;

        }

        /**
         * The 27-bit counterpart, with limits 54000000 and 54600000, i.e. 90 and 91 degrees times
         * 600000. A value at or below 54000000 is used unchanged, e.g. 27000000 gives 45.0.
         */
        public void setLatitudeFromBits(String latitudeBits) {

            int latitude = Integer.parseInt(latitudeBits, 2);

            if ((latitude != 54600000
                    && latitude > 54000000)) {

                latitudeBits = invertBitString(latitudeBits);
                latitude = -Integer.parseInt(latitudeBits, 2);
            }

            this.latitude = latitude / 600000f;

        }

        public float getCog() {

            return this.cog;

        }

        /**
         * Received in tenths of a degree: 3600 gives 360.0.
         */
        public void setCog(int cog) {

            this.cog = cog / 10f;

        }

        public void setHdg(int hdg) {

            this.hdg = hdg;

        }

        public int getMmsi() {

            return this.mmsi;

        }

        public void setMmsi(int mmsi) {

            this.mmsi = mmsi;

        }

        /**
         * Received in tenths: 123 gives 12.3.
         */
        public void setSog(int sog) {

            this.sog = sog / 10f;

        }

        public float getSog() {

            return this.sog;

        }

        public void setNavStatus(int navStatus) {

            this.navStatus = navStatus;

        }

        /**
         * Stores the signed value from parseSentence; conversion to degrees per minute happens
         * only in toString.
         */
        public void setRot(int rot) {

            this.rot = rot;

        }

        public void setPosAccuracy(int posAccuracy) {

            this.posAccuracy = posAccuracy;

        }

        public void setRepeatIndicator(int repeatIndicator) {

            this.repeatIndicator = repeatIndicator;

        }

        /**
         * Navigational Status in AIS
         * 0	Under way using engine
         * 1	At anchor
         * 2	Not under command
         * 3	Restricted manoeuverability
         * 4	Constrained by her daught
         * 5	Moored
         * 6	Aground
         * 7	Engaged in fishing
         * 8	Under way sailing
         * 9	Reserved for future...
         * 10	Reserved for future...
         * 11	Reserved for future...
         * 12	Reserved for future...
         * 13	Reserved for future...
         * 14	Reserved for future...
         * 15	Not defined
         */
        public static String getNavStatusText(int navStatus) {

            // The initial text serves codes 9 to 14, whose case leaves it untouched. The default
            // branch covers 15 and every value outside 0-15.
            String rtnValue = "Reserved for future...";

            switch (navStatus) {

                case 0: rtnValue = "Under way using engine"; break;
                case 1: rtnValue = "At anchor"; break;
                case 2: rtnValue = "Not under command"; break;
                case 3: rtnValue = "Restricted manoeuverability"; break;
                case 4: rtnValue = "Constrained by her daught"; break;
                case 5: rtnValue = "Moored"; break;
                case 6: rtnValue = "Aground"; break;
                case 7: rtnValue = "Engaged in fishing"; break;
                case 8: rtnValue = "Under way sailing"; break;
                case 9: case 10: case 11: case 12: case 13: case 14: break;
                default: rtnValue = "Not defined"; break;

            }

            return rtnValue;

        }

        public char getClassType() {

            return classType;

        }

        public long getTimestamp() {

            return timestamp;

        }

        /**
         * Takes the position and motion fields from source but keeps this message's MMSI, name,
         * call sign, ship type, dimensions, ETA, class and message type. The timestamp stays
         * unchanged when it is already later than the source's.
         */
        public void copyFrom(AisMessage source) {

            this.cog = source.cog;
            this.hdg = source.hdg;
            this.latitude = source.latitude;
            this.longitude = source.longitude;
            this.navStatus = source.navStatus;
            this.posAccuracy = source.posAccuracy;
            this.rot = source.rot;
            this.sog = source.sog;
            if (this.timestamp < source.timestamp) {
                this.timestamp = source.timestamp;
            }

        }

        /**
         * Builds an HTML fragment with one "LABEL: value<br />" line per shown field. Received
         * text fields pass through TextUtils.htmlEncode, while shipType comes from the fixed table
         * and is appended as is.
         */
        @Override
        public String toString() {

            // A new DecimalFormat is created on each call. "#.##" keeps at most two decimals and
            // drops trailing zeros, so 4.0 prints as "4".
            NumberFormat nf = new DecimalFormat("#.##");

            StringBuilder sb = new StringBuilder();

            // The MMSI, STT, ACC, COG and SOG lines always appear; the others depend on the checks
            // below.
            sb.append("MMSI: ").append(mmsi).append("<br />");

            if (imo > 0) {
                sb.append("IMO: ").append(imo).append("<br />");
            }

            if (vesselName != null) {
                sb.append("VESSEL: ").append(TextUtils.htmlEncode(vesselName)).append("<br />");
            }

            if (shipType != null) {
                sb.append("TYPE: ").append(shipType).append("<br />");
            }

            sb.append("STT: ").append(getNavStatusText(navStatus)).append("<br />");

            if (callSign != null) {
                sb.append("CALL SIGN: ").append(TextUtils.htmlEncode(callSign)).append("<br />");
            }

            if (rot < 128) {

                String rotText;

                if (rot == 127) {
                    rotText = ">>";
                } else if (rot == -127) {
                    rotText = "<<";
                } else {
                    // The received value is 4.733 * sqrt(sensor rate of turn)
                    float rotSensor = rot / 4.733f;
                    // Squaring drops the sign, so the direction is added below from rot itself.
                    // Example: rot 20 gives 20 / 4.733 = 4.226, squared 17.856, formatted as
                    // "17.86".
                    rotText = nf.format(rotSensor * rotSensor);
                }

                sb.append("ROT: ").append(rotText);

                // Zero gets no direction suffix; positive means right and negative means left.
                if (rot != 0) {

                    sb.append((rot > 0)? " \u00b0/min R" : " \u00b0/min L");

                }

                sb.append("<br />");

            }

            sb.append("ACC: ");

            if (posAccuracy == 1) {
                sb.append(" DGPS < 10mts");
            } else {
                sb.append("> 10mts");
            }

            sb.append("<br />");

            // COG and SOG are printed unconditionally, so messages without motion data, such as
            // type 5, show 0.0.
            sb.append("COG: ").append(cog).append("<br />");
            sb.append("SOG: ").append(sog).append("<br />");

            // Values of 511 and above are hidden, but a message that never set hdg, such as type
            // 5, still prints 0.
            if (hdg < 511) {

                sb.append("HDG: ").append(hdg).append("<br />");

            }

            if (eta != null) {

                sb.append("ETA: ").append(eta).append("<br />");

            }

            if (dimensionBow > 0) {

                sb.append("D. to Bow: ").append(dimensionBow).append("<br />");

            }

            if (dimensionStern > 0) {

                sb.append("D. to Stern: ").append(dimensionStern).append("<br />");

            }

            if (dimensionPort > 0) {

                sb.append("D. to Port: ").append(dimensionPort).append("<br />");

            }

            if (dimensionStarboard > 0) {

                sb.append("D. to Starboard: ").append(dimensionStarboard).append("<br />");

            }

            if (destination != null) {

                sb.append("Destination: ").append(TextUtils.htmlEncode(destination)).append("<br />");

            }

            return sb.toString();

        }

    }

    /**
     * Bit layout for types 1-3, read through values() by parseSentence, so the declaration order
     * is the order in which fields are assigned.
     */
    public static enum PositionReportField {

        // Bit ranges: start inclusive, end exclusive
        MESSAGE_TYPE(0, 6, "Message Type"),
        REPEAT_INDICATOR(6, 8, "Repeat Indicator"),
        MMSI(8, 38, "userID (MMSI)"),
        NAV_STATUS(38, 42, "Navigation Status"),
        ROT(42, 50, "Rate of Turn"),
        SOG(50, 60, "Speed Over Ground"),
        POS_ACC(60, 61, "Position Accuracy"),
        LONGITUDE(61, 89, "Longitude"),
        LATITUDE(89, 116, "Latitude"),
        COG(116, 128, "Course Over Ground"),
        HDG(128, 137, "True Heading"),
        TIME_STAMP(137, 143, "Time Stamp (UTC Seconds)");

        /**
         * The bounds are passed straight to String.substring on the payload bit string, so endBit
         * - startBit is the field width, e.g. 28 for LONGITUDE.
         */
        public final int startBit, endBit;
        public final String description;

        private PositionReportField(int startBit, int endBit,
                                    String description) {

            this.startBit = startBit;

            this.endBit = endBit;

            this.description = description;

        }

        /**
         * Lists the constants in the same order as values(), which is what parseSentence iterates.
         */
        public static PositionReportField[] allFields() {

            return new PositionReportField[] {PositionReportField.MESSAGE_TYPE,
                    PositionReportField.REPEAT_INDICATOR,
                    PositionReportField.MMSI,
                    PositionReportField.NAV_STATUS,
                    PositionReportField.ROT,
                    PositionReportField.SOG,
                    PositionReportField.POS_ACC,
                    PositionReportField.LONGITUDE,
                    PositionReportField.LATITUDE,
                    PositionReportField.COG,
                    PositionReportField.HDG,
                    PositionReportField.TIME_STAMP};

        }

        public int getStartBit() {

            return this.startBit;

        }

        public int getEndBit() {

            return this.endBit;

        }

    }

    /**
     * Shared layout for types 18 and 19, which agree up to TIME_STAMP; the constants after it are
     * read only for type 19. Bits 38-46 and 139-143 have no constant, so they are never read.
     */
    public static enum ClassBReportField {

        MESSAGE_TYPE(0, 6, "Message Type"),
        REPEAT_INDICATOR(6, 8, "Repeat Indicator"),
        MMSI(8, 38, "userID (MMSI)"),
        SOG(46, 56, "Speed Over Ground"),
        POS_ACC(56, 57, "Position Accuracy"),
        LONGITUDE(57, 85, "Longitude"),
        LATITUDE(85, 112, "Latitude"),
        COG(112, 124, "Course Over Ground"),
        HDG(124, 133, "True Heading"),
        TIME_STAMP(133, 139, "Time Stamp (UTC Seconds)"),
        VESSEL_NAME(143, 263, "Vessel Name"),
        SHIP_TYPE(263, 271, "Ship Type"),
        DIMENSION_BOW(271, 280, "Dimension to Bow (m)"),
        DIMENSION_STERN(280, 289, "Dimension to Stern (m)"),
        DIMENSION_PORT(289, 295, "Dimension to Port (m)"),
        DIMENSION_STARBOARD(295, 301, "Dimension to Starboard (m)"),
        /**
         * Ends at bit 305, the length a type 19 payload needs for the loop to finish, even though
         * no assign method reads this field.
         */
        POSITION_FIX_TYPE(301, 305, "Position Fix Type");

        public final int startBit, endBit;
        public final String description;

        private ClassBReportField(int startBit, int endBit,
                                  String description) {

            this.startBit = startBit;
            this.endBit = endBit;
            this.description = description;

        }

        /**
         * Same order as values(); the type 18 early exit depends on that order.
         */
        public static ClassBReportField[] allFields() {

            return new ClassBReportField[] {ClassBReportField.MESSAGE_TYPE,
                    ClassBReportField.REPEAT_INDICATOR,
                    ClassBReportField.MMSI,
                    ClassBReportField.SOG,
                    ClassBReportField.POS_ACC,
                    ClassBReportField.LONGITUDE,
                    ClassBReportField.LATITUDE,
                    ClassBReportField.COG,
                    ClassBReportField.HDG,
                    ClassBReportField.TIME_STAMP,
                    ClassBReportField.VESSEL_NAME,
                    ClassBReportField.SHIP_TYPE,
                    ClassBReportField.DIMENSION_BOW,
                    ClassBReportField.DIMENSION_STERN,
                    ClassBReportField.DIMENSION_PORT,
                    ClassBReportField.DIMENSION_STARBOARD,
                    ClassBReportField.POSITION_FIX_TYPE};

        }

        public int getStartBit() {

            return this.startBit;

        }

        public int getEndBit() {

            return this.endBit;

        }

    }

    /**
     * Part B layout of type 24, with PART_NUMBER at the same bits as in Type24AField.
     * MOTHERSHIP_MMSI spans bits 132-162, the same bits as the four dimension fields, so one range
     * has two readings.
     */
    public static enum Type24BField {

        MESSAGE_TYPE(0, 6, "Message Type"),
        REPEAT_INDICATOR(6, 8, "Repeat Indicator"),
        MMSI(8, 38, "userID (MMSI)"),
        PART_NUMBER(38, 40, "Part Number"),
        SHIP_TYPE(40, 48, "Ship Type"),
        /**
         * Cut from the payload in the part B loop but never assigned.
         */
        VENDOR_ID(48, 90, "Vendor ID"),
        CALL_SIGN(90, 132, "Call Sign"),
        DIMENSION_BOW(132, 141, "Dimension to Bow (m)"),
        DIMENSION_STERN(141, 150, "Dimension to Stern (m)"),
        DIMENSION_PORT(150, 156, "Dimension to Port (m)"),
        DIMENSION_STARBOARD(156, 162, "Dimension to Starboard (m)"),
        MOTHERSHIP_MMSI(132, 162, "Mothership MMSI");

        public final int startBit, endBit;
        public final String description;

        private Type24BField(int startBit, int endBit,
                             String description) {

            this.startBit = startBit;

            this.endBit = endBit;

            this.description = description;

        }

        public static Type24BField[] allFields() {

            return new Type24BField[] {Type24BField.MESSAGE_TYPE,
                    Type24BField.REPEAT_INDICATOR,
                    Type24BField.MMSI,
                    Type24BField.PART_NUMBER,
                    Type24BField.SHIP_TYPE,
                    Type24BField.VENDOR_ID,
                    Type24BField.CALL_SIGN,
                    Type24BField.DIMENSION_BOW,
                    Type24BField.DIMENSION_STERN,
                    Type24BField.DIMENSION_PORT,
                    Type24BField.DIMENSION_STARBOARD,
                    Type24BField.MOTHERSHIP_MMSI};

        }

        public int getStartBit() {

            return this.startBit;

        }

        public int getEndBit() {

            return this.endBit;

        }

    }

    /**
     * Part A layout of type 24. VESSEL_NAME spans 120 bits, or 20 characters, so part A payloads
     * must reach bit 160.
     */
    public static enum Type24AField {

        MESSAGE_TYPE(0, 6, "Message Type"),
        REPEAT_INDICATOR(6, 8, "Repeat Indicator"),
        MMSI(8, 38, "userID (MMSI)"),
        PART_NUMBER(38, 40, "Part Number"),
        VESSEL_NAME(40, 160, "Vessel Name");

        public final int startBit, endBit;
        public final String description;

        private Type24AField(int startBit, int endBit,
                             String description) {

            this.startBit = startBit;

            this.endBit = endBit;

            this.description = description;

        }

        public static Type24AField[] allFields() {

            return new Type24AField[] {Type24AField.MESSAGE_TYPE,
                    Type24AField.REPEAT_INDICATOR,
                    Type24AField.MMSI,
                    Type24AField.PART_NUMBER,
                    Type24AField.VESSEL_NAME};

        }

        public int getStartBit() {

            return this.startBit;

        }

        public int getEndBit() {

            return this.endBit;

        }

    }

    /**
     * Type 5 layout reaching bit 422. Fields with no assign branch are still cut from the payload,
     * so their ranges must also lie within it.
     */
    public static enum StaticVoyageField {

        /** Message Type: 0-5 bits **/
        MESSAGE_TYPE(0, 6, "Message Type"),

        /** Repeat Indicator: 6-7 bits **/
        REPEAT_INDICATOR(6, 8, "Repeat Indicator"),

        /** MMSI: 8-37 bits **/
        MMSI(8, 38, "userID (MMSI)"),

        /** AIS Version **/
        AIS_VERSION(38, 40, "AIS Version"),

        /** IMO Number **/
        IMO_NUMBER(40, 70, "IMO number"),

        /** Call sign **/
        CALL_SIGN(70, 112, "Call Sign"),

        /** Vessel name **/
        VESSEL_NAME(112, 232, "Vessel Name"),

        /** Ship Type **/
        SHIP_TYPE(232, 240, "Ship Type"),

        /** Dimension to bow **/
        DIMENSION_BOW(240, 249, "Dimension to Bow (m)"),

        /** Dimension to stern **/
        DIMENSION_STERN(249, 258, "Dimension to Stern (m)"),

        /** Dimension to port **/
        DIMENSION_PORT(258, 264, "Dimension to Port (m)"),

        /** Dimension to starboard **/
        DIMENSION_STARBOARD(264, 270, "Dimension to Starboard (m)"),

        /** Position fix type **/
        POSITION_FIX_TYPE(270, 274, "Position Fix Type"),


        /** ETA to destination **/
        ETA_DESTINATION(274, 294, "ETA to Destination"),

        /** Draught **/
        DRAUGHT(294, 302, "Draught"),

        /** Destination field **/
        DESTINATION(302, 422, "Destination");

        public final int startBit, endBit;
        public final String description;

        private StaticVoyageField(int startBit, int endBit,
                                  String description) {

            this.startBit = startBit;

            this.endBit = endBit;

            this.description = description;

        }

        /**
         * Same order as values(), which parseSentence iterates for type 5.
         */
        public static StaticVoyageField[] allFields() {

            return new StaticVoyageField[] {StaticVoyageField.MESSAGE_TYPE,
                    StaticVoyageField.REPEAT_INDICATOR,
                    StaticVoyageField.MMSI,
                    StaticVoyageField.AIS_VERSION,
                    StaticVoyageField.IMO_NUMBER,
                    StaticVoyageField.CALL_SIGN,
                    StaticVoyageField.VESSEL_NAME,
                    StaticVoyageField.SHIP_TYPE,
                    StaticVoyageField.DIMENSION_BOW,
                    StaticVoyageField.DIMENSION_STERN,
                    StaticVoyageField.DIMENSION_PORT,
                    StaticVoyageField.DIMENSION_STARBOARD,
                    StaticVoyageField.POSITION_FIX_TYPE,
                    StaticVoyageField.ETA_DESTINATION,
                    StaticVoyageField.DRAUGHT,
                    StaticVoyageField.DESTINATION};
        }

        public int getStartBit() {

            return this.startBit;

        }

        public int getEndBit() {

            return this.endBit;

        }

    }

}
