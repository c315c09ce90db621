/*
 * Turns bytes received from the server into Message objects, each holding an operation and a map
 * of decoded headers. parseMessages handles frame-delimited input: it drops an optional leading
 * HTTP response header, walks the frames found by SubjectCache.parseFrame and splits each frame
 * into messages at the protocol's subscribe separator. parseMessagesWithReader instead waits until
 * a Content-Length body is fully buffered and then splits from the body start to the buffer limit.
 * Both pick the operation from a byte of the message, decode headers through parseHeaders with the
 * BinaryProtocol codes, and move the buffer position over what they consumed so unfinished bytes
 * stay for a later call. toFieldList and toFieldMap pair the field-name and field-data headers of
 * a parsed message.
 */
package com.sylador.client;

import com.sylador.client.Protocol.Header;
import com.sylador.client.Protocol.Operation;

import static com.sylador.client.Protocol.HeaderType.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class MessageParser
{
	private static final Protocol protocol;
	
	private static final FrameCodec codec;
	
    private static byte[] doubleCrlf    = new byte[] { '\r', '\n', '\r', '\n' };
    
    private static byte[] contentLengthHeader = "Content-Length: ".getBytes();
    
    /**
     * Search patterns and their failure tables are built once when the class loads; for CR LF CR
     * LF the table is [-1, 0, 0, 1].
     */
    private static int [] doubleCrlfTable = buildKmpTable(doubleCrlf);
    
    private static int[] contentLengthTable = buildKmpTable(contentLengthHeader);
    
    /**
     * CR LF followed by the encoded PUBLISH operation byte; inside a message it marks an embedded
     * publish whose headers start 3 bytes after the match.
     */
    private static final byte[] crlfPublish;
    
    private static final int[] crlfPublishTable;
    
	/**
     * Parses the messages found in the provided buffer, skipping a leading HTTP response header if present.
     * @param buf the buffer to parse
     * @param logger the logger used for tracing invalid headers
     * @return the parsed messages
     */
    public static List<Message> parseMessages(ResizableBuffer buf, ClientLogger logger)
    {
        // First is HTTP response? If yes, remove it.
        int payloadIndex;
        // Only the byte at the current position is checked; if it is H, everything up to and
        // including the first CR LF CR LF is dropped, e.g. a blank line found at 120 puts the
        // payload at 124.
        if (buf.get(buf.position()) == 'H')
        {
            payloadIndex = indexOfSequence(buf, buf.position(), buf.limit(), doubleCrlf, doubleCrlfTable);
            payloadIndex = payloadIndex == -1 ? -1 : payloadIndex + 4;
        }
        else
        {
            payloadIndex = buf.position();
        }
        // Without a complete header the list is empty and the position is untouched, so the header
        // can be parsed again once more bytes arrive.
        if (payloadIndex == -1) return Collections.emptyList();
        
        buf.position(payloadIndex);
        
        List<Message> msgs = new ArrayList<Message>();
        
        while (payloadIndex < buf.limit()) {
        	//just skip the escape code
        	if(buf.get(payloadIndex) == protocol.getEscapeCode()) {
        		// Escape bytes between frames are skipped one at a time; the buffer position moves
        		// only once a frame has been handled.
        		payloadIndex++;
        		continue;
        	}
        	
			// A span start of -1 means no complete frame, so the messages so far are returned with
			// the position at the end of the last handled frame.
			Span framePayload = SubjectCache.parseFrame(buf, payloadIndex);
        	
        	int payloadPushStart = framePayload.getStart();
        	
        	int payloadFrameEnd = framePayload.getEnd();
        	
	        if(payloadPushStart == -1) return msgs;
	        
	        int payloadLineEnd;
	        // Each message inside a frame ends with the subscribe separator. Bytes after the last
	        // separator in the frame produce no message and are consumed with the frame.
	        while ((payloadLineEnd = indexOfByte(buf, payloadPushStart, payloadFrameEnd, protocol.getSubscribeSeparator())) != -1) {
	
	        	// The first byte decides the path: a PUBLISH code means headers follow directly.
	        	// Other messages must be longer than 4 bytes, e.g. a separator 4 bytes after the
	        	// start yields nothing, one 5 bytes after is parsed.
	        	byte firstByte = buf.get(payloadPushStart);
	        	
				//check if this is publish message
	        	if (Operation.PUBLISH == protocol.getOperation(firstByte)) {
	        		
	        		Map<Header, Object> commands = parseHeaders(buf, payloadPushStart + 1, payloadLineEnd, logger);
	        		Message message = new Message(Protocol.Operation.PUBLISH, commands);
					
	        		msgs.add(message);
	        		
	        	} else if ((payloadLineEnd - payloadPushStart) > 4) {
	        		//parse the command in this message.
	        		//first check for an embedded publish operation after a CRLF.
	        		
					int crlfPublishIndex = indexOfSequence(buf, payloadPushStart, payloadLineEnd, crlfPublish, crlfPublishTable);
	        		// Without an embedded publish the bytes are scanned for operation codes;
	        		// SUBSCRIBE, ENTITLEMENT_CHECK, CLIENT_PUBLISH_RESPONSE and RECOVERY_CACHE
	        		// stop the scan after one message, while UNSUBSCRIBE does not, so a later
	        		// operation byte in the same message can add another message.
	        		if (crlfPublishIndex == -1) {
						for (int j = payloadPushStart; j < payloadLineEnd; j++) {
							byte payloadCurrByte = buf.get(j);
							
							if (Operation.SUBSCRIBE == protocol.getOperation(payloadCurrByte)) {
								
								// Headers run from the byte after the operation code up to the
								// separator, which is excluded.
								Map<Header, Object> commands = parseHeaders(buf, j + 1, payloadLineEnd, logger);
								Message message = new Message(Protocol.Operation.SUBSCRIBE, commands);
								msgs.add(message);
								break;
								
							} else if(Operation.UNSUBSCRIBE == protocol.getOperation(payloadCurrByte)) {
								
								Map<Header, Object> commands = parseHeaders(buf, j + 1, payloadLineEnd, logger);
								Message message = new Message(Protocol.Operation.UNSUBSCRIBE, commands);
								msgs.add(message);
								
							}
							
							if (Operation.ENTITLEMENT_CHECK == protocol.getOperation(payloadCurrByte)) {
								
								Map<Header, Object> commands = parseHeaders(buf, j + 1, payloadLineEnd, logger);
								Message message = new Message(Protocol.Operation.ENTITLEMENT_CHECK, commands);
								msgs.add(message);
								break;
								
							} 
							
							if (Operation.CLIENT_PUBLISH_RESPONSE == protocol.getOperation(payloadCurrByte)) {
								
								Map<Header, Object> commands = parseHeaders(buf, j + 1, payloadLineEnd, logger);
								Message message = new Message(Protocol.Operation.CLIENT_PUBLISH_RESPONSE, commands);
								msgs.add(message);
								break;
								
							} 
							
							if(Operation.RECOVERY_CACHE == protocol.getOperation(payloadCurrByte)) {
								
								Map<Header, Object> commands = parseHeaders(buf, j + 1, payloadLineEnd, logger);
								Message message = new Message(Protocol.Operation.RECOVERY_CACHE, commands);
								msgs.add(message);
								break;
								
							}
						}
						
					} else {
						
							// Skips CR, LF and the publish code so header parsing starts at the
							// first header code.
							Map<Header, Object> commands = parseHeaders(buf, crlfPublishIndex + 3, payloadLineEnd, logger);
							Message message = new Message(Protocol.Operation.PUBLISH, commands);
							msgs.add(message);
					}
	        		
					
	        	}
	        	
	        	payloadPushStart = payloadLineEnd + 1;	
	        	
	        	// The position passes each separator as soon as its message is parsed.
	        	buf.position(payloadPushStart);
	        }
	        
	        // The next frame starts at the frame end, not at the last separator.
	        buf.position(payloadFrameEnd);
	        payloadIndex = payloadFrameEnd;
	        
        }
     
        return msgs;
    }
    
    /**
     * Parses only once a complete Content-Length body is buffered, returning an empty list with
     * the position unchanged when the header, its CR, the blank line or enough body bytes are
     * missing. Once ready, messages are split by separator from the body start up to the buffer
     * limit, not only through the declared length.
     */
    public static List<Message> parseMessagesWithReader(ResizableBuffer buf, ReaderThread reader, ClientLogger logger)
    {
        int payloadIndex;
        boolean publishMessage = false;
    	if ((payloadIndex = indexOfSequence(buf, buf.position(), buf.limit(), contentLengthHeader, contentLengthTable)) == -1) {
    		publishMessage = false;
    	} else {
    		payloadIndex = payloadIndex + contentLengthHeader.length;
    		
    		int findCRLF = indexOfByte(buf, payloadIndex, buf.limit(), (byte)'\r');
    		
        	if(findCRLF == -1)
    			publishMessage = false;
    		else {
    			// Copies the bytes between the Content-Length label and the next CR; trim drops
    			// surrounding spaces, and a non-numeric value throws NumberFormatException from
    			// Integer.valueOf.
    			byte[] lengthDigits = new byte[findCRLF - payloadIndex];
        		int n=0;
    			for(int y = payloadIndex; y < findCRLF;y++) {
    				lengthDigits[n] = buf.get(y);
    				n++;
    			}

    			Integer contentLength =Integer.valueOf((new String(lengthDigits)).trim());
    			
    			// The blank line is searched from the current position, not from the
    			// Content-Length header.
    			if ((payloadIndex = indexOfSequence(buf, buf.position(), buf.limit(), doubleCrlf, doubleCrlfTable)) == -1) {
    				publishMessage = false;
                    return Collections.emptyList();
                }
                else {
                	payloadIndex = payloadIndex + 4;
                }
        		
        		// The body must fit before the limit, e.g. a blank line at 100 puts the body at
        		// 104, and a length of 50 then needs a limit of at least 154.
        		if(payloadIndex+contentLength > buf.limit())
        			publishMessage = false;
        		else {
        			publishMessage = true;
        			buf.position(payloadIndex);
        		}
        		
    		}

    	}
    	
    	if(!publishMessage) return Collections.emptyList();
    	
        List<Message> msgs = new ArrayList<Message>();

        int payloadPushStart = buf.position();
        
        int payloadLineEnd;
        while ((payloadLineEnd = indexOfByte(buf, payloadPushStart, buf.limit(), protocol.getSubscribeSeparator())) != -1) {

        	byte firstByte = buf.get(payloadPushStart);
			
        	// A message starting with H is taken as a further HTTP response: the buffer from the
        	// current position is handed to a recursive call and this loop ends.
        	if (firstByte == 'H') {
				msgs.addAll(parseMessagesWithReader(buf, reader, logger));
				break;
			}
			//check if this is publish message
        	else if (Operation.PUBLISH == protocol.getOperation(firstByte)) {
        		
        		Map<Header, Object> commands = parseHeaders(buf, payloadPushStart + 1, payloadLineEnd, logger);
        		Message message = new Message(Protocol.Operation.PUBLISH, commands);
				
        		msgs.add(message);
        		
        	} else if ((payloadLineEnd - payloadPushStart) > 4) {
        		//parse the command in this message.
        		//first check for an embedded publish operation after a CRLF.
        		
				int crlfPublishIndex = indexOfSequence(buf, payloadPushStart, payloadLineEnd, crlfPublish, crlfPublishTable);

        		if (crlfPublishIndex == -1) {
					for (int j = payloadPushStart; j < payloadLineEnd; j++) {
						byte payloadCurrByte = buf.get(j);
						
						if (Operation.SUBSCRIBE == protocol.getOperation(payloadCurrByte)) {
							
							Map<Header, Object> commands = parseHeaders(buf, j + 1, payloadLineEnd, logger);
							Message message = new Message(Protocol.Operation.SUBSCRIBE, commands);
							msgs.add(message);
							break;
							
						} else if(Operation.UNSUBSCRIBE == protocol.getOperation(payloadCurrByte)) {
							
							Map<Header, Object> commands = parseHeaders(buf, j + 1, payloadLineEnd, logger);
							Message message = new Message(Protocol.Operation.UNSUBSCRIBE, commands);
							msgs.add(message);
							
						}
						
						
						if (Operation.ENTITLEMENT_CHECK == protocol.getOperation(payloadCurrByte)) {
							
							Map<Header, Object> commands = parseHeaders(buf, j + 1, payloadLineEnd, logger);
							Message message = new Message(Protocol.Operation.ENTITLEMENT_CHECK, commands);
							msgs.add(message);
							break;
							
						} 
						
						if (Operation.CLIENT_PUBLISH_RESPONSE == protocol.getOperation(payloadCurrByte)) {
							
							Map<Header, Object> commands = parseHeaders(buf, j + 1, payloadLineEnd, logger);
							Message message = new Message(Protocol.Operation.CLIENT_PUBLISH_RESPONSE, commands);
							msgs.add(message);
							break;
							
						} 
						
						if(Operation.RECOVERY_CACHE == protocol.getOperation(payloadCurrByte)) {
							
							Map<Header, Object> commands = parseHeaders(buf, j + 1, payloadLineEnd, logger);
							Message message = new Message(Protocol.Operation.RECOVERY_CACHE, commands);
							msgs.add(message);
							break;
							
						}
					}
					
				} else {
					
						Map<Header, Object> commands = parseHeaders(buf, crlfPublishIndex + 3, payloadLineEnd, logger);
						Message message = new Message(Protocol.Operation.PUBLISH, commands);
						msgs.add(message);
				}
        		
				
        	}
        	
        	// Bytes after the last separator are not consumed; the position stays at their start
        	// so a later call sees them again.
        	payloadPushStart = payloadLineEnd + 1;
        	
        	buf.position(payloadPushStart);
        }
        
        return msgs;
    }
    
    
    /**
     * Searches [start, end) for the whole pattern and returns the absolute index of its first
     * byte, or -1; a match cut off by end is not reported. m is the candidate start relative to
     * start and i the pattern index, e.g. for CR LF CR LF in a CR LF CR LF from 0, a fails at i=0,
     * m grows by 0-(-1)=1, and four matches then return 1.
     */
    private static int indexOfSequence (ResizableBuffer buf, int start, int end, byte[] substring, int [] substringKmpTable)
    {
    	int bufferLength = end - start;
        int m = 0;
        int i = 0;
        while (m + i < bufferLength)
        {
            if (substring[i] == buf.get(start+m+i))
            {
                if (i == substring.length - 1) return start + m;
                ++i;
            }
            else 
            {
                // On a mismatch the candidate moves on by the matched length minus the longest
                // border, and matching resumes at that border instead of at 0; the -1 at index 0
                // moves the candidate by one byte.
                m += (i - substringKmpTable[i]);
                if (substringKmpTable[i] >= 0)
                {
                    i = substringKmpTable[i];
                }
                else
                {
                    i = 0;
                }
            }
            }

        return -1;
    }

    /**
     * table[i] is the length of the longest proper prefix that also ends just before index i, with
     * -1 at index 0; the pattern needs at least two bytes because table[1] is written
     * unconditionally.
     */
    private static int [] buildKmpTable(byte[] substring)
    {
        int [] table = new int[substring.length];
        int pos = 2;
        int cnd = 0;
        table[0] = -1;
        table[1] = 0;
        while (pos < substring.length)
        {
            // Trace for CR LF CR LF: at pos 2 LF differs from CR, so table[2] is 0; at pos 3 CR
            // matches substring[0], so table[3] is 1.
            if (substring[pos - 1] == substring[cnd])
            {
                table[pos] = cnd + 1;
                pos = pos + 1;
                cnd = cnd + 1;
            }
            else if (cnd > 0)
            {
                // A failed extension falls back to the next shorter border before trying index 0.
                cnd = table[cnd];
            }
            else
            {
                table[pos] = 0;
                pos = pos + 1;
            }
        }
        return table;
    }
    
    /**
     * Returns position of first occurrence of 'b' in buffer 'buf' starting with index 'start'
     *
     * @param buf            where to find
     * @param start           position in the 'buf' where to start search
     * @param end            end index
     * @param b                what to find
     * @return            position of first occurrence of 'b' in buffer 'buf' starting with index 'start', or -1
     */
    private static int  indexOfByte(ResizableBuffer buf, int start, int end, byte b)
    {
       for (int i = start; i < end; ++i)
      {
          if (buf.get(i) == b)
          {
            return i;
          }
      }
       return -1;
    }
    
    /**
     * Each header is a code byte, its value bytes and a field separator, e.g. a code at 10 and a
     * separator at 14 give a 3-byte value at 11 to 13 and the next header at 15. Returns null when
     * any separator is missing, or when no known header was read.
     */
    private static Map<Header, Object> parseHeaders(ResizableBuffer buf, int start, int end, ClientLogger logger)
    {
        Map<Header, Object> command = null;

        while (start < end) {
        	byte headerCode = buf.get(start);
        	
        	// The search starts after the code byte, so a code equal to the separator byte cannot
        	// end the header early.
        	int headerEnd = indexOfByte(buf, start + 1, end, protocol.getFieldSeparator());
        	
        	if (headerEnd == -1) {
        		// header end missing
                if (logger.isTraceEnabled())
                    logger.trace("Received an invalid message: header end missing - message ignored, header position: " + start + ", " + buf.toString(start,end));
                return null;
        	} 
        	Header h = protocol.getHeader(headerCode);

        	if(h == null) {
        		//unsupported header - skip header
                if (logger.isTraceEnabled())
                    logger.trace("Received an unknown header - header ignored, header position: " + buf.toString());
                
                // Unknown codes are skipped together with their value; the map stays null if no
                // known header follows.
                start = headerEnd + 1;
                continue;
        	}
        	
        	start = start + 1;
        	
            // header start
            if (command == null)
            {
                // Keys are kept in Header's natural order; the map exists only once a known header
                // arrives.
                command = new TreeMap<Header, Object>();
            }

            Object value = null;
            
            // Numbers are decoded as varints, text is unescaped and turned into a String with the
            // platform default charset, domain values are unescaped but kept as bytes, timestamps
            // are copied raw, and any other type stores null.
            switch (protocol.getHeaderType(headerCode)) {
            case NUMBER_TYPE:
            	value = FrameCodec.decodeVarint(buf, start, headerEnd - start, protocol); break;
            case TEXT_TYPE:
            	byte[] u = FrameCodec.unescape(buf, start, headerEnd - start, protocol);
            	value = new String (u); break;
            case DOMAIN_TYPE:
            	value = FrameCodec.unescape(buf, start, headerEnd - start, protocol); break;
            case TIMESTAMP_TYPE:
            	byte[] time = new byte[headerEnd - start];
            	buf.readAt(start, time);
            	value = time; break;
            default:
            	break;
            }

            // A repeated header becomes an ArrayList: the first value is stored alone, the second
            // occurrence replaces it with a list of both, and later ones are appended.
            Object o = command.get(h);
            if (o == null)
            {
                command.put(h, value);
            }
            else if (o instanceof List<?>)
            {
            	List<Object> l = (List<Object>) o;
                l.add(value);
            }
            else
            {
                List<Object> l = new ArrayList<Object>();
                l.add(o);
                l.add(value);
                command.put(h, l);
            }
            start = headerEnd + 1;
        }

        return command;
    }
    
    /**
     * One name and one value, which parseHeaders stores as single Strings, give one field; two
     * lists of equal size are paired by index; a missing side, mixed shapes or unequal sizes give
     * an empty list. Order and duplicate names are kept.
     */
    public static List<SylaDorField> toFieldList (Map<Header, Object> headers) {
    	List<SylaDorField> fieldsList =  new ArrayList<SylaDorField>();
    	Object fieldNames = headers.get(Header.FIELD_NAME);
    	Object fieldValues = headers.get(Header.FIELD_DATA);
    	if (fieldNames == null || fieldValues == null) {
    		return fieldsList;
    	}
    	else if (fieldNames instanceof String && fieldValues instanceof String) {
    		fieldsList.add(new SylaDorField((String) fieldNames, (String) fieldValues));
    	}
    	else if (fieldNames instanceof List && fieldValues instanceof List) {
    		List<String> fieldNamesList =  (List<String>) fieldNames;
    		List<String> fieldValuesList =  (List<String>) fieldValues;
    		if(fieldNamesList.size() == fieldValuesList.size()) {
    			for (int i = 0 ; i < fieldNamesList.size() ; i++) {
    				fieldsList.add(new SylaDorField(fieldNamesList.get(i), fieldValuesList.get(i)));
    			}
    		}
    	}
    	return fieldsList;
    }
    
    /**
     * Same pairing as toFieldList but into a HashMap, so a repeated name keeps only its last value
     * and order is lost.
     */
    public static Map<String, String> toFieldMap (Map<Header, Object> commands) {
		Map<String, String> fields =  new HashMap<String, String>();
		Object fieldNames = commands.get(Header.FIELD_NAME);
    	Object fieldValues = commands.get(Header.FIELD_DATA);
    	if (fieldNames == null || fieldValues == null) {
    		return fields;
    	}
    	else if (fieldNames instanceof String && fieldValues instanceof String) {
    		fields.put((String) fieldNames, (String) fieldValues);
    	}
    	else if (fieldNames instanceof List && fieldValues instanceof List) {
    		List<String> fieldNamesList =  (List<String>) fieldNames;
    		List<String> fieldValuesList =  (List<String>) fieldValues;
    		if(fieldNamesList.size() == fieldValuesList.size()) {
    			for (int i = 0 ; i < fieldNamesList.size() ; i++) {
    				fields.put(fieldNamesList.get(i), fieldValuesList.get(i));
    			}
    		}
    	}
    	return fields;
	}
    
    static {
    	codec = FrameCodec.getInstance();
    	
    	protocol = BinaryProtocol.getInstance();
    	
    	// Assigned in the static block because the publish code comes from BinaryProtocol; this
    	// block runs after the field initializers above.
    	crlfPublish = new byte[] { '\r', '\n', BinaryProtocol.getInstance().encodeOperation(Operation.PUBLISH)};
        crlfPublishTable = buildKmpTable(crlfPublish);
    }
}
