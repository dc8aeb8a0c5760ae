package lex.jamaicamusic.biz;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's now-playing text: requests ICY metadata, skips icy-metaint audio bytes
 * and returns the StreamTitle of the first non-empty metadata block. A reachable stream without
 * metadata (no icy-metaint, no StreamTitle) gives "", a connection or read failure an error.
 */
class TextLoadTask extends TrackAsyncLoader<String, String> {
	TextLoadTask(Callback<String> callback) {
		super(callback);
	}

	@Override
	String load(String uri) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			// Without this request header a server sends no icy-metaint and no metadata blocks.
			connection.setRequestProperty("Icy-MetaData", "1");
			DataInputStream in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
			String metaint = connection.getHeaderField("icy-metaint");
			if (metaint == null)
				return "";
			// Each metadata block follows exactly metaint audio bytes: 16000 means 16000 bytes
			// before every length byte. A non-numeric value throws and ends as an error.
			byte[] audio = new byte[Integer.parseInt(metaint.trim())];
			// A block may be empty (length 0) when the title is unchanged: look at a few.
			for (int block = 0; block < 3; block++) {
				in.readFully(audio);
				// The length byte counts 16-byte units: 2 gives 32 bytes, 0 gives no block this
				// time.
				byte[] meta = new byte[in.readUnsignedByte() * 16];
				if (meta.length == 0)
					continue;
				in.readFully(meta);
				String text = new String(meta, "UTF-8");
				// Invalid UTF-8 decodes to U+FFFD, so the bytes are decoded again as Latin-1,
				// which maps every byte.
				if (text.indexOf('\uFFFD') >= 0)
					text = new String(meta, "ISO-8859-1");
				int start = text.indexOf("StreamTitle='");
				if (start < 0)
					return "";
				// 13 is the length of StreamTitle=', so start now points at the title's first
				// character.
				start += 13;
				int end = text.indexOf("';", start);
				if (end < 0)
					end = text.lastIndexOf('\'');
				// A last quote before start is the opening one, so the title runs to the end.
				// trim() also drops the zero bytes that pad a block.
				return text.substring(start, end < start ? text.length() : end).trim();
			}
			// Three empty blocks in a row give "", not an error.
			return "";
		} finally {
			connection.disconnect();
		}
	}
}
