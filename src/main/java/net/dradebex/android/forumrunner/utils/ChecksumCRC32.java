/*
 * Computes the CRC-32 of a file, reading it in 8 KB chunks.
 */
package net.dradebex.android.forumrunner.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class ChecksumCRC32
{
	public static long doChecksum (String path)
	{
		CRC32 crc = new CRC32();

		try
		{
			InputStream in = new FileInputStream(path);
			byte[] buffer = new byte[8192];
			int n;

			while ((n = in.read(buffer)) > 0)
				crc.update(buffer, 0, n);

			in.close();
		}
		catch (IOException e)
		{
			// After an IOException the checksum covers only the bytes read so far; a file that
			// cannot be opened gives 0.
			e.printStackTrace();
		}

		return crc.getValue();
	}
}
