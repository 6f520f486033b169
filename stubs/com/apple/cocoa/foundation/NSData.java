// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class NSData extends NSObject {
	private final byte[] bytes;

	public NSData(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	public NSData(File file) {
		try {
			bytes = Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int length() {
		return bytes.length;
	}

	public byte[] bytes(int offset, int length) {
		return java.util.Arrays.copyOfRange(bytes, offset, offset + length);
	}
}
