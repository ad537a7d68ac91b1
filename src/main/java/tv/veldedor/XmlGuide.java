/*
 * Streams an XMLTV document through a SAX parser and keeps only what is needed: channel display
 * names, icons, name-to-id aliases, and programmes that overlap a time window for the requested
 * channels. The static parse builds a handler, stops the reader from loading external entities,
 * runs it, sorts each channel's programmes by start time and returns the maps together with
 * counters. The callbacks share mutable state: depth tracks nesting, channel or current marks the
 * open channel or programme, and field and text collect capped character data. With a sink,
 * programmes are passed on as they close instead of being buffered.
 */
package tv.veldedor;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

final class XmlGuide extends DefaultHandler {
    /**
     * Buffering cap used only when there is no sink, checked together with an 8,000,000
     * retained-character limit.
     */
    static final int MAX_PROGRAMS = 30000;
    /**
     * Holds trimmed, lower-cased ids. It grows during parsing whenever a display name matches
     * wantedNames.
     */
    final Set<String> wanted = new HashSet<>(), wantedNames = new HashSet<>();
    final Map<String, List<Map<String, Object>>> programs = new LinkedHashMap<>();
    final Map<String, String> names = new LinkedHashMap<>(), icons = new LinkedHashMap<>(), aliases = new LinkedHashMap<>();
    final StringBuilder text = new StringBuilder();
    GuideSink sink;
    /**
     * seenPrograms, validDates, inWindow and count are returned as diagnostic counters. count
     * includes programmes sent to the sink.
     */
    String channel, field; Map<String, Object> current; boolean valid = false, truncated = false; int count = 0, depth = 0, fieldDepth = 0, retainedCharacters = 0, seenPrograms = 0, validDates = 0, inWindow = 0;
    /**
     * Applied separately to the names, icons and aliases maps.
     */
    static final int MAX_NAMES = 20000;
    final boolean allChannels; final long from, to;
    /**
     * An empty id set accepts every channel. The days value is clamped to 1..7, so days=10 gives
     * to = now + 7 × 86,400,000 = now + 604,800,000 ms, and days=0 gives one day.
     */
    XmlGuide(Set<String> channels, long now, int days) {
        for (String id : channels) this.wanted.add(id.trim().toLowerCase(Locale.ROOT)); allChannels = channels.isEmpty();
        // keep programmes from one day back up to 1..7 days ahead
        from = now - 24 * 60 * 60 * 1000L; long horizon = Math.max(1, Math.min(7, days));
        to = now + horizon * 24 * 60 * 60 * 1000L;
    }
    /**
     * Defaults to no display-name filter and no sink.
     */
    static Map<String, Object> parse(InputStream input, Set<String> channels, long now, int days) throws Exception { return parse(input, channels, Collections.emptySet(), now, days); }
    static Map<String, Object> parse(InputStream input, Set<String> channels, Set<String> names, long now, int days) throws Exception { return parse(input, channels, names, now, days, null); }
    static Map<String, Object> parse(InputStream input, Set<String> channels, Set<String> names, long now, int days, GuideSink sink) throws Exception {
        // a placeholder id keeps the handler from accepting every channel when only display names filter
        XmlGuide handler = new XmlGuide(channels.isEmpty() && !names.isEmpty() ? Collections.singleton("__name_filter__") : channels, now, days);
        handler.sink = sink;
        for (String name : names) handler.wantedNames.add(name.trim().toLowerCase(Locale.ROOT));
        // Without namespace awareness, qualified names keep their prefixes, so the callbacks strip
        // them.
        SAXParserFactory factory = SAXParserFactory.newInstance(); factory.setNamespaceAware(false); XMLReader reader = factory.newSAXParser().getXMLReader();
        // Each feature is switched off on its own, so a reader that rejects one still gets the
        // others disabled.
        for (String feature : new String[]{"http://xml.org/sax/features/external-general-entities","http://xml.org/sax/features/external-parameter-entities","http://apache.org/xml/features/nonvalidating/load-external-dtd"}) try { reader.setFeature(feature, false); } catch (SAXException ignored) {}
        // Any entity that is still requested resolves to empty input. Registering the handler as
        // error handler makes every parse error abort.
        reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader(""))); reader.setContentHandler(handler); reader.setErrorHandler(handler); reader.parse(new InputSource(input));
        if (!handler.valid) throw new IOException("The EPG response is not an XMLTV guide.");
        // List.sort is stable, so programmes with equal starts keep their document order.
        for (List<Map<String, Object>> channel: handler.programs.values()) channel.sort(Comparator.comparingLong(offer -> (Long) offer.get("start")));
        Map<String, Object> result = new LinkedHashMap<>(); result.put("programs", handler.programs); result.put("names", handler.names); result.put("icons", handler.icons); result.put("aliases", handler.aliases); result.put("truncated", handler.truncated); result.put("retainedPrograms", handler.count); result.put("seenPrograms", handler.seenPrograms); result.put("validDatePrograms", handler.validDates); result.put("inWindowPrograms", handler.inWindow); return result;
    }
    @Override public void startElement(String uri, String localName, String qualified, Attributes attributes) throws SAXException {
        // A prefixed name such as "x:programme" becomes "programme".
        String element = qualified.contains(":") ? qualified.substring(qualified.indexOf(":") + 1) : qualified;
        // Only the root may set valid, and any root other than tv aborts at once.
        if (++depth == 1) { if (!"tv".equals(element)) throw new SAXException("The EPG response is not an XMLTV guide."); valid=true; }
        if (depth == 2 && "channel".equals(element)) channel = attributes.getValue("id");
        // Icons count only as direct children of a channel element.
        if (depth == 3 && channel != null && "icon".equals(element) && attributes.getValue("src") != null) {
            if ((allChannels || wanted.contains(channel.trim().toLowerCase(Locale.ROOT))) && icons.size() < MAX_NAMES) icons.put(channel, attributes.getValue("src"));
            if (sink != null && (allChannels || wanted.contains(channel.trim().toLowerCase(Locale.ROOT)))) try { sink.icon(channel, attributes.getValue("src")); } catch (IOException exception) { throw new SAXException(exception); }
        }
        // A timestamp of 0 means missing or unparsable. A programme is kept when its interval
        // overlaps [from, to], meaning it ends at or after from and starts at or before to.
        if (depth == 2 && "programme".equals(element)) { seenPrograms++; String programmeChannel = attributes.getValue("channel"); long start = timestamp(attributes.getValue("start")); long stop = timestamp(attributes.getValue("stop")); if (start > 0 && stop > start) { validDates++; if (stop >= from && start <= to) inWindow++; } if (programmeChannel != null && (allChannels || wanted.contains(programmeChannel.trim().toLowerCase(Locale.ROOT))) && start > 0 && stop > start && stop >= from && start <= to) {
            // Once the cap is hit, current stays null, so the programme's children and end tag are
            // ignored.
            if (sink == null && (count >= MAX_PROGRAMS || retainedCharacters >= 8_000_000)) { truncated = true; return; }
            // These defaults remain when the matching child element is absent.
            current = new LinkedHashMap<>(); current.put("start",start); current.put("end",stop); current.put("channel",programmeChannel); current.put("title","Untitled program"); current.put("description",""); current.put("category","");
        }}
        // Capture starts only for depth-3 children, so nested elements with the same names are not
        // collected.
        if (depth == 3 && ((current != null && Arrays.asList("title","desc","category").contains(element)) || (channel != null && "display-name".equals(element)))) { field=element; fieldDepth=depth; text.setLength(0); }
    }
    /**
     * SAX may split text across several calls, so the cap applies to the total. With 250
     * characters already held and a 20-character chunk, only 6 are appended under the 256 limit.
     */
    @Override public void characters(char[] chars,int start,int length){ if(field!=null){ int maximum = "desc".equals(field) ? 1024 : 256; int accepted = Math.min(length, maximum - text.length()); if(accepted>0) text.append(chars,start,accepted); } }
    @Override public void endElement(String uri, String localName, String qualified) throws SAXException {
        String element = qualified.contains(":") ? qualified.substring(qualified.indexOf(":") + 1) : qualified;
        // depth still equals the closing element's own depth here because it is decremented last.
        if(field!=null && depth == fieldDepth && element.equals(field)) { if("display-name".equals(field)) {
            String displayName = text.toString();
            // A name match marks the channel as wanted, but only programmes that come after this
            // element benefit.
            if (wantedNames.contains(displayName.trim().toLowerCase(Locale.ROOT))) wanted.add(channel.trim().toLowerCase(Locale.ROOT));
            if (allChannels || wanted.contains(channel.trim().toLowerCase(Locale.ROOT))) { if(sink!=null) try { sink.name(channel, displayName); } catch(IOException exception){ throw new SAXException(exception); }
                if(names.size()<MAX_NAMES) names.putIfAbsent(channel,displayName); }
            // Names are recorded for every channel, and the first display name wins. An alias key
            // maps to whichever channel used that name last.
            if(names.size()<MAX_NAMES)names.putIfAbsent(channel,displayName);if(aliases.size()<MAX_NAMES)aliases.put(displayName.trim().toLowerCase(Locale.ROOT),channel); }
            else if(current!=null){String key="desc".equals(field)?"description":field; if(!current.containsKey("seen-"+key)){ current.put(key,text.toString()); retainedCharacters += text.length(); current.put("seen-"+key,true);}} field=null;}
        if(depth == 2 && "channel".equals(element)) channel=null;
        // The channel and the marker keys are removed before the map leaves the handler.
        if(depth == 2 && "programme".equals(element) && current!=null){ String programChannel=(String)current.remove("channel"); current.keySet().removeIf(key -> key.startsWith("seen-")); if(sink!=null)try{sink.program(programChannel,current);}catch(IOException exception){throw new SAXException(exception);}else programs.computeIfAbsent(programChannel,k->new ArrayList<>()).add(current); count++;current=null;}
        depth--;
    }
    /**
     * Recoverable errors are treated as fatal, with a generic message.
     */
    @Override public void error(SAXParseException exception) throws SAXException { throw new SAXException("Invalid XMLTV guide."); }
    @Override public void fatalError(SAXParseException exception) throws SAXException { throw new SAXException("Invalid XMLTV guide."); }
    /**
     * The first token must have 8, 10, 12 or 14 digits and is right-padded with zeros to seconds
     * precision. An optional second token is the offset, such as "+0100", and UTC applies without
     * it. Strict resolution makes impossible fields, like month 13, fail, and every failure
     * returns 0.
     */
    static long timestamp(String value){ if(value==null)return 0; try{ String[] parts=value.trim().split("\\s+"); String stamp=parts[0]; if(!stamp.matches("[0-9]{8}([0-9]{2}){0,3}"))return 0; while(stamp.length()<14)stamp+="0"; return LocalDateTime.parse(stamp,DateTimeFormatter.ofPattern("uuuuMMddHHmmss").withResolverStyle(ResolverStyle.STRICT)).toInstant(parts.length>1?ZoneOffset.of(parts[1]):ZoneOffset.UTC).toEpochMilli(); }catch(Exception ignored){return 0;} }
}
