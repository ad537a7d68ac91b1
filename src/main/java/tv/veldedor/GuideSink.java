/*
 * Receives parsed guide data per channel id; only programs must be handled, while name and icon
 * default to doing nothing.
 */
package tv.veldedor;

import java.io.IOException;
import java.util.Map;

interface GuideSink {
    void program(String id, Map<String, Object> program) throws IOException;
    default void name(String id, String value) throws IOException {}
    default void icon(String id, String value) throws IOException {}
}
