/*
 * Gives a public constructor that hands TSTInfo DER bytes to the JDK's internal
 * sun.security.timestamp.TimestampToken parser.
 */
package digitalsignature.xades;

import java.io.IOException;

import sun.security.timestamp.TimestampToken;

/**
 * The TSTInfo of an RFC 3161 time-stamp token; malformed content is rejected with an IOException.
 */
public class TimeStampTokenInfo extends TimestampToken {

    public TimeStampTokenInfo(byte[] tstInfo) throws IOException {
        super(tstInfo);
    }
}
