/*
 * Reads a stream into a byte array in 1024-byte chunks and closes the stream once it reaches the
 * end of input.
 */
package com.dalvefen.readpdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebTools {
	// 读取输入流直到结束，返回全部字节
	public static byte[] getData(InputStream inputStream) throws IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, len);
		}
		inputStream.close();
		return outputStream.toByteArray();
	}
}
