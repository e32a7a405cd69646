/*
 * Wraps the output stream during writeTo so that each write passes straight to the real stream.
 * The listener gets the running byte total on the thread that does the write.
 */
package net.dradebex.android.forumrunner.utils.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/** A MultipartEntity that reports how many bytes it has written. */
public class CountingMultipartEntity extends MultipartEntity {
	public interface ProgressListener {
		void transferred(long num);
	}

	private final ProgressListener listener;

	public CountingMultipartEntity(ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream out) throws IOException {
		super.writeTo(new FilterOutputStream(out) {
			private long transferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Writes to out directly rather than through super, so FilterOutputStream's
				// byte-by-byte default is avoided and no byte is counted twice.
				out.write(b, off, len);
				// The count is cumulative: writes of 4096 and then 100 bytes report 4096 and then
				// 4196.
				transferred += len;
				listener.transferred(transferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				transferred++;
				listener.transferred(transferred);
			}
		});
	}
}
