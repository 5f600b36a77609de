/*
 * Wraps a response stream that can be read once, either raw or fully buffered as bytes or text.
 */
package com.norsatix.http_client.body;

import com.norsatix.http_client.headers.ContentType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class ResponseBody {
    private InputStream inputStream;

    public static ResponseBody from(com.squareup.okhttp.ResponseBody okHttpBody) throws IOException {
        // A missing OkHttp body becomes an empty UTF-8 stream, so the reading methods never see
        // null.
        if(okHttpBody == null)
            return new ResponseBody("", Charset.forName("UTF-8"));
        else
            return new ResponseBody(okHttpBody.byteStream());
    }

    public ResponseBody(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    private ResponseBody(String content, Charset charset) {
        this.inputStream = new ByteArrayInputStream(content.getBytes(charset));
    }

    public InputStream asInputStream() {
        return inputStream;
    }

    /**
     * Reads in 1024-byte chunks until read returns -1, then closes the stream even on failure, so
     * a second call reads from a closed stream.
     */
    public byte[] asBytes() throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            final byte[] buffer = new byte[1024];
            int count;

            while ((count = inputStream.read(buffer)) > -1) {
                baos.write(buffer, 0, count);
            }
        } finally {
            baos.flush();
            baos.close();
            inputStream.close();
        }

        return baos.toByteArray();
    }

    public String asString(ContentType contentType) throws IOException {
        final byte[] data = asBytes();
        // Decodes with the charset that contentType reports, after consuming the whole stream.
        return new String(data, contentType.getCharset());
    }
}
