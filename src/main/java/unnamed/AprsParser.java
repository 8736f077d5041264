/*
 * Turns one raw text packet into a ConnectionInfo: parse splits off the text before '>', the
 * comma-separated path up to the first ':' and the body after it, then parseBody chooses a
 * listener type and, for some types, a typed body from the body's first byte. Other bodies stay
 * raw, and unknown or too short types set the flag passed to setConnected.
 */
package unnamed;

import java.util.ArrayList;

public class AprsParser {

    /**
     * Parses a raw APRS packet of the form "SOURCE>PATH:body".
     *
     * @param data the whole packet text
     * @return the parsed packet, or null if the text has no source before '>'
     */
    public static ConnectionInfo parse(String data) throws Exception {
        // An index of 0 (nothing before '>') or -1 (no '>') skips straight to returning null.
        int aIndex = data.indexOf('>');
        if(aIndex>0) {
            String header = data.substring(0, aIndex );
            header=header.toUpperCase();
            // The first ':' must come after '>'; if it is missing or comes earlier, substring
            // throws StringIndexOutOfBoundsException.
            int dIndex=data.indexOf(':');
            String body=data.substring(aIndex+1,dIndex);
            // E.g. "AB1>XY,P1:!x" gives header "AB1", path "XY,P1", this value "XY" and body "!x";
            // header becomes parseBody's first argument and this value its second.
            String source=body.split(",")[0].toUpperCase();
            ArrayList<AprsDigipeater> digis=AprsDigipeater.parsePath(body,false);
            ConnectionInfo connectionInfo=parseBody(header,source,digis,data.substring(dIndex+1));
            connectionInfo.setLabel(data);
            return connectionInfo;
        }
        return null;
    }

    public static ConnectionInfo parseBody(String source, String dest, ArrayList<AprsDigipeater> digis, String data) throws Exception {
        // Bytes come from the default charset, so the length checks below count bytes; an empty
        // body makes body[0] throw ArrayIndexOutOfBoundsException.
        byte[] body=data.getBytes();
        boolean error=false;
        BinaryEntity aprsBody=null;
        int t=(int) body[0];
        // Stays T_UNSPECIFIED for ':' messages, 'T' packets, short ';' objects and unknown types.
        DeviceListener listener= DeviceListener.T_UNSPECIFIED;
        // the first byte of the body tells the packet type
        switch (t) {

            case (int)':':
                aprsBody= new MessagePacketBody(body, dest);
                break;
            case (int)'_':
            case (int)'#':
            case (int)'*':
                listener= DeviceListener.T_WX;
                break;
            case (int)'$':
            case (int)'!':
            case (int)'\'':
            case (int)'=':
            case (int)'/':
            case (int)'@':
            case (int)'`':
                // "$ULTW" bodies are not treated as positions: listener is T_WX and
                // the body stays raw.
                if (data.startsWith("$ULTW")) {
                    listener= DeviceListener.T_WX;
                    break;
                }
                listener= DeviceListener.T_POSITION;
                aprsBody = new PositionPacketBody(body, dest);
                break;
            case (int)'>':
                listener= DeviceListener.T_STATUS;
                break;
            case (int)'T':
                if (body.length>18) {
                    break;
                }
                error=true;
                break;
            case (int)')':
                listener= DeviceListener.T_ITEM;
                // A ')' body of 18 bytes or fewer keeps T_ITEM but gets only the error flag and a
                // raw body.
                if (body.length>18) {
                    aprsBody = new ItemPacketBody(body);
                }else{
                    error=true;
                }
                break;
            case (int)';':
                // Object bodies need 30 or more bytes; shorter ones stay T_UNSPECIFIED.
                if (body.length>29) {
                    listener= DeviceListener.T_OBJECT;
                    aprsBody = new ObjectPacketBody(body);
                    break;
                }
                System.err.println("Object packet body too short for valid object");
                error=true;
                break;
            case (int)'<':
                listener= DeviceListener.T_STATCAPA;
                break;
            case (int)'?':
                listener= DeviceListener.T_QUERY;
                break;
            case (int)'}':
                listener= DeviceListener.T_THIRDPARTY;
                break;
            case (int)'{':
                listener= DeviceListener.T_USERDEF;
                break;
            default:
                error=true;
                break;
        }
        // Every branch that built no typed body, error cases included, ends with a RawPacketBody,
        // so the body is never null.
        if (aprsBody==null){
            aprsBody= new RawPacketBody(body);
        }
        ConnectionInfo connectionInfo=new ConnectionInfo(source,dest,digis,aprsBody);
        connectionInfo.setHandler(listener);
        connectionInfo.setConnected(error);
        return connectionInfo;
    }

}
