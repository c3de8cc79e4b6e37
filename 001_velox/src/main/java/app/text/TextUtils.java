package app.text;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

import lombok.SneakyThrows;

public final class TextUtils {
	
	
	private static final String charset = "UTF-8";
	
	
	public static String urlEncode(String text) {
		// Null text is encoded as an empty string.
		try {
			return URLEncoder.encode(StringUtils.defaultString(text), charset);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	
	
	// Reads the whole stream; a zero-filled tail is cut off
	@SneakyThrows
	public static String readString(InputStream stream) {
		Validate.notNull(stream);
		byte[] buffer = stream.readAllBytes();
		// The end is the first zero byte, and only counts if every byte after it is also zero.
		int end = IntStream.range(0, buffer.length).filter(i -> buffer[i] == '\0').findFirst().orElse(-1);
		// If a nonzero byte follows a zero, the whole buffer is kept, zeros included.
		boolean contained = (end >= 0) && IntStream.range(end, buffer.length).allMatch(i -> buffer[i] == '\0');
		byte[] trimmed = contained ? Arrays.copyOf(buffer, end) : buffer;
		// Decodes with the UTF-8 used for URL encoding, whatever the platform default charset.
		return new String(trimmed, charset);
	}
	
	
	private TextUtils() {
		throw new InstantiationError();
	}
	
	
}
