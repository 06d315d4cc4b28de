// Stand-in for the engine's runtime: a reader over an object's property bytes (little-endian
// shorts, strings in fixed-size zero-padded fields).
package Services;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class CBinaryFile
{
	private final ByteBuffer buffer;

	public CBinaryFile(byte[] data)
	{
		buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	public short readShort()
	{
		return buffer.getShort();
	}

	/** Reads a field of size bytes; the string ends at the first zero byte. */
	public String readString(int size)
	{
		byte[] field = new byte[size];
		buffer.get(field);
		int length = 0;
		while (length < size && field[length] != 0)
			length++;
		return new String(field, 0, length, StandardCharsets.UTF_8);
	}
}
