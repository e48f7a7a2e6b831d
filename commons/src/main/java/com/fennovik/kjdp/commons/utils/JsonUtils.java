/*
 * Converts JSON text to maps and lists and back through one shared org.codehaus Jackson
 * ObjectMapper. The static block runs after the field initialisers above it; it sets the date
 * pattern, writes nulls as empty strings and relaxes parsing, then derives a Map reader and writer
 * from the configured mapper. Every IOException is rethrown as an unchecked RuntimeException.
 */
package com.fennovik.kjdp.commons.utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectReader;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.SerializerProvider;

public class JsonUtils {
	
	private JsonUtils(){}
	
	public static Map<String,Object> parseMap(String str){
		try {
			return objectReader.readValue(str);
		} catch (IOException e) {
			throw new RuntimeException("Unable to parse JSON", e);
		}
	}
	
	public static <T> List<T> parseList(String str){
		try {
			// With no element type given, elements come back as Jackson's default types, such as
			// LinkedHashMap for JSON objects.
			return objectMapper.readValue(str, List.class);
		} catch (IOException e) {
			throw new RuntimeException("Unable to parse JSON", e);
		}
	}
	
	public static String stringify(Map map){
		try {
			return objectWriter.writeValueAsString(map);
		} catch (IOException e) {
			throw new RuntimeException("Unable to write JSON", e);
		}
	}
	
	public static String stringify(List list){
		try {
			return objectMapper.writeValueAsString(list);
		} catch (IOException e) {
			throw new RuntimeException("Unable to write JSON", e);
		}
	}
	
	private static final ObjectMapper objectMapper = new ObjectMapper();
	
	private static final ObjectReader objectReader;

	private static final ObjectWriter objectWriter;
	
	private static class NullSerializer extends JsonSerializer<Object>{

		public void serialize(Object value, JsonGenerator jgen,
				SerializerProvider provider) throws IOException {
			// Registered as the null-value serializer, so a null value in a map or list is written
			// as "" rather than null.
			jgen.writeString("");
		}
	}
	
	
	static {
		// 设置日期格式
		objectMapper.setDateFormat(new SimpleDateFormat(DateUtils.DEFAULT_DATE_TIME_FORMAT));
		// 空值处理为空串
		objectMapper.getSerializerProvider().setNullValueSerializer(new NullSerializer());

		// 允许出现特殊字符和转义符
		objectMapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true);
		// 允许出现单引号
		objectMapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);

		// Built after configuration so that the reader and writer carry the settings above.
		objectReader = objectMapper.reader(Map.class);
		objectWriter = objectMapper.writerWithType(Map.class);
	}
}
