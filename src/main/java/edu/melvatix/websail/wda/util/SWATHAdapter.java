package edu.melvatix.websail.wda.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the Thai word segmenter swath (Debian package "swath") on a text and returns the text with
 * a break string between words.
 */
public class SWATHAdapter {

	public static String command = "swath";

	/**
	 * @param text
	 *            text to segment
	 * @param unicode
	 *            true to pass the text as UTF-8; false for swath's default TIS-620 (Thai) encoding
	 * @param mode
	 *            segmentation algorithm: "long" (longest matching) or "max" (maximal matching)
	 * @param wordBreak
	 *            string put between words
	 */
	public static String swath(String text, boolean unicode, String mode, String wordBreak)
			throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<String>();
		cmd.add(command);
		cmd.add("-b");
		cmd.add(wordBreak);
		cmd.add("-m");
		cmd.add(mode);
		if (unicode) {
			cmd.add("-u");
			cmd.add("u,u");
		}
		Charset charset = Charset.forName(unicode ? "UTF-8" : "TIS-620");
		Process process = new ProcessBuilder(cmd).start();
		final InputStream stderr = process.getErrorStream();
		final ByteArrayOutputStream err = new ByteArrayOutputStream();
		// Drained on its own thread so a full error pipe cannot block swath.
		Thread errReader = new Thread(new Runnable() {
			@Override
			public void run() {
				copy(stderr, err);
			}
		});
		errReader.start();
		final InputStream stdout = process.getInputStream();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Read while the input is written so a full output pipe cannot block swath.
		Thread outReader = new Thread(new Runnable() {
			@Override
			public void run() {
				copy(stdout, out);
			}
		});
		outReader.start();
		OutputStream stdin = process.getOutputStream();
		stdin.write(text.getBytes(charset));
		stdin.close();
		outReader.join();
		int exit = process.waitFor();
		errReader.join();
		if (exit != 0) {
			throw new IOException(command + " exited with " + exit + ": " + new String(err.toByteArray(), charset));
		}
		String result = new String(out.toByteArray(), charset);
		// swath ends its output with the line break of its input line
		if (result.endsWith("\n") && !text.endsWith("\n")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	private static void copy(InputStream in, ByteArrayOutputStream out) {
		byte[] buffer = new byte[4096];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			// the process ended; what was read is kept
		}
	}
}
