/*
 * Builds a UUID by filling a 64-byte buffer with a seed, the current time, part of the device
 * model name and random bytes. It then hashes the buffer with UUID.nameUUIDFromBytes, which
 * produces an MD5-based version 3 UUID. generateUuid always uses the seed ATID.
 */
package com.taltero.mobile.core.common;

import android.os.Build;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * Generates almost-universally unique identifiers.
 */
public abstract class UuidGenerator {

	public static UUID generateUuid(final int numberOfModelBytes)  {
		return generateUuidFromSeed("ATID", numberOfModelBytes);
	}

	public static UUID generateUuidFromSeed(final String seed, final int numberOfModelBytes) {

		final int totalSize = 64;
		final byte[] id = new byte[totalSize];
		int offset = 0;
		final int maxModelIdSize = 56;
		final byte[] sseed = seed.getBytes();

		// seed
		System.arraycopy(sseed, 0, id, offset, sseed.length);
		offset += sseed.length;

		// timestamp
		final long now = System.currentTimeMillis();
		final byte[] bl = ByteBuffer.allocate(8).putLong(now).array();
		System.arraycopy(bl, 0, id, offset, bl.length);
		offset +=  bl.length;

		// model
		final byte[] model = Build.MODEL.getBytes();
		final int capturedModelLength = model.length;
		final int clippedModelLength = capturedModelLength < numberOfModelBytes
                ? capturedModelLength : numberOfModelBytes;
        System.arraycopy(model, 0, id, offset, clippedModelLength);
        offset += clippedModelLength;

		// random
		final int remainingSize = maxModelIdSize - sseed.length - clippedModelLength;
		final SecureRandom secureRandom = new SecureRandom();
		final byte[] randomBuffer = new byte[remainingSize];
		secureRandom.nextBytes(randomBuffer);
		System.arraycopy(randomBuffer, 0, id, offset, randomBuffer.length);

		return UUID.nameUUIDFromBytes(id);
	}

}
