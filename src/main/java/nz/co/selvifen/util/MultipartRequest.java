/*
 * Streams a multipart/form-data body straight onto the connection, so parts go out in call order
 * and cannot be revised later. Header text goes through the PrintWriter while file bytes go to the
 * raw OutputStream beneath it, and the writer is flushed before each switch so the two stay in
 * order. Nothing may be added after finish, which closes the writer and disconnects.
 */
package nz.co.selvifen.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * A multipart/form-data POST over HttpURLConnection. The constructor opens the connection; form
 * fields and files are written as they are added, and finish() sends the closing boundary and
 * returns the reply body.
 */
public class MultipartRequest {
	private static final String LINE_FEED = "\r\n";
	private final String boundary;
	private HttpURLConnection httpConn;
	private String charset;
	private OutputStream outputStream;
	private PrintWriter writer;

	public MultipartRequest(String requestURL, String charset, String userAgent) throws IOException {
		this.charset = charset;
		// The boundary comes from the clock, e.g. "===1234===", and it separates every part and
		// ends the body.
		boundary = "===" + System.currentTimeMillis() + "===";

		URL url = new URL(requestURL);
		httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		httpConn.setRequestProperty("User-Agent", userAgent);
		// Getting the output stream connects, so all request properties must already be set, and a
		// network failure throws here, from the constructor.
		outputStream = httpConn.getOutputStream();
		// Autoflush only acts on println, printf and format, not on append, which is why each
		// method flushes explicitly.
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
	}

	public void addFormField(String name, String value) {
		writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
		writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
		writer.append(LINE_FEED);
		// The value is followed by CRLF, and the next boundary then starts on its own line.
		writer.append(value).append(LINE_FEED);
		writer.flush();
	}

	/**
	 * Throws FileNotFoundException (an IOException) when the file is missing.
	 */
	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		String fileName = uploadFile.getName();
		// The type is guessed from the extension, e.g. "photo.jpg" gives "image/jpeg"; an unknown
		// extension gives null and falls back to octet-stream.
		String contentType = URLConnection.guessContentTypeFromName(fileName);
		if (contentType == null) {
			contentType = "application/octet-stream";
		}
		// The file is opened before any header is written, so a missing file throws before the
		// part has begun.
		FileInputStream inputStream = new FileInputStream(uploadFile);

		writer.append("--" + boundary).append(LINE_FEED);
		writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
				.append(LINE_FEED);
		writer.append("Content-Type: " + contentType).append(LINE_FEED);
		writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
		writer.append(LINE_FEED);
		// The buffered header text must reach the stream before the raw bytes, or it would land
		// after them.
		writer.flush();

		try {
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
			outputStream.flush();
		} finally {
			inputStream.close();
		}

		// A CRLF after the file data ends the part.
		writer.append(LINE_FEED);
		writer.flush();
	}

	/**
	 * Ends the request and returns the reply body. A reply status outside 2xx throws IOException.
	 */
	public String finish() throws IOException {
		// The closing boundary is the only one with a trailing "--".
		writer.append("--" + boundary + "--").append(LINE_FEED);
		// Closing the writer flushes it and closes the output stream beneath it, which completes
		// the request body before the status is read.
		writer.close();

		try {
			// For example, a 404 throws IOException here, and the finally block still disconnects.
			int status = httpConn.getResponseCode();
			if (status < 200 || status > 299) {
				throw new IOException("Server returned status " + status);
			}

			InputStream in = httpConn.getInputStream();
			// The reply is decoded in the same charset as the request, not in one taken from the
			// reply's headers.
			InputStreamReader reader = new InputStreamReader(in, charset);
			StringBuilder response = new StringBuilder();
			try {
				char[] buffer = new char[4096];
				int read;
				while ((read = reader.read(buffer)) != -1) {
					response.append(buffer, 0, read);
				}
			} finally {
				reader.close();
			}
			return response.toString();
		} finally {
			httpConn.disconnect();
		}
	}
}
